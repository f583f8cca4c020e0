/*
 * Launcher entry point that reads the application's main class from the launcher.main_class system
 * property, optionally checks single-instance mode, sets up the proxy from system properties and
 * then invokes the application's main with the same arguments. Any failure is logged, shown in a
 * localized error dialog and ends the JVM with status 1.
 */
package com.miletra.onboard.helper;

import com.miletra.onboard.i18n.LanguageManager;
import com.miletra.onboard.proxy.ProxyManager;

import java.lang.reflect.Method;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaAppHelper {

    private static final Logger logger = LoggerFactory.getLogger("JavaAppHelper");

    private static final LanguageManager lm = LanguageManager.getInstance();

    private static final String PROP_MAIN_CLASS = "launcher.main_class";

    /**
     * Loads and executes the application's main class.
     *
     * @param args command line arguments
     */
    public static void main(String[] args) {
        String mainClass = System.getProperty(PROP_MAIN_CLASS);
        if (mainClass == null) {
            logger.error("main class is not defined");
            // showErrorMessageAndExit calls System.exit, so execution never goes on with a null
            // class name or a null mainMethod.
            showErrorMessageAndExit(lm.getMessage("launcher.error.undefinedmain"));
        }

        Method mainMethod = null;
        try {
            Class<?> cls = Class.forName(mainClass);
            mainMethod = cls.getMethod("main", String[].class);
        } catch (Exception e) {
            logger.error("main class \"" + mainClass + "\" is not found ", e);
            showErrorMessageAndExit(lm.getMessage("launcher.error.mainnotfound", mainClass));
        }

        // With iws.single-instance=true, tryLocalServer returns false when another running
        // instance took these arguments, and main then returns without starting the application.
        if (shouldProceed(args)) {
            // Invoke application's main method
            try {
                initProxy();
                mainMethod.invoke(null, new Object[] {args});
            } catch (Exception e) {
                logger.error("Error invoking main for " + mainClass, e);
                // Method.invoke wraps an exception thrown by the application in
                // InvocationTargetException, so the cause shows the user the real error.
                String errorMsg = (e.getCause() != null ? e.getCause().toString() : e.toString());
                showErrorMessageAndExit(lm.getMessage("launcher.error.errorinvokingmain", mainClass, errorMsg));
            }
        }
    }

    private static boolean shouldProceed(String[] args) {
        boolean retVal = true;

        String singleInstanceProperty = System.getProperty("iws.single-instance", "false");
        if ("true".equalsIgnoreCase(singleInstanceProperty)) {
            IwsSingleInstanceManager singleInstanceManager = IwsSingleInstanceManager.getInstance();
            retVal = singleInstanceManager.tryLocalServer(args);
        }

        return retVal;
    }

    public static void initProxy(Properties properties) {
        ProxyManager.getInstance().initProxy(properties);
    }

    public static void initProxy() {
        ProxyManager.getInstance().initProxy(System.getProperties());
    }

    /**
     * Uses the platform look and feel for the dialog when possible; a failure there is only logged
     * so the message still shows.
     */
    private static void showErrorMessageAndExit(String message) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Throwable e) {
            logger.error("Error setting look and feel", e);
        }
        JOptionPane.showMessageDialog(null, message, lm.getMessage("launcher.error.title"), JOptionPane.ERROR_MESSAGE);
        System.exit(1);
    }

}
