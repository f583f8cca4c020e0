/*
 * Named browser profiles, each carrying a lookup key string returned by getKey; fromString maps a
 * constant name in any letter case, e.g. "chrome", to its constant.
 */
package com.miletra.onboard.util.comms;

public enum UserAgentType {
    DEFAULT("user.agent.type.default"), 
    CHROME("user.agent.type.chrome"), 
    FIREFOX("user.agent.type.firefox"), 
    INTERNET_EXPLORER_8("user.agent.type.ie8"), 
    INTERNET_EXPLORER_11("user.agent.type.ie11"), 
    SAFARI("user.agent.type.safari"), 
    JNLP("user.agent.type.jnlp");
    
    public static UserAgentType fromString(String userAgentString) {
        // Null, empty or unmatched input yields DEFAULT instead of throwing as valueOf would.
        UserAgentType retVal = DEFAULT;
        if (userAgentString != null && !userAgentString.isEmpty()) {
            for (UserAgentType type : UserAgentType.values()) {
                if (type.name().equalsIgnoreCase(userAgentString)) {
                    retVal = type;
                    break;
                }
            }
        }
        return retVal;
    }

    private final String lmKey;

    UserAgentType(String lmKey) {
        this.lmKey = lmKey;
    }
    
    public String getKey() {
        return lmKey;
    }
}
