package com.miletra.onboard.proxy;

import com.miletra.onboard.common.AppConfigurationBase;

import java.io.InputStream;
import java.util.Properties;

/**
 * For clients where you have a Properties instance rather than a configuration, Load it as an AppConfiguration
 */
public class PropertiesConfiguration extends AppConfigurationBase {

    protected Properties properties;

    /**
     * Package-private. createProxySelector treats any instance of this type as client mode.
     */
    PropertiesConfiguration(Properties properties) {
        super(properties);
    }

    /**
     * Read-only: save, setProperty and importFrom always throw. For that reason, proxy migration
     * must never be handed an instance of this type.
     */
    @Override
    public void save() {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public void setProperty(String key, String value) {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public void importFrom(InputStream inputStream) throws Exception {
        throw new UnsupportedOperationException("Not supported.");
    }
}
