/*
 * Prepares a GOST cryptographic provider on Android, then opens HTTPS connections that use a GOST
 * TLS context built from supplied root certificates. initialize runs on a new thread. It copies
 * INI configs from raw resources, checks a license file in the app's cprocsp/etc directory and
 * calls CSPConfig.init. Only if that returns 0 does it install the license key, register security
 * providers and report success through the callback. Next, initSslContext parses root certificates
 * into a JCSP CertStore key store and keeps the resulting SSLContext, which openConnection then
 * attaches, wrapped, to each HttpsURLConnection. A single errorCode field holds either the CSP
 * init result or the outcome of the latest TLS step, and getErrorMessage turns it into a localized
 * string.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import ru.ZalteVio.JCSP.CSPConfig;
import ru.ZalteVio.reprov.RevCheck;
import ru.ZalteVio.ssl.util.TLSContext;
import ru.ZalteVio.ssl.util.cpSSLConfig;
import ru.cprocsp.ACSP.tools.license.ACSPLicense;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSErrorHandler;

/**
 * Инициализация CSP и подготовка к созданию TLS соединения с сервером.
 */
final class GostNetworkProvider extends CallbackInvoker {

	//region Error codes to display meaningful messages in MobiDSSSDK
	// CSP initialization codes
	private static final int ERROR_CSP_INIT_NO_CONTEXT = 1;
	/**
	 * Codes 1 to 8 are never assigned by this class; getErrorMessage matches them against the
	 * value CSPConfig.init returned, which initCsp stores in errorCode.
	 */
	private static final int ERROR_CSP_INIT_CREATING_INFRASTRUCTURE = 2;
	private static final int ERROR_CSP_INIT_COPYING_RESOURCES = 3;
	private static final int ERROR_CSP_INIT_CANNOT_CREATE_WORK_DIRECTORY = 4;
	private static final int ERROR_CSP_INIT_INVALID_LICENSE = 5;
	private static final int ERROR_CSP_INIT_TRUST_STORE_FAILED = 6;
	private static final int ERROR_CSP_INIT_STORE_LIBRARY_PATH = 7;
	private static final int ERROR_CSP_INIT_INVALID_INTEGRITY = 8;

	// SSLContext creation codes
	private static final int ERROR_TLS_CANNOT_LOAD_CERTIFICATES = 101;
	/**
	 * Codes from 101 up are set only by createSslContext and openConnection, and getErrorMessage
	 * looks them up only once initialized is true.
	 */
	private static final int ERROR_TLS_EMPTY_LIST_OF_CERTIFICATES = 102;
	private static final int ERROR_TLS_PROVIDER_NOT_FOUND = 103;
	private static final int ERROR_TLS_KEYSTORE_MANAGEMENT = 104;
	private static final int ERROR_TLS_NO_CERTIFICATES_ADDED_TO_KEYSTORE = 105;
	private static final int ERROR_TLS_NO_SUCH_ALGORITHM = 106;
	private static final int ERROR_TLS_SSL_CONTEXT_NOT_INITIALIZED_DUE_TO_CSP_ILLEGAL_ARGUMENT_EXCEPTION = 107;
	private static final int ERROR_TLS_SSL_CONTEXT_NOT_INITIALIZED_DUE_TO_CSP_EXCEPTION = 108;
	private static final int ERROR_TLS_SSL_CONTEXT_NOT_INITIALIZED = 109;
	private static final int ERROR_TLS_MALFORMED_URL = 110;
	private static final int ERROR_TLS_OPEN_CONNECTION = 111;
	//endregion

	//region Singleton instance handling
	@SuppressLint("StaticFieldLeak")
	private static GostNetworkProvider sInstance;

	/**
	 * Creates the shared instance on the first call and returns the same object afterwards, so its
	 * initialized flag, SSL context and last error code are shared by every caller until destroy
	 * runs.
	 */
	static GostNetworkProvider getInstance() {
		if (sInstance == null) {
			sInstance = new GostNetworkProvider();
		}
		return sInstance;
	}

	/**
	 * Reset the singleton instance
	 */
	static void destroy() {
		// The next getInstance then builds a fresh object with initialized false and no SSL
		// context, so initialize and initSslContext must run again before openConnection can
		// succeed.
		sInstance = null;
	}
	//endregion

	//region Attributes
	/**
	 * Android Context
	 */
	Context context;

	/**
	 * {@link ru.ZalteVio.JCSP.JCSP} was initialized successfully, we can request SSL context
	 */
	private boolean initialized;

	/**
	 * SSL context to create connections after initialization
	 */
	private SSLContext sslContext;

	/**
	 * Error code from CSP or from the last TLS action, to be displayed in the UI
	 */
	private int errorCode;
	//endregion

	//region Callbacks and notify handlers
	protected interface TlsGostNetworkProviderCallback extends DSSErrorHandler {
		/**
		 * Called by initialize once CSP init, license install and provider setup are done; on CSP
		 * init failure error is called instead, with a DSSError of code 25 whose message comes
		 * from getErrorMessage.
		 */
		void success();

		@Override
		void error(@NonNull DSSError error);
	}
	//endregion

	//region CSP initialization
	/**
	 * Configure security providers
	 */
	private void configureSecurity() {
		// Добавление провайдеров. Их порядок здесь имеет значение
		if (Security.getProvider("JCSP") == null) {
			// Security.addProvider appends to the end of the preference list, so registering JCSP,
			// then the TLS provider, then RevCheck fixes their relative order; each getProvider
			// check skips registration when a provider of that name is already present, so a
			// repeated initialize adds no second copy.
			Security.addProvider(new ru.ZalteVio.JCSP.JCSP());
		}

		if (Security.getProvider("JTLS") == null) {
			Security.addProvider(new ru.ZalteVio.ssl.Provider());
		}

		cpSSLConfig.setDefaultSSLProvider("JCSP");

		if (Security.getProvider("RevCheck") == null) {
			Security.addProvider(new RevCheck());
		}

		// Отключение проверки штампов времени
		System.setProperty("ru.ZalteVio.CAdES.validate_tsp", "false");

		// Настройка получения списков отзыва
		// Включение получения списков отзыва по точкам распространения списков отзыва
		System.setProperty("com.sun.security.enableCRLDP", "true");
		// Both the com.sun and com.ibm forms of the flag are set, so whichever one the runtime's
		// certificate path code reads is enabled.
		System.setProperty("com.ibm.security.enableCRLDP", "true");

		// Установка таймаута получения списка отзыва
		System.setProperty("com.sun.security.crl.timeout", "10");

		// Задание таймаута чтения списка отзыва
		System.setProperty("ru.ZalteVio.crl.read_timeout", "10");
	}

	/**
	 * Copy INI files from raw resources to app internal storage
	 */
	private void copyConfigFiles() {
		// Any exception outside the per-file handling, such as a failure of getDataDir, is logged
		// and swallowed, so initialize still goes on to the license and CSP steps.
		try {
			Logger.debug("TLSGostNetworkProvider", "Copying configuration files from resources to app data");

			// Configs are only written into an existing cprocsp/etc directory; when it is absent
			// nothing is created here and the method returns without copying.
			final File cprocsp = new File(context.getDataDir(), "cprocsp/etc");
			if (!cprocsp.exists()) {
				Logger.debug("TLSGostNetworkProvider", cprocsp.getAbsolutePath() + " does not exist yet, no need to copy configs");
				return;
			}

			List<String> inis = new ArrayList<>();
			inis.add("config");
			inis.add("config64");

			int resourceId = 0;

			// Each name is looked up as a raw resource of the app package and written to
			// cprocsp/etc/<name>.ini; a failure on config is logged and config64 is still tried.
			for (String ini : inis) {
				// Read resources
				resourceId = context.getResources().getIdentifier(ini, "raw", context.getPackageName());

				// getIdentifier returns 0 when no raw resource of that name exists, so a missing
				// resource is skipped with a warning rather than treated as an error.
				if (resourceId == 0) {
					Logger.warn("TLSGostNetworkProvider", "No resource ID extracted for config file " + ini + ".ini");
					continue;
				}

				InputStream is = null;
				OutputStream os = null;

				try {
					is = context.getResources().openRawResource(resourceId);
					// The resource is sized from available() and read with a single read call into
					// a buffer of that size; the logged read count shows how many bytes actually
					// arrived.
					int size = is.available();
					Logger.debug("TLSGostNetworkProvider", ini + ".ini has size of " + size + " bytes");
					byte[] buffer = new byte[size];
					int read = is.read(buffer);
					Logger.debug("TLSGostNetworkProvider", "Read " + read + " bytes from " + ini + ".ini");

					// Write to file
					File cspIni = new File(cprocsp, ini + ".ini");
					try {
						// FileOutputStream truncates an existing file, so the copied INI replaces
						// whatever content the file had before.
						os = new FileOutputStream(cspIni);
						os.write(buffer);
						Logger.debug("TLSGostNetworkProvider", ini + ".ini successfully copied to " + cspIni.getAbsolutePath());
					} catch (Exception e) {
						Logger.error("TLSGostNetworkProvider", "Failed to write content to " + cspIni.getAbsolutePath());
					} finally {
						if (os != null) {
							try {
								os.close();
							} catch (IOException e) {
								Logger.error("TLSGostNetworkProvider", "Failed to close output stream for " + ini + ".ini", e);
							}
						}
					}
				} catch (Exception e) {
					Logger.error("TLSGostNetworkProvider", "Cannot read content of " + ini + ".ini", e);
				} finally {
					// Close inputs
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							Logger.error("TLSGostNetworkProvider", "Failed to close input stream for " + ini + ".ini", e);
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.error("TLSGostNetworkProvider", "Failed to copy configs from resources. SDK might still work, though", e);
		}
	}

	/**
	 * Install license file if it is missing or outdated
	 */
	private void ensureLicenseFile() {
		// Errors here are logged and not rethrown, so initialize continues to initCsp even when
		// the license file could not be checked or written.
		try {
			Logger.debug("TLSGostNetworkProvider", "Trying to check license");
			final File cprocsp = new File(context.getDataDir(), "cprocsp");
			// Both directory checks return early rather than create the directories, so when
			// cprocsp/etc does not exist yet no license file is written.
			if (!cprocsp.exists()) {
				Logger.warn("TLSGostNetworkProvider", "Cannot access dir cprocsp");
				return;
			}

			final File etc = new File(cprocsp, "etc");
			if (!etc.exists()) {
				Logger.warn("TLSGostNetworkProvider", "Cannot access dir cprocsp/etc");
				return;
			}
			final File license = new File(etc, "license.ini");

			// Check the existing license and delete it if it is old
			if (license.exists()) {
				Logger.info("TLSGostNetworkProvider", "Found license file, checking whether it is old");
				InputStream is = new FileInputStream(license);
				// The \A delimiter matches only at the start of input, so next() returns the
				// entire file as one token; an empty file gives no token, fails the check below
				// and is replaced.
				Scanner scanner = new Scanner(is).useDelimiter("\\A");
				String currentLicense = scanner.hasNext() ? scanner.next() : "";
				Logger.debug("TLSGostNetworkProvider", "Current license: " + currentLicense);
				// The file is kept only when its text contains the expected product ID; any other
				// content is deleted and rewritten below.
				if (currentLicense.contains("XXXXX-XXXXX-XXXXX-XXXXX-XXXXX")) {
					Logger.info("TLSGostNetworkProvider", "Current license is correct");
					return;
				}
				Logger.warn("TLSGostNetworkProvider", "License is old, deleted: " + license.delete());
			}

			// Install new license from scratch
			if (license.createNewFile()) {
				OutputStream os = new FileOutputStream(license);
				// Written as UTF-8; its ProductID value is the same ID the check above looks for,
				// so the next run keeps this file.
				String licenseContent = "[v30ProductID\\\"{50F91F80-D397-437C-B0C8-62128DE3B55E}\"]\nProductID = \"XXXXX-XXXXX-XXXXX-XXXXX-XXXXX\"";
				os.write(licenseContent.getBytes(StandardCharsets.UTF_8));
				os.close();
				Logger.info("TLSGostNetworkProvider", "New license is installed");
			} else {
				Logger.warn("TLSGostNetworkProvider", "Cannot create new license file");
			}
		} catch (Exception e) {
			Logger.error("TLSGostNetworkProvider", "Failed to check outdated license, cannot continue", e);
		}
	}

	/**
	 * Install license (key) through CSP if the current one differs
	 */
	private void installLicense() {
		int status;
		try {
			// The license object is cast to ACSPLicense; a different type or any CSP failure ends
			// in the catch below, which only logs, so initialize still reports success.
			ACSPLicense acspLicense = (ACSPLicense) CSPConfig.getCSPProviderInfo().getLicense();
			String license = acspLicense.getSerialNumber();
			Logger.debug("TLSGostNetworkProvider", "Current license: " + acspLicense.getSerialNumber());

			final String keyName = "XXXXX-XXXXX-XXXXX-XXXXX-XXXXX";
			// The comparison ignores case, so a stored serial that differs from the expected key
			// only in letter case is left alone and checkAndSave is not called.
			if (!keyName.equalsIgnoreCase(license)) {
				Logger.debug("TLSGostNetworkProvider", "Found old license, replacing");
				// A non-zero status is only logged; the flow continues exactly as when the key was
				// saved.
				status = acspLicense.checkAndSave(keyName, true);
				if (status != 0) {
					Logger.warn("TLSGostNetworkProvider", "Got license status: " + status);
				}
			}
		} catch (Exception e) {
			Logger.error("TLSGostNetworkProvider", "Failed to install new license", e);
		}
	}

	/**
	 * @param context to create internal directories and query CSP, if necessary
	 * @param callback result and error callback
	 */
	void initialize(@NonNull final Context context, final TlsGostNetworkProviderCallback callback) {
		// Stored before the thread starts because every helper the thread runs reads this field
		// instead of taking the context as an argument.
		this.context = context;

		// The method returns at once and the outcome arrives only through the callback. Config and
		// license file preparation run before initCsp, while the license key install and provider
		// registration run only after initCsp has set initialized.
		new Thread(() -> {
			copyConfigFiles();
			ensureLicenseFile();

			initCsp();
			if (initialized) {
				installLicense();
				configureSecurity();

				Logger.debug("TLSGostNetworkProvider", "TlsGostNetworkProvider initialized successfully");
				finishWithSuccess(callback);
			} else {
				Logger.error("TLSGostNetworkProvider", "Failed to initialize TlsGostNetworkProvider with error " + errorCode);
				// Every CSP init failure is reported with the same DSSError code 25; different CSP
				// results are told apart only by the text getErrorMessage builds.
				finishWithError(callback, new DSSError(25, getErrorMessage()));
			}
		}).start();
	}

	/**
	 * Инициализация {@link ru.ZalteVio.JCSP.JCSP}.
	 */
	void initCsp() {
		// Конфигурация
		errorCode = CSPConfig.init(context);
		// A result of 0 counts as success; any other value stays in errorCode for getErrorMessage,
		// for example 5 selects the invalid license message.
		initialized = errorCode == 0;

		if (!initialized) {
			Logger.error("TLSGostNetworkProvider", "Initialized CSP with result " + errorCode);
		}
	}
	//endregion

	//region SSL and Certificate storage initialization
	/**
	 * Create SSL context from root certificates
	 * @param rootCertificatesList list of root certificates
	 * @return the context to use later with connections
	 */
	SSLContext createSslContext(@NonNull final String rootCertificatesList) {
		// errorCode is reset first so an earlier failure is not reported again; if the provider is
		// not initialized the method returns null with errorCode left at 0.
		this.errorCode = 0;

		if (!initialized) {
			Logger.error("TLSGostNetworkProvider", "TlsGostNetworkProvider was not initialized, cannot continue");
			return null;
		}

		Logger.info("TLSGostNetworkProvider", "Loading root certificates");
		try {
			//region Parses CA entries
			InputStream certificatesStream;
			CertificateFactory certificateFactory;
			List<Certificate> certificates;
			try {
				certificateFactory = CertificateFactory.getInstance("X.509");
				// getBytes uses the platform default charset; the text may hold several
				// certificates back to back, which the loop below reads one at a time.
				certificatesStream = new ByteArrayInputStream(rootCertificatesList.getBytes());
				certificates = new ArrayList<>();
			} catch (CertificateException e) {
				Logger.error("TLSGostNetworkProvider", "Cannot instantiate certificate factory", e);
				this.errorCode = ERROR_TLS_CANNOT_LOAD_CERTIFICATES;
				return null;
			}

			try {
				Certificate certificate;
				// Each generateCertificate call consumes one certificate, so the loop repeats
				// while bytes remain; a string with three concatenated certificates yields three
				// entries. A parse error ends the loop but keeps those already parsed, so a bad
				// last block still leaves earlier roots usable.
				while (certificatesStream.available() > 0) {
					certificate = certificateFactory.generateCertificate(certificatesStream);
					boolean wasAdded = certificates.add(certificate);
					Logger.verbose("TLSGostNetworkProvider", "Added " + certificate + ": " + wasAdded);
					Logger.verbose("TLSGostNetworkProvider", "Parsed certificate: " + ((X509Certificate) certificate).getSubjectDN());
				}
			} catch (Exception e) {
				Logger.error("TLSGostNetworkProvider", "Got exception while parsing root certificates", e);
			} finally {
				try {
					certificatesStream.close();
				} catch (IOException e) {
					Logger.info("TLSGostNetworkProvider", "Got exception when closing input stream", e);
				}
			}
			//endregion

			//region Creating key store
			KeyStore ks;
			Logger.info("TLSGostNetworkProvider", "Got "+certificates.size()+" root certificates");
			// Also reached when parsing failed on the first certificate, because the parse catch
			// only logs; an empty list ends here with code 102.
			if (certificates.size() == 0) {
				Logger.error("TLSGostNetworkProvider", "No root certificates available");
				this.errorCode = ERROR_TLS_EMPTY_LIST_OF_CERTIFICATES;
				return null;
			}

			try {
				// CertStore is requested from the provider named JCSP, so a
				// NoSuchProviderException maps to code 103 and any KeyStoreException to 104.
				ks = KeyStore.getInstance("CertStore", "JCSP");
			} catch (KeyStoreException|NoSuchProviderException e) {
				Logger.error("TLSGostNetworkProvider", "Caught exception trying to create key store", e);
				if (e instanceof NoSuchProviderException) {
					this.errorCode = ERROR_TLS_PROVIDER_NOT_FOUND;
				} else {
					this.errorCode = ERROR_TLS_KEYSTORE_MANAGEMENT;
				}
				return null;
			}
			try {
				// Loading with a null stream and password creates an empty store; KeyStore
				// requires load before setCertificateEntry, which would otherwise throw
				// KeyStoreException.
				ks.load(null, null);
			} catch (CertificateException | IOException | NoSuchAlgorithmException e) {
				this.errorCode = ERROR_TLS_KEYSTORE_MANAGEMENT;
				Logger.error("TLSGostNetworkProvider", "Caught exception trying to load key store", e);
				return null;
			}

			// Entries get aliases ca1, ca2 and so on in list order. The counter advances even when
			// an entry fails, so if the second of three is rejected the store holds ca1 and ca3.
			// Only when every entry fails does the method return with code 105.
			boolean noCertificatesAdded = true;
			int counter = 0;
			for (Certificate certificate : certificates) {
				try {
					ks.setCertificateEntry("ca"+(++counter), certificate);
					noCertificatesAdded = false;
				} catch (KeyStoreException e) {
					Logger.info("TLSGostNetworkProvider", "Failed to add a certificate to key store", e);
				}
			}

			if (noCertificatesAdded) {
				this.errorCode = ERROR_TLS_NO_CERTIFICATES_ADDED_TO_KEYSTORE;
				Logger.error("TLSGostNetworkProvider", "No certificates were added to key store");
				return null;
			}

			Logger.debug("TLSGostNetworkProvider", "Created trusted key store");
			//endregion

			//region Initializing SSL context
			try {
				// The key store is handed to the JTLS provider with the GostTLSv1.2 protocol;
				// returning here leaves errorCode at 0, which marks success.
				return TLSContext.initClientSSL("JTLS", "GostTLSv1.2", ks, null);
			} catch (IllegalArgumentException e) {
				Logger.error("TLSGostNetworkProvider", "TLSContext.initClientSSL() failed with IllegalArgumentException", e);
				this.errorCode = ERROR_TLS_SSL_CONTEXT_NOT_INITIALIZED_DUE_TO_CSP_ILLEGAL_ARGUMENT_EXCEPTION;
			} catch (Exception e) {
				Logger.error("TLSGostNetworkProvider", "TLSContext.initClientSSL() failed with exception", e);
				this.errorCode = ERROR_TLS_SSL_CONTEXT_NOT_INITIALIZED_DUE_TO_CSP_EXCEPTION;
			}
			//endregion
		} catch (Throwable e) {
			// Catches Throwable, so even an Error raised during parsing or key store setup ends as
			// a null result with code 109 instead of propagating.
			this.errorCode = ERROR_TLS_SSL_CONTEXT_NOT_INITIALIZED;
			Logger.error("TLSGostNetworkProvider", "Got unexpected exception while initializing SSL context", e);
		}

		// Reached only after the initClientSSL catches set 107 or 108, or after the outer catch
		// set 109.
		return null;
	}
	//endregion

	//region Creating TLS GOST connection with updated SSL context

	/**
	 * Create TLS GOST connection with prepared SSL context
	 * @param path URL connection endpoint
	 * @return the connection to be used directly
	 */
	HttpsURLConnection openConnection(String path) {
		// Reset so each call reports only its own outcome; returning null for an uninitialized
		// provider leaves the code at 0.
		this.errorCode = 0;
		try {
			if (!initialized) {
				Logger.error("TLSGostNetworkProvider", "TlsGostNetworkProvider was not initialized, cannot continue");
				return null;
			}

			Logger.debug("TLSGostNetworkProvider", "Building connection with " + path);

			if (path == null) {
				Logger.error("TLSGostNetworkProvider", "URL is null");
				this.errorCode = ERROR_TLS_MALFORMED_URL;
				return null;
			}

			// sslContext is set only by initSslContext, so that call must have succeeded before
			// any connection can be opened; otherwise code 109 is set.
			if (sslContext == null) {
				Logger.error("TLSGostNetworkProvider", "SSL context was not created");
				this.errorCode = ERROR_TLS_SSL_CONTEXT_NOT_INITIALIZED;
				return null;
			}

			Logger.debug("TLSGostNetworkProvider", "Creating SSL socket factory");
			SSLSocketFactory factory = sslContext.getSocketFactory();
			// The context's factory is wrapped in NoSSLv3SocketFactory, and the wrapper, not the
			// raw factory, is what the connection uses.
			factory = new NoSSLv3SocketFactory(factory);
			Logger.debug("TLSGostNetworkProvider", "Creating connection and setting socket factory");

			// Create connection and set socket factory with enabled TLS GOST cipher suites
			URL url = new URL(path);
			// The cast needs an https URL: an http path gives a plain HttpURLConnection, the cast
			// throws ClassCastException and the generic catch sets code 111. openConnection does
			// not connect, so the caller still sets up the request.
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.setSSLSocketFactory(factory);
			Logger.verbose("TLSGostNetworkProvider", "Supported cipher suits: " +
					Arrays.toString(connection.getSSLSocketFactory().getSupportedCipherSuites())
			);

			Logger.debug("TLSGostNetworkProvider", "Done. Returning HttpsURLConnection");
			return connection;
		} catch (MalformedURLException e) {
			Logger.error("TLSGostNetworkProvider", "URL " + path + " is malformed", e);
			// A malformed path gets the same code 110 as a null path, so both show one message.
			this.errorCode = ERROR_TLS_MALFORMED_URL;
			return null;
		} catch (Exception e) {
			// Code 111 has no case in getErrorMessage, so it is shown through the generic TLS
			// message with 111 filled in.
			this.errorCode = ERROR_TLS_OPEN_CONNECTION;
			Logger.error("TLSGostNetworkProvider", "Caught exception while initializing TLS GOST connection", e);
			return null;
		}
	}
	//endregion

	//region Utils and service functions
	/**
	 * Initialize SSL context instance to use with connections
	 * @param rootCertificatesList list of root certificates
	 * @return true if the context was successfully created, false otherwise
	 */
	boolean initSslContext(@NonNull final String rootCertificatesList) {
		// A failed creation overwrites any earlier context with null, so after one failed call
		// isSslReady turns false and openConnection refuses until a later call succeeds.
		sslContext = createSslContext(rootCertificatesList);
		return sslContext != null;
	}

	/**
	 * Is TlsGostNetworkProvider ready to be used for TLS GOST connections?
	 * @see #initSslContext(String)
	 * @return true if is ready, false otherwise
	 */
	boolean isSslReady() {
		// True only when the latest initSslContext call produced a context.
		return sslContext != null;
	}

	/**
	 * Get error code from the previous action
	 */
	int getErrorCode() {
		// Once initialized, holds the result of the most recent createSslContext or openConnection
		// call; before that, the CSPConfig.init result.
		return this.errorCode;
	}

	/**
	 * Get error message to display in the UI
	 */
	@NonNull
	String getErrorMessage() {
		String errorMessage;
		// The initialized flag picks the table. Before CSP init succeeds, errorCode holds a
		// CSPConfig.init result. After that, it holds the result of the last createSslContext or
		// openConnection call. A code with no case, including 0, goes to the generic message with
		// the number filled in.
		if (!initialized) {
			switch (errorCode) {
				case ERROR_CSP_INIT_NO_CONTEXT:
					errorMessage = context.getString(R.string.dsssdk_error_csp_init_no_context);
					break;
				case ERROR_CSP_INIT_CREATING_INFRASTRUCTURE:
					errorMessage = context.getString(R.string.dsssdk_error_csp_init_creating_infrastructure);
					break;
				case ERROR_CSP_INIT_COPYING_RESOURCES:
					errorMessage = context.getString(R.string.dsssdk_error_csp_init_copying_resources);
					break;
				case ERROR_CSP_INIT_CANNOT_CREATE_WORK_DIRECTORY:
					errorMessage = context.getString(R.string.dsssdk_error_csp_init_cannot_create_work_directory);
					break;
				case ERROR_CSP_INIT_INVALID_LICENSE:
					errorMessage = context.getString(R.string.dsssdk_error_csp_init_invalid_license);
					break;
				case ERROR_CSP_INIT_TRUST_STORE_FAILED:
					errorMessage = context.getString(R.string.dsssdk_error_csp_init_trust_store_failed);
					break;
				case ERROR_CSP_INIT_STORE_LIBRARY_PATH:
					errorMessage = context.getString(R.string.dsssdk_error_csp_init_store_library_path);
					break;
				case ERROR_CSP_INIT_INVALID_INTEGRITY:
					errorMessage = context.getString(R.string.dsssdk_error_csp_init_invalid_integrity);
					break;
				default:
					errorMessage = context.getString(R.string.dsssdk_error_csp_init, errorCode);
					break;
			}
		} else {
			switch (errorCode) {
				case ERROR_TLS_CANNOT_LOAD_CERTIFICATES:
					errorMessage = context.getString(R.string.dsssdk_error_tls_cannot_load_certificates);
					break;
				case ERROR_TLS_EMPTY_LIST_OF_CERTIFICATES:
					errorMessage = context.getString(R.string.dsssdk_error_tls_empty_list_of_certificates);
					break;
				case ERROR_TLS_PROVIDER_NOT_FOUND:
					errorMessage = context.getString(R.string.dsssdk_error_tls_provider_not_found);
					break;
				case ERROR_TLS_KEYSTORE_MANAGEMENT:
					errorMessage = context.getString(R.string.dsssdk_error_tls_keystore_management);
					break;
				case ERROR_TLS_NO_CERTIFICATES_ADDED_TO_KEYSTORE:
					errorMessage = context.getString(R.string.dsssdk_error_tls_no_certificates_added_to_keystore);
					break;
				case ERROR_TLS_NO_SUCH_ALGORITHM:
					errorMessage = context.getString(R.string.dsssdk_error_tls_no_such_algorithm);
					break;
				case ERROR_TLS_SSL_CONTEXT_NOT_INITIALIZED_DUE_TO_CSP_ILLEGAL_ARGUMENT_EXCEPTION:
					errorMessage = context.getString(R.string.dsssdk_error_tls_ssl_context_not_initialized_due_to_csp_illegal_argument_exception);
					break;
				case ERROR_TLS_SSL_CONTEXT_NOT_INITIALIZED_DUE_TO_CSP_EXCEPTION:
					errorMessage = context.getString(R.string.dsssdk_error_tls_ssl_context_not_initialized_due_to_csp_exception);
					break;
				case ERROR_TLS_SSL_CONTEXT_NOT_INITIALIZED:
					errorMessage = context.getString(R.string.dsssdk_error_tls_ssl_context_not_initialized);
					break;
				case ERROR_TLS_MALFORMED_URL:
					errorMessage = context.getString(R.string.dsssdk_error_tls_malformed_url);
					break;
				default:
					errorMessage = context.getString(R.string.dsssdk_error_tls, errorCode);
					break;
			}
		}

		// Never null, since each switch branch assigns the message; context must already have been
		// set by initialize for any of these lookups to work.
		return errorMessage;
	}
	//endregion
	
}
