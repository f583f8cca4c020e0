/*
 * Exposes the given Properties as a read-only configuration: reads come from the base class, while
 * save, importFrom and the string setter throw UnsupportedOperationException.
 */
package com.miletra.onboard.environment;

import com.miletra.onboard.common.AppConfigurationBase;

import java.io.InputStream;
import java.util.Properties;

/**
 * The merged app_info values, read-only: save, setProperty and importFrom throw.
 */
class AppPropertiesImpl extends AppConfigurationBase {

    AppPropertiesImpl(Properties properties) {
        super(properties);
    }

    @Override
    public void save() {
        throw new UnsupportedOperationException("app_info properties are read-only");
    }

    @Override
    public void setProperty(String key, String value) {
        // The base class's typed setters and removeProperty all call this method, so they throw as
        // well.
        throw new UnsupportedOperationException("app_info properties are read-only");
    }

    @Override
    public void importFrom(InputStream inputStream) throws Exception {
        throw new UnsupportedOperationException("app_info properties are read-only");
    }
}
