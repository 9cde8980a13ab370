/*
 * Builds process-wide TLS trust from an optional key store file combined with the JVM's default
 * trust anchors, and installs the result as the default SSLContext and as the HttpsURLConnection
 * socket factory and hostname verifier. Callers set the store with setTrustStore before first use.
 * The getters lazily call readTrustStore, which loads the file, merges trust managers, creates a
 * TLS context and replaces the JVM defaults. Hosts passed to addTrustedHost are accepted by the
 * installed verifier without normal hostname matching, and the set is read at each verification,
 * so later additions still count.
 */
package com.torlelin.cloudagent.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * This is a class for allowing trust to 'known' ssl host as well
 * as to load trust store
 */
public class GlobalTrustConf {
    /**
     * A concurrent sorted set, so addTrustedHost needs no lock while installed verifiers read it;
     * lookups use String natural ordering and are therefore case-sensitive.
     */
    private final Set<String> trustedHosts = new ConcurrentSkipListSet<>();

    /**
     * Created eagerly at class load and shared through instance().
     */
    private static final GlobalTrustConf instance = new GlobalTrustConf();

    private SSLContext sslContext;
    private TrustManager[] trustManagers;
    private String trustStorePath;
    private String trustStorePassword;

    /**
     * Captured when the instance is built, before any readTrustStore call replaces the JVM
     * default, so this keeps the verifier that was the default at that moment.
     */
    private HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    public static GlobalTrustConf instance() {
        return instance;
    }

    public void addTrustedHost(String host) {
        trustedHosts.add(host);
    }

    public synchronized SSLSocketFactory getSslSocketFactory() {
        // The first call triggers a full load, which also overwrites the JVM-wide defaults.
        if (sslContext == null) {
            readTrustStore();
        }

        return sslContext.getSocketFactory();
    }

    /**
     * Will reload the keystore
     */
    public synchronized void readTrustStore() {
        KeyStore myTrustStore;
        File truststoreFile = null;

        // A null path or a missing file is not an error: the store stays null and only default
        // trust anchors are used, while an existing file that fails to load raises a
        // RuntimeException.
        if (trustStorePath != null) {
            truststoreFile = new File(trustStorePath);
        }

        myTrustStore = null;
        if (truststoreFile != null && truststoreFile.exists()) {
            try {
                myTrustStore = loadTrustStore(truststoreFile.getAbsolutePath(), trustStorePassword);
            } catch (Exception e) {
                throw new RuntimeException("Could not read trust store from " + truststoreFile.getAbsolutePath(), e);
            }
        }

        TrustManager[] resultTrust = generateTrustManager(myTrustStore);
        trustManagers = resultTrust;

        sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, resultTrust, null);
            // Making it the JVM default lets code that calls SSLContext.getDefault share the same
            // trust decisions.
            SSLContext.setDefault(sslContext);
        } catch (Exception e) {
            throw new RuntimeException("Could not init TLS context ", e);
        }

        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        // This is whatever verifier is currently installed; on a repeated call it is the verifier
        // from the previous call, so each reload wraps the last one.
        final HostnameVerifier delegate = HttpsURLConnection.getDefaultHostnameVerifier();
        HostnameVerifier ourVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                // Exact string match: with "build01" added, "BUILD01" is not in the set and goes
                // to the delegate's normal check.
                return trustedHosts.contains(hostname) || delegate.verify(hostname, session);
            }
        };
        HttpsURLConnection.setDefaultHostnameVerifier(ourVerifier);
    }

    /**
     * Without a custom store this returns the default factory's managers unchanged; otherwise it
     * returns a single composite manager over both sets.
     */
    private TrustManager[] generateTrustManager(KeyStore myTrustStore) {
        TrustManagerFactory customTrustFactory = null;
        TrustManagerFactory defaultManagerFactory = null;
        try {
            if (myTrustStore != null) {
                customTrustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                customTrustFactory.init(myTrustStore);
            }
            defaultManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            defaultManagerFactory.init((KeyStore) null);
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new RuntimeException("Could not init trust store in memory ", e);
        }

        if (customTrustFactory != null) {
            // Custom managers are added before default ones, so checks consult the custom store
            // first.
            final LinkedList<X509TrustManager> tms = new LinkedList<>();
            final LinkedList<X509Certificate> certs = new LinkedList<>();
            for (TrustManager customTrustManager : customTrustFactory.getTrustManagers()) {
                if (customTrustManager instanceof X509TrustManager) {
                    tms.add((X509TrustManager) customTrustManager);
                    certs.addAll(Arrays.asList(((X509TrustManager) customTrustManager).getAcceptedIssuers()));
                }
            }

            for (TrustManager defaultTrustManager : defaultManagerFactory.getTrustManagers()) {
                if (defaultTrustManager instanceof X509TrustManager) {
                    tms.add((X509TrustManager) defaultTrustManager);
                    certs.addAll(Arrays.asList(((X509TrustManager) defaultTrustManager).getAcceptedIssuers()));
                }
            }


            final X509TrustManager result =
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                            // Tries each manager in order and accepts on the first success; for
                            // example, if the custom store rejects a chain but the default accepts
                            // it, the check passes, and if all reject, the last exception is
                            // thrown.
                            CertificateException ex = null;
                            for (X509TrustManager tm : tms) {
                                try {
                                    tm.checkClientTrusted(x509Certificates, s);
                                    return;
                                } catch (CertificateException e) {
                                    ex = e;
                                }
                            }

                            throw ex;
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                            CertificateException ex = null;
                            for (X509TrustManager tm : tms) {
                                try {
                                    tm.checkServerTrusted(x509Certificates, s);
                                    return;
                                } catch (CertificateException e) {
                                    ex = e;
                                }
                            }

                            throw ex;
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            // Issuers from both stores are concatenated in list order, with
                            // duplicates kept.
                            return certs.toArray(new X509Certificate[certs.size()]);
                        }
                    };

            return new TrustManager[]{result};
        }

        return defaultManagerFactory.getTrustManagers();
    }

    /**
     * A null password is treated as empty, and the stream is closed even when load throws.
     */
    private KeyStore loadTrustStore(String path, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        FileInputStream fis = null;
        KeyStore store = null;
        if (password == null) {
            password = "";
        }

        store = KeyStore.getInstance(KeyStore.getDefaultType());
        fis = new FileInputStream(path);
        try {
            store.load(fis, password.toCharArray());
        } finally {
            fis.close();
        }

        return store;
    }

    /**
     * Lazily loads on first access, like the other getters.
     */
    public synchronized TrustManager[] getTrustManagers() {
        if (trustManagers == null) {
            readTrustStore();
        }

        return trustManagers;
    }

    public synchronized SSLContext getSslContext() {
        if (sslContext == null) {
            readTrustStore();
        }

        return sslContext;
    }

    /**
     * Only stores the values; they take effect at the next readTrustStore, and an already built
     * context is not changed.
     */
    public void setTrustStore(String trustStorePath, String trustStorePassword) {
        this.trustStorePath = trustStorePath;
        this.trustStorePassword = trustStorePassword;
    }

    /**
     * True once readTrustStore has assigned a context.
     */
    public boolean isInitialize() {
        return sslContext != null;
    }

    public HostnameVerifier getDefaultHostnameVerifier() {
        return defaultHostnameVerifier;
    }
}
