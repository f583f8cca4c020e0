/*
 * Asks the user once for an acknowledgement and records the answer as a boolean configuration
 * property. process checks the property and calls load. It then shows the subclass dialog on the
 * Swing event thread and blocks the calling thread on a Response until the dialog calls accept or
 * reject. Acceptance sets and saves the property; any other outcome throws. Response is the only
 * state shared between the two threads.
 */
package com.miletra.onboard.util.license;

import com.miletra.onboard.common.AppConfiguration;
import com.miletra.onboard.environment.LauncherEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User acknowledgement.
 */
public abstract class UserAcknowledgement {

    /** Logger. */
    protected static final Logger logger = LoggerFactory.getLogger("UserAcknowledgement");

    /** Key. */
    private final String key;

    /**
     * Constructor.
     *
     * @param key property to check.
     */
    public UserAcknowledgement(String key) {
        this.key = key;
    }

    /**
     * Process the setting.
     *
     * @param env launcher environment.
     * @throws Exception if failure.
     */
    public void process(LauncherEnvironment env) throws Exception {
        final AppConfiguration cfg = env.getConfiguration();

        // A missing key counts as false, so the dialog keeps appearing until the flag is saved as
        // true.
        if (!cfg.getBoolean(key, false)) {
            final Response response = new Response();

            // When load returns false no dialog opens and the response stays unset, so isAccepted
            // is false and the exception below is thrown.
            if (load()) {
                SwingUtilities.invokeLater(() -> {
                    displayToUser(response);
                });
                // Blocks until accept or reject is called. Calling process on the event thread
                // would block the same thread that has to show the dialog.
                response.waitForUser();
            }

            if (!response.isAccepted()) {
                throw new RuntimeException("User acknowledgement failed. Application cannot proceed.");
            }

            // Saved only after acceptance, so later runs skip the dialog.
            cfg.setProperty(key, true);
            cfg.save();
        }
    }

    /**
     * Load the content.
     *
     * @return true if okay, false if error
     */
    protected abstract boolean load();

    /**
     * Display to the users.
     * @param response response collector.
     */
    protected abstract void displayToUser(Response response);

    /**
     * Response.
     */
    protected class Response {
        /** Result. */
        private final AtomicReference<Boolean> result = new AtomicReference<>(null);

        public Response() {
        }

        public void accept() {
            result.set(Boolean.TRUE);
            synchronized (result) {
                result.notifyAll();
            }
        }

        public void reject() {
            result.set(Boolean.FALSE);
            synchronized (result) {
                result.notifyAll();
            }
        }

        public boolean isAccepted() {
            // An unanswered response (null) counts as not accepted.
            return Boolean.TRUE.equals(result.get());
        }

        public boolean isSet() {
            return result.get() != null;
        }

        /**
         * The loop rechecks the value, so spurious wakeups are absorbed. No notify can be lost,
         * because notifying needs the lock, which is held until wait releases it.
         */
        void waitForUser() throws Exception {
            synchronized (result) {
                while (result.get() == null) {
                    result.wait();
                }
            }
        }

    }

}
