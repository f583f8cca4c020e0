package com.miletra.onboard.proxy;

import java.util.Properties;

/**
 * For OSes without system proxy detection, report direct access.
 */
class DirectProxyResolver implements SystemProxyResolver {

    /* (non-Javadoc)
     * @see com.miletra.onboard.proxy.SystemProxyResolver#getSystemProxySettings()
     */
    @Override
    public Properties getSystemProxySettings() {
        // Only proxy.setting is reported, as "direct", which createProxySelector turns into the
        // no-proxy selector.
        final Properties properties = new Properties();
        properties.setProperty(ProxyConstants.KEY_PROXY_SETTING, "direct");
        return properties;
    }

}
