/*
 * Provides localized messages from classpath properties files through one shared instance.
 * Messages load from /messages.properties and then from /messages_ plus the language code plus
 * .properties into one Properties object, so language entries override base ones. getMessage
 * returns the key itself when no entry exists.
 */
package com.miletra.onboard.i18n;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanguageManager {
    private Logger logger = LoggerFactory.getLogger("LanguageManager");
    
    private static final String DEFAULT_LANG = "en";

    private static LanguageManager instance = null;

    private String lang;
    private Properties props;

    public static synchronized LanguageManager getInstance() {
        if (instance == null) {
            instance = new LanguageManager(DEFAULT_LANG);
        }

        return instance;
    }

    /**
     * Reloads the existing instance rather than replacing it, so references already held, such as
     * JavaAppHelper's static one, see the new language.
     */
    public static synchronized void init(String lang) {
        if (instance == null) {
            instance = new LanguageManager(lang);
        } else {
            instance.initInstance(lang);
        }
    }

    private LanguageManager(String lang) {
        initInstance(lang);
    }

    private void initInstance(String lang) {
        this.lang = lang;

        // A fresh Properties replaces the old one, so keys from a previous language do not linger;
        // a missing resource is skipped and one that fails to load is logged.
        props = new Properties();
        for (String resource : calcResourceList()) {
            try {
                InputStream is = LanguageManager.class.getResourceAsStream(resource);
                if (is != null) {
                    try {
                        props.load(is);
                    } finally {
                        is.close();
                    }
                }
            } catch (Exception e) {
                logger.error("Error loading language resource (" + resource + ")", e);
            }
        }
    }

    private Collection<String> calcResourceList() {
        List<String> resourceList = new LinkedList<>();

        resourceList.add("/messages.properties");
        resourceList.add("/messages_" + lang + ".properties");

        return resourceList;
    }

    public String getLang() {
        return lang;
    }

    public String getMessage(String key) {
        String message = props.getProperty(key);
        return (message != null ? message : key);
    }

    /**
     * Arguments fill MessageFormat placeholders, e.g. "Class {0} not found" with "a.Main" gives
     * "Class a.Main not found"; an unknown key is returned unformatted.
     */
    public String getMessage(String key, Object... arguments) {
        String message = props.getProperty(key);
        if (message != null) {
            return new MessageFormat(message).format(arguments);
        }

        return key;
    }

}
