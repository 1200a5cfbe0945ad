/*
 * Wraps a default X509TrustManager and, when it rejects a chain, tries certificates the user
 * accepted earlier before asking an IUserConfirmation callback. Checks run in a fixed order: the
 * default manager, then a static in-memory keystore holding certificates accepted for this JVM
 * run, then a per-instance keystore loaded from and saved to a file. A permanent confirmation adds
 * the leaf certificate to the file-backed keystore, writes the file and rebuilds that keystore's
 * trust manager; otherwise the leaf goes into the shared temporary keystore. The temporary
 * keystore is static, so all instances share its entries.
 */
package com.welvitro.collaborator.client.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserConfirmationX509TrustManager implements X509TrustManager {

    private static final Log LOG =
            LogFactory.getLog(UserConfirmationX509TrustManager.class);

    /**
     * Read once at class load through BooleanUtils, so a value such as "true" or "yes" turns it
     * on. When set, server chains that fail every trust source are stored permanently without
     * calling the callback; client checks ignore it.
     */
    private static final boolean ACCEPT_ALL_CERTIFICATES_PERMANENTLY = BooleanUtils.toBoolean(System
            .getProperty("com.welvitro.ssl.certificates.acceptallpermanently", "false"));

    // KeyStore to manage certificates confirmed temporarily by the user
    // during the current JVM session
    private static final KeyStore PROCESS_TEMPORARY_KEYSTORE = createTemporaryKeyStore();

    /**
     * Consulted only after all trust sources reject a chain: true stores the leaf permanently,
     * false trusts it for this JVM run, and a thrown CertificateException propagates out of the
     * check and rejects the chain.
     */
    private IUserConfirmation confirmation;

    /**
     * Tried first on every check and the sole source of getAcceptedIssuers, so it must be
     * non-null.
     */
    private X509TrustManager defaultTrustManager;

    // Accepted certificates management
    private X509TrustManager acceptedCertsTrustManager;
    /**
     * Loaded in the constructor and replaced by an empty in-memory store if loading fails;
     * acceptedCertsTrustManager is derived from it and is null while it holds no certificate
     * entries.
     */
    private KeyStore acceptedCertificates;
    private File acceptedCertificatesFile;

    /**
     * Creates an empty JKS store by loading a null stream; failures become AssertionError, which
     * during static initialisation stops the class from loading.
     */
    private static final KeyStore createTemporaryKeyStore() {
        KeyStore result;
        try {
            result = KeyStore.getInstance("JKS");
        } catch (KeyStoreException e) {
            throw new AssertionError("Could not create temporary Java Key Store.");
        }
        try {
            result.load(null, null);
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError("Error initializing temporary Java Key Store: "
                    + e.getMessage());
        } catch (IOException e) {
            throw new AssertionError("Error initializing temporary Java Key Store: "
                    + e.getMessage());
        } catch (CertificateException e) {
            throw new AssertionError("Error initializing temporary Java Key Store: "
                    + e.getMessage());
        }

        return result;
    }

    /**
     * Builds a new trust manager from the shared temporary store on each call, so certificates
     * just added by any instance are seen; null means the store has no certificate entries or
     * could not be enumerated.
     */
    private static final X509TrustManager getTemporaryTrustManager() {
        try {
            if (!containsTrustedCertificates(PROCESS_TEMPORARY_KEYSTORE)) {
                return null;
            }
            return createX509TrustManager(PROCESS_TEMPORARY_KEYSTORE);
        } catch (KeyStoreException kse) {
            LOG.info("Unexpected error loading temporary keystore: ", kse);
            return null;
        }
    }

    private static boolean containsTrustedCertificates(KeyStore keystore)
            throws KeyStoreException {
        Enumeration<String> aliases = keystore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (keystore.isCertificateEntry(alias)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Initialises the default TrustManagerFactory with the keystore and returns its first
     * X509TrustManager, or null when the store has no certificate entries, none is produced, or
     * setup throws; callers read null as skip this stage.
     */
    private static X509TrustManager createX509TrustManager(final KeyStore keyStore) {
        try {
            if (containsTrustedCertificates(keyStore)) {
                final TrustManagerFactory factory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init(keyStore);
                final TrustManager[] managers = factory.getTrustManagers();
                for (int i = 0; i < managers.length; i++) {
                    TrustManager manager = managers[i];
                    if (manager instanceof X509TrustManager) {
                        return ((X509TrustManager) manager);
                    }
                }
            }
        } catch (KeyStoreException e) {
            LOG.info("Unexpected error loading trusted certificates.", e);
        } catch (NoSuchAlgorithmException e) {
            LOG.info("Unexpected error loading trusted certificates.", e);
        }

        return null;
    }

    /**
     * Places the file in a hidden directory under user.home, creating the directory when absent;
     * if that fails, loading starts empty and a later save fails with a logged
     * FileNotFoundException.
     */
    private static File getDefaultTrustedCertificatesFile() {
        String homeDirectoryName = System.getProperty("user.home");
        File homeDirectory = new File(homeDirectoryName);
        File smartbearDirectory = new File(homeDirectory, ".smartbear");
        if (!smartbearDirectory.exists()) {
            smartbearDirectory.mkdir();
        }
        return new File(smartbearDirectory, "trustedcertificates");
    }

    public UserConfirmationX509TrustManager(X509TrustManager defaultTrustManager,
            IUserConfirmation confirmation) {
        this(defaultTrustManager, confirmation, getDefaultTrustedCertificatesFile());
    }

    /**
     * Reads the certificates file immediately, so disk I/O happens during construction and later
     * changes to the file by other processes are not picked up.
     */
    public UserConfirmationX509TrustManager(X509TrustManager defaultTrustManager,
            IUserConfirmation confirmation, File trustedCertsFile) {
        this.defaultTrustManager = defaultTrustManager;
        this.confirmation = confirmation;
        this.acceptedCertificatesFile = trustedCertsFile;

        this.acceptedCertificates = loadAcceptedCertificates(acceptedCertificatesFile);
        this.acceptedCertsTrustManager = createX509TrustManager(this.acceptedCertificates);
    }

    /**
     * Method used by server to auth client.
     */
    @Override
    public synchronized void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // Same fallback order as checkServerTrusted, but with no accept-all property and no
        // logging. It throws CertificateException only when the callback does; every other outcome
        // returns normally and so accepts the chain.
        String whyNotClientTrusted = null;

        // try to auth with JDK trusted CAs
        whyNotClientTrusted =
                checkClientTrusted(chain, authType, this.defaultTrustManager);
        if (whyNotClientTrusted != null) {
            // try to auth with temporary trusted certificates
            X509TrustManager temporaryManager = getTemporaryTrustManager();
            if (temporaryManager == null
                    || checkClientTrusted(chain, authType, temporaryManager) != null) {
                // try to auth with permanently trusted certificates
                if (this.acceptedCertsTrustManager == null
                        || checkClientTrusted(chain, authType, this.acceptedCertsTrustManager) != null) {
                    boolean storePermanently =
                            this.confirmation.confirmCertificateChain(chain, whyNotClientTrusted);
                    if (storePermanently) {
                        addCertificateToKeyStore(chain, this.acceptedCertificates);
                        saveAcceptedCertificates(this.acceptedCertificates, this.acceptedCertificatesFile);
                        // Add, save, then rebuild: the manager is recreated from the updated store
                        // so the new entry is trusted on the next check.
                        this.acceptedCertsTrustManager = createX509TrustManager(this.acceptedCertificates);
                    } else {
                        // Kept in memory only; it lasts until the JVM exits and is trusted by
                        // every instance through getTemporaryTrustManager.
                        addCertificateToKeyStore(chain, PROCESS_TEMPORARY_KEYSTORE);
                    }
                }
            }
        }
    }

    /**
     * Method used by client to auth server
     */
    @Override
    public synchronized void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // Synchronized so two handshakes on one instance cannot prompt and write the file at once.
        // Example: a self-signed server certificate fails the default manager; the temporary store
        // is empty, so getTemporaryTrustManager returns null; acceptedCertsTrustManager is null;
        // the callback returns false, so the leaf goes to the temporary store, where the next
        // handshake in this JVM finds it at the second stage.
        String whyNotServerTrusted = null;

        // try to auth with JDK trusted CAs
        whyNotServerTrusted =
                checkServerTrusted(chain, authType, this.defaultTrustManager);
        if (whyNotServerTrusted != null) {
            // try to auth with temporary trusted certificates
            X509TrustManager temporaryManager = getTemporaryTrustManager();
            if (temporaryManager == null
                    || checkServerTrusted(chain, authType, temporaryManager) != null) {
                // try to auth with permanently trusted certificates
                if (this.acceptedCertsTrustManager == null
                        || checkServerTrusted(chain, authType, this.acceptedCertsTrustManager) != null) {
                    boolean storePermanently = false;
                    LOG.info("INVALID CERTIFICATE CHAIN - SERVER NOT TRUSTED: "
                            + whyNotServerTrusted);
                    if (ACCEPT_ALL_CERTIFICATES_PERMANENTLY) {
                        storePermanently = true;
                        LOG.info("PERMANENTLY TRUSTING CERTIFICATE (-Dcom.smartbear.certificates.acceptallpermanently is set to TRUE)");
                    } else {
                        storePermanently =
                                this.confirmation.confirmCertificateChain(chain, whyNotServerTrusted);
                    }
                    // Runs after the decision either way, but is skipped if the callback threw.
                    for (X509Certificate cert : chain) {
                        LOG.info(CertificateUtils.getCertificateInformation(cert));
                    }
                    if (storePermanently) {
                        addCertificateToKeyStore(chain, this.acceptedCertificates);
                        saveAcceptedCertificates(this.acceptedCertificates, this.acceptedCertificatesFile);
                        this.acceptedCertsTrustManager = createX509TrustManager(this.acceptedCertificates);
                    } else {
                        addCertificateToKeyStore(chain, PROCESS_TEMPORARY_KEYSTORE);
                    }
                }
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Only the default manager's issuers are reported; certificates accepted through this
        // class are not included.
        return this.defaultTrustManager.getAcceptedIssuers();
    }

    /**
     * Verifies given chain and auth type using specified trust manager
     * @param chain Chain of certificates
     * @param authType Auth type
     * @param trustManager Trust manager
     * @return null if server is trusted, the reason message if not
     */
    private String checkServerTrusted(X509Certificate[] chain, String authType,
            X509TrustManager trustManager) {
        // Turns the delegate's CertificateException into its message so the caller can move on to
        // the next trust source; null means the chain passed.
        try {
            trustManager.checkServerTrusted(chain, authType);
            return null;
        } catch (CertificateException ce) {
            return ce.getMessage();
        }
    }

    /**
     * Verifies given chain and auth type using specified trust manager
     * @param chain Chain of certificates
     * @param authType Auth type
     * @param trustManager Trust manager
     * @return null if client is trusted, the reason message if not
     */
    private String checkClientTrusted(X509Certificate[] chain, String authType,
            X509TrustManager trustManager) {
        try {
            trustManager.checkClientTrusted(chain, authType);
            return null;
        } catch (CertificateException ce) {
            return ce.getMessage();
        }
    }

    /**
     * Stores only chain[0] under an alias made from the current time in milliseconds, bumped by
     * one until free: if "5000" is taken, "5001" is tried. The lock matters for
     * PROCESS_TEMPORARY_KEYSTORE, shared by all instances whose synchronized methods lock
     * different objects.
     */
    private void addCertificateToKeyStore(final X509Certificate[] chain, KeyStore keyStore) {
        long millis = System.currentTimeMillis();
        try {
            synchronized (keyStore) {
                String id = Long.toString(millis);
                while (keyStore.containsAlias(id)) {
                    id = Long.toString(++millis);
                }
                keyStore.setCertificateEntry(id, chain[0]);
            }
        } catch (KeyStoreException e) {
            // Failure is only logged; the calling check still returns normally, so the chain is
            // accepted for this handshake.
            LOG.warn("Could not save key for future use.", e);
        }
    }

    /**
     * Opens the file as JKS with a null password, which skips the integrity check, or starts empty
     * when it is absent. Any load failure, including an unreadable file, yields a new empty store,
     * so a corrupt file is ignored and overwritten at the next permanent acceptance.
     */
    private KeyStore loadAcceptedCertificates(File acceptedCertsFile) {
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance("JKS");
        } catch (KeyStoreException e) {
            throw new AssertionError("Could not create Java key store.");
        }

        // Log if the file exists but is not readable
        if (acceptedCertsFile.exists() && !acceptedCertsFile.canRead()) {
            LOG.info("Cannot read trusted certificates file:  " + acceptedCertsFile.getAbsolutePath());
        }

        FileInputStream acceptedCertsStream = null;
        boolean loaded = false;

        try {
            // If the accepted certificates file exists, then load it up,
            // but otherwise go with a brand new empty one in memory.
            if (acceptedCertsFile.exists()) {
                acceptedCertsStream = new FileInputStream(acceptedCertsFile);
                keyStore.load(acceptedCertsStream, null);
            } else {
                keyStore.load(null, null);
            }
            loaded = true;
        } catch (CertificateException ce) {
            LOG.info("Unexpected error loading trusted certificates.", ce);
        } catch (NoSuchAlgorithmException nsae) {
            LOG.info("Unexpected error loading trusted certificates.", nsae);
        } catch (IOException ioe) {
            LOG.info("Unexpected error loading trusted certificates.", ioe);
        } finally {
            IOUtils.closeQuietly(acceptedCertsStream);
        }

        // A KeyStore whose load threw stays uninitialised and unusable, hence the fresh store.
        if (!loaded) {
            return createTemporaryKeyStore();
        }
        return keyStore;
    }

    /**
     * Rewrites the whole file from the in-memory store with an empty store password; every failure
     * is logged and swallowed, leaving the entry trusted in memory for this instance.
     */
    private void saveAcceptedCertificates(KeyStore keystore, final File acceptedCertsFile) {

        // A directory at the path, or an existing read-only file, ends the save before any stream
        // is opened.
        if (acceptedCertsFile.isDirectory()) {
            LOG.info("Unexpected directory found attempting to write trusted certificates file: "
                    + acceptedCertsFile.getAbsolutePath());
            return;
        }

        if (acceptedCertsFile.exists() && !acceptedCertsFile.canWrite()) {
            LOG.info("Cannot write to accepted certificates file: "
                    + acceptedCertsFile.getAbsolutePath()
                    + ".  Please make sure this file is writable by you.");
            return;
        }

        FileOutputStream acceptedCertsStream = null;
        try {
            acceptedCertsStream = new FileOutputStream(acceptedCertsFile);
            keystore.store(acceptedCertsStream, new char[0]);
        } catch (KeyStoreException e) {
            LOG.info("Unexpected error occurred saving trusted certificates.", e);
        } catch (NoSuchAlgorithmException e) {
            LOG.info("Unexpected error occurred saving trusted certificates.", e);
        } catch (CertificateException e) {
            LOG.info("Unexpected error occurred saving trusted certificates.", e);
        } catch (FileNotFoundException e) {
            LOG.info("Could save trusted certificates file: "
                    + acceptedCertsFile.getAbsolutePath() + ".");
        } catch (IOException e) {
            LOG.info("Could write to trusted certificates file: "
                    + acceptedCertsFile.getAbsolutePath() + ".");
        } finally {
            IOUtils.closeQuietly(acceptedCertsStream);
        }
    }
}
