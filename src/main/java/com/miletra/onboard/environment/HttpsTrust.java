/*
 * Installs one X509TrustManager as the JVM default for TLS and HTTPS and checks server trust in
 * layers. The JDK's default trust store comes first, then an optional extra keystore. After those
 * comes the process's memory of the user's answers, and last a Swing confirmation dialog. Until
 * init runs, the list of sources is empty, so every chain goes to the remembered answers and the
 * dialog. init, checkServerTrusted and getAndClearStats share the instance's monitor.
 */
package com.miletra.onboard.environment;

import com.miletra.onboard.common.AppConstants;
import com.miletra.onboard.core.app.AppDirectories;
import com.miletra.onboard.i18n.LanguageManager;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide HTTPS trust: what the JDK trusts, plus the certificates of
 * <internal base>/config/iws_cacerts (PKCS12, password changeit) when that file exists. Any other
 * chain is put to the user once; an accepted one is trusted for the rest of the process, and a
 * refused one, or any when no display is available, fails with CertificateException.
 */
public class HttpsTrust implements X509TrustManager {

    private static final Logger logger = LoggerFactory.getLogger("HttpsTrust");
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
    /**
     * Eager singleton: init fills and registers this object, and getInstance hands out the same
     * one.
     */
    private static final HttpsTrust instance = new HttpsTrust();

    /**
     * Whether a dialog was shown, and whether the user accepted, since the last getAndClearStats.
     */
    public record Stats(boolean untrustedCertDialogShown, boolean userAcceptedUntrustedCert) {
    }

    private final List<X509TrustManager> trustManagers = new ArrayList<>();
    /**
     * Matched on the leaf certificate only. Nothing removes entries, so an answer lasts until the
     * process ends.
     */
    private final Set<X509Certificate> acceptedCerts = new HashSet<>();
    private final Set<X509Certificate> refusedCerts = new HashSet<>();
    /**
     * Null until a dialog is shown, and again after each getAndClearStats; a later dialog
     * overwrites it.
     */
    private Stats stats;

    private HttpsTrust() {
    }

    public static HttpsTrust getInstance() {
        return instance;
    }

    public static void init(AppDirectories directories) throws Exception {
        List<X509TrustManager> managers = new ArrayList<>();
        // A null keystore makes the factory use the JDK's default trust store. It comes first, so
        // the extra keystore is consulted only for chains the JDK rejects.
        managers.add(createTrustManager(null));
        File keystoreFile = new File(directories.getBaseDirectory(true), AppConstants.KEYSTORE_FILE);
        if (keystoreFile.isFile()) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream is = new FileInputStream(keystoreFile)) {
                keyStore.load(is, KEYSTORE_PASSWORD);
            }
            managers.add(createTrustManager(keyStore));
            logger.info("Trusting the certificates of {}", keystoreFile);
        }
        // Swapped under the monitor that checkServerTrusted holds, so a check never sees a
        // half-filled list; calling init again replaces the sources rather than adding to them.
        synchronized (instance) {
            instance.trustManagers.clear();
            instance.trustManagers.addAll(managers);
        }
        SSLContext context = SSLContext.getInstance("TLS");
        // Only this manager is passed, so every connection that uses the default context or
        // HttpsURLConnection's default socket factory ends up in checkServerTrusted.
        context.init(null, new TrustManager[] { instance }, null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    public synchronized Stats getAndClearStats() {
        Stats retVal = stats;
        stats = null;
        return retVal;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("Client certificates are not trusted");
    }

    /**
     * Serialized, so the user is asked once for a chain that several downloads meet together.
     */
    @Override
    public synchronized void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // The first source that accepts the chain ends the check; a failure from one source only
        // moves on to the next.
        for (X509TrustManager manager : trustManagers) {
            try {
                manager.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                // try the next source
            }
        }
        // Only the leaf certificate is remembered and shown to the user.
        X509Certificate cert = chain[0];
        if (acceptedCerts.contains(cert)) {
            return;
        }
        String subject = cert.getSubjectX500Principal().getName();
        String issuer = cert.getIssuerX500Principal().getName();
        if (refusedCerts.contains(cert)) {
            throw new CertificateException("Untrusted certificate refused by the user: " + subject);
        }
        logger.warn("Untrusted certificate: subject={}, issuer={}", subject, issuer);
        // Without a display the chain fails at once and nothing is remembered, so each later check
        // of it logs and fails again.
        if (GraphicsEnvironment.isHeadless()) {
            throw new CertificateException("Untrusted certificate: " + subject);
        }
        LanguageManager lm = LanguageManager.getInstance();
        int answer = JOptionPane.showConfirmDialog(null, lm.getMessage("https.untrusted.text", subject, issuer),
                lm.getMessage("https.untrusted.title"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        // Closing the dialog gives CLOSED_OPTION, which counts as a refusal.
        boolean accepted = (answer == JOptionPane.YES_OPTION);
        stats = new Stats(true, accepted);
        if (!accepted) {
            refusedCerts.add(cert);
            throw new CertificateException("Untrusted certificate refused by the user: " + subject);
        }
        logger.info("User accepted the certificate of {}", subject);
        acceptedCerts.add(cert);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        List<X509Certificate> issuers = new ArrayList<>();
        for (X509TrustManager manager : trustManagers) {
            // Lists the issuers of all sources in order, JDK defaults first, without merging
            // duplicates.
            issuers.addAll(List.of(manager.getAcceptedIssuers()));
        }
        return issuers.toArray(new X509Certificate[0]);
    }

    private static X509TrustManager createTrustManager(KeyStore keyStore) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        // Takes the first X509TrustManager the factory offers; the keystore given to init decides
        // what it trusts.
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new IllegalStateException("No X509 trust manager");
    }
}
