package de.dalrefen.commons.net.http;

import de.dalrefen.commons.DeleteTask;
import de.dalrefen.commons.DeleteTempFiles;
import de.dalrefen.commons.net.http.conf.DefaultClientTransportConfiguration;
import de.dalrefen.commons.net.http.conf.TransportConfiguration;
import de.dalrefen.commons.net.http.impl.sun.SunTransportFactory;
import de.governikus.CompInfo.ComponentInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;
import java.util.Timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Eine Fabrikklasse zum Erzeugen von HttpTransport-Objekten
 * <br />
 * <br />
 * Die Klasse kapselt die reale HTTP-Library
 * <p>
 * Die konkrete Implementierung wird zur Laufzeit dynamisch per Reflection geladen. <br>
 * </p>
 */
public class AbstractTransportFactory {

	private static final Log LOG = LogFactory.getLog(AbstractTransportFactory.class);

	private static final String componentFileName = "http-core.version";

	/**
	 * ci is declared before the static block, so it is already set when the block logs the
	 * version.
	 */
	private static ComponentInfo ci = new ComponentInfo(componentFileName);

	public static final String PROPERTY_TRANSPORT_FACTORY_CLASS = "bos.commons.transportfactory.class";

	public static final String CLASSNAME_COMMONS_HTTP_TRANSPORT_FACTORY = "de.dalrefen.commons.net.http.impl.apache.CommonsHttpTransportFactory";
	
	public static final String CLASSNAME_SUN_TRANSPORT_FACTORY = "de.dalrefen.commons.net.http.impl.sun.SunTransportFactory";
	
	public static final String CLASSNAME_SUN_JAVAWS_TRANSPORT_FACTORY = "de.dalrefen.commons.net.http.impl.sun.SunJavaWSTransportFactory";
	
	/**
	 * Starts true and becomes false once any factory other than the JavaWS one has been created.
	 * From then on, requests for the JavaWS factory get the Sun factory instead.
	 */
	private static boolean createOnlyJavaWSInstance = true;

	protected static final String PROPERTY_INDICATING_JWS = "jnlpx.jvm";

	/**
	 * Shared by all callers and written under the class lock only; reload replaces them without
	 * setting them to null in between.
	 */
	private static HttpTransportFactory transportFactory = null;

	private static TransportConfiguration transportConfiguration = null;

	private static Timer delTimer = null;
  
	static {
		// Runs once at class load. Each step catches its own exceptions, so a failing hook or
		// timer never stops the class from loading.
		LOG.debug(getComponentName()+" version " + getComponentVersion());
		/*
		 * Beim Beenden der JVM werden die temporären Dateien per Shutdown-Hook gelöscht.
		 */
		try {
			// DeleteTempFiles is constructed now, so the hook uses the properties as read at class
			// load. A failure here leaves only the timer doing cleanup.
			Runtime.getRuntime().addShutdownHook(new Thread(new DeleteTempFiles()));
			LOG.debug("Added shutdown hook for deleting of temporary files");
		} catch (Exception e) {
			LOG.error("Cannot create temp file deletion shutdown hook: " + e);
		} 
		/*
		 * Zusätzlich wird das Löschen der temporären Dateien regelmäßig durch einen Timer-Thread durchgeführt.
		 */
		try {
			// Daemon timer, so it does not keep the JVM alive. The first run comes after one full
			// period, not at once: 30 * 60 * 1000 = 1,800,000 ms.
			delTimer = new Timer(true);
			long period = 30L * 60L * 1000L; // Alle 30min
			delTimer.schedule(new DeleteTask(), period, period);
			LOG.debug("Scheduled timer for deleting of temporary files");
		} catch (Exception e) {
			LOG.error("Cannot Scheduled timer for deleting of temporary files: " + e);
		}
	}

	/**
	 * Private Konstruktor, damit die Klasse nicht instanziiert werden kann.
	 */
	private AbstractTransportFactory() {}

	/**
	 * Erzeugt eine neue HttpTransportFactory, falls diese noch nicht bereitsteht
	 */
	private static synchronized void loadFactory() {
		// The configuration is created first so a newly built factory receives it. A factory that
		// already exists without a configuration is given the default one.
		if (transportConfiguration == null) {
			transportConfiguration = new DefaultClientTransportConfiguration();
			LOG.debug("Using default transport configuration: " + transportConfiguration.getClass().getName());
			if (transportFactory != null) {
				transportFactory.setTransportConfiguration(transportConfiguration);
			}
		}
		if (transportFactory == null) {
			transportFactory = newTransportFactory(transportConfiguration);
		}
	}

	/**
	 * Erzeugt zu den übergebenen Parametern einen HttpTransport
	 * 
	 * @param _requestParam Parameter der Anfrage
	 * @return konfigurierter Transport
	 */
	public static HttpTransport getHttpTransport(RequestParameter _requestParam) throws ConnectionException {
		AbstractTransportFactory.loadFactory();
		return transportFactory.getHttpTransport(_requestParam);
	}

	/**
	 * Erzeugt für das übergebene URI einen HttpTransport
	 * 
	 * @param _uri
	 *            Ziel
	 * @return Erzeugter Transport
	 * @throws ConnectionException
	 *             Falls die Verbindung nicht ordnungsgemäß hergestellt werden
	 *             konnte
	 */
	public static HttpTransport getHttpTransport(URI _uri, long _requestSize) throws ConnectionException {
		AbstractTransportFactory.loadFactory();
		// The configuration turns the URI into request parameters; the next overload calls this
		// with request size -1.
		return AbstractTransportFactory.getHttpTransport(transportConfiguration.getRequestParameter(_uri, _requestSize));
	}

	/**
	 * Erzeugt für das übergebene URI einen HttpTransport
	 * 
	 * @param _uri
	 *            Ziel
	 * @return Erzeugter Transport
	 * @throws ConnectionException
	 *             Falls die Verbindung nicht ordnungsgemäß hergestellt werden
	 *             konnte
	 */
	public static HttpTransport getHttpTransport(URI _uri) throws ConnectionException {
		return AbstractTransportFactory.getHttpTransport(_uri, -1);
	}

	/**
	 * Informiert die tieferliegende Transportfactory über einen bei der
	 * Kommunikation aufgetretenen Fehler.
	 * 
	 * @param destination
	 *            Ziel, für das ein Fehler auftrat
	 */
	public static void errorOccurred(URI destination) {
		// Deliberately no loadFactory: an error reported before any factory exists is dropped
		// instead of creating one.
		if(transportFactory != null)
			AbstractTransportFactory.transportFactory.errorOccurred(destination);
	}

	/**
	 * Ruft eine vom Layer 7 benötigte Ressource ab
	 * 
	 * @param _requestParameter
	 *            Parameter der Anfrage
	 * @return Stream zum Lesen des Inhalts des Objekts
	 * @throws IOException
	 *             Falls ein I/O-Fehler auftritt
	 * @throws ServerErrorException
	 *             Falls der Server keinen Erfolg meldet
	 * @throws ConnectionException
	 *             Falls die Verbindung nicht ordnungsgemäß hergestellt werden
	 *             konnte
	 */
	public static InputStream getResource(RequestParameter _requestParameter) throws IOException,
			ConnectionException, ServerErrorException {
		AbstractTransportFactory.loadFactory();
		return AbstractTransportFactory.transportFactory.getResource(_requestParameter);
	}

	/**
	 * Ruft eine vom Layer 7 benötigte Ressource ab
	 * 
	 * @param _uri
	 *            Ziel
	 * @return Stream zum Lesen des Inhalts des Objekts
	 * @throws IOException
	 *             Falls ein I/O-Fehler auftritt
	 * @throws ServerErrorException
	 *             Falls der Server keinen Erfolg meldet
	 * @throws ConnectionException
	 *             Falls die Verbindung nicht ordnungsgemäß hergestellt werden
	 *             konnte
	 */
	public static InputStream getResource(URI _uri) throws IOException, ConnectionException, ServerErrorException {
		AbstractTransportFactory.loadFactory();
		return AbstractTransportFactory.getResource(transportConfiguration.getRequestParameter(_uri, -1));
	}

	/**
	 * Prüft die Verbindung
	 */
	public static ConnectionCheckResult checkConnection(RequestParameter _requestParameter) {
		AbstractTransportFactory.loadFactory();
		return AbstractTransportFactory.transportFactory.checkConnection(_requestParameter);
	}

	/**
	 * Prüft die Verbindung des URI
	 * 
	 * @param uri
	 *            Die zu prüfende URI
	 * @return Das Ergebnis der Prüfung
	 */
	public static ConnectionCheckResult checkConnection(URI uri) {
		AbstractTransportFactory.loadFactory();
		return checkConnection(transportConfiguration.getRequestParameter(uri, -1));
	}

	/**
	 * Prüft die Verbindung per HEAD-Anfrage
	 */
	public static ConnectionCheckResult checkConnectionByHead(RequestParameter _requestParameter) {
		AbstractTransportFactory.loadFactory();
		return AbstractTransportFactory.transportFactory.checkConnectionByHead(_requestParameter);
	}

	/**
	 * Prüft die Verbindung des URI per HEAD-Anfrage
	 * 
	 * @param uri
	 *            Die zu prüfende URI
	 * @return Das Ergebnis der Prüfung
	 */
	public static ConnectionCheckResult checkConnectionByHead(URI uri) {
		AbstractTransportFactory.loadFactory();
		return checkConnectionByHead(transportConfiguration.getRequestParameter(uri, -1));
	}

	/**
	 * Leert alle internen Variablen und stellt ein neue Transportfactory bereit
	 */
	public static synchronized void reload() {
		// Both fields are replaced, so a configuration from setTransportConfiguration is replaced
		// by a new default one as well.
		transportConfiguration = new DefaultClientTransportConfiguration();
		transportFactory = newTransportFactory(transportConfiguration);
	}

	/**
	 * Liefert die aktuelle Konfiguration zurück
	 * 
	 * @return Aktuelle Konfiguration
	 */
	public static TransportConfiguration getTransportConfiguration() {
		AbstractTransportFactory.loadFactory();
		return AbstractTransportFactory.transportConfiguration;
	}

	/**
	 * Setzt eine neue Konfiguration 
	 * @param _transportConfiguration Zu verwendende Konfiguration
	 */
	public static synchronized void setTransportConfiguration(TransportConfiguration _transportConfiguration) {
		LOG.trace("Set transport configuration: " + _transportConfiguration);
		// A null passed here is stored. Without a factory, loadFactory then replaces it at once
		// with the default configuration.
		AbstractTransportFactory.transportConfiguration = _transportConfiguration;
		if (AbstractTransportFactory.transportFactory != null) {
			AbstractTransportFactory.transportFactory
					.setTransportConfiguration(AbstractTransportFactory.transportConfiguration);
			} else {
			loadFactory();
		}
	}

	public static HttpTransport postMultipart(RequestParameter requestParameter, Map<String, Object> parameters)
			throws IOException {
		AbstractTransportFactory.loadFactory();
		return AbstractTransportFactory.transportFactory.postMultipart(requestParameter, parameters);
	}

	/**
	 * Liefert die interne transportFactory zurück
	 * 
	 * @return Interne transportFactory
	 */
	public static HttpTransportFactory getTransportFactory() {
		AbstractTransportFactory.loadFactory();
		return AbstractTransportFactory.transportFactory;
	}

	/**
	 * Returns the version of the component
	 * 
	 * @return The version
	 */
	public static String getComponentVersion() {
		// Fallback text when ComponentInfo reports no version.
		String ver = ci.getComponentVersion();
		if (ver != null) {
			return ver;
		}
		return "Untagged Version";
	}

	/**
	 * Returns the revision of the component
	 * 
	 * @return The revision
	 */
	public static String getRevision() {
		String rev = ci.getComponentRevision();
		if (rev != null) {
			return rev;
		}
		return "No revision available";
	}

	/**
	 * Returns the name of the component
	 * 
	 * @return The name of the component
	 */
	public static String getComponentName() {
		return ci.getComponentName();
	}
	
	/**
	 * Erlaubt das Überschreiben der internen Transportfactory.
	 * 
	 * @param _transportFactory
	 *            Zu verwendende Factory, nicht null
	 */
	public static synchronized void setTransportFactory(HttpTransportFactory _transportFactory) {
		// _transportFactory must not be null. A configuration carried by the new factory wins;
		// otherwise the current configuration is pushed into it.
		LOG.debug("Setting transport factory to " + _transportFactory.getClass().getSimpleName());
		AbstractTransportFactory.transportFactory = _transportFactory;
		if (AbstractTransportFactory.transportFactory.getTransportConfiguration() != null) {
			AbstractTransportFactory.transportConfiguration = AbstractTransportFactory.transportFactory
							.getTransportConfiguration();
		} else if (AbstractTransportFactory.transportConfiguration != null) {
			AbstractTransportFactory.transportFactory.setTransportConfiguration(AbstractTransportFactory.transportConfiguration);
		}
	}	
	
		
	/**
	 * Erstellt und konfiguriert eine {@link HttpTransportFactory}.
	 * Die konkrete Implementierung wird durch die System-Property {@link #PROPERTY_TRANSPORT_FACTORY_CLASS}
	 * gesteuert.
	 * 
	 * @param transportConfig Konfiguration der {@link HttpTransportFactory} (Client)
	 * @return Erzeugte {@link HttpTransportFactory}. Ist keine Property gesetzt, wird CommonsHttpTransportFactory
	 * verwendet. Kann die Klasse nicht geladen werden, wird auf CommonsHttpTransportFactory bzw. SunTransportFactory
	 * ausgewichen.
	 */
	
	public static HttpTransportFactory newTransportFactory(TransportConfiguration transportConfig){
		// Read on every call. When the property is unset, CommonsHttpTransportFactory is used.
		final String factoryClassName = System.getProperty(PROPERTY_TRANSPORT_FACTORY_CLASS); 
		return newTransportFactory(transportConfig, factoryClassName);
	}
	
	public static HttpTransportFactory newTransportFactory(TransportConfiguration transportConfig, final String factoryClassName){
		HttpTransportFactory httpTransportFactory = null;
		LOG.debug("Setting transport factory");
		String className = factoryClassName;
		if (className == null) {
			className = CLASSNAME_COMMONS_HTTP_TRANSPORT_FACTORY;
		}
		
		try {
			// Compared ignoring case. Once a non-JavaWS factory exists, a JavaWS request is
			// downgraded to the Sun factory.
			if( className.equalsIgnoreCase(CLASSNAME_SUN_JAVAWS_TRANSPORT_FACTORY) && !createOnlyJavaWSInstance ){
				className = CLASSNAME_SUN_TRANSPORT_FACTORY;
				LOG.error("Cannot load JavaWS transport factory. Using SUN: " + className);
			}
			// Unchecked cast. A class that does not implement HttpTransportFactory fails with
			// ClassCastException on assignment, which the catch below handles like a load failure.
			Class<HttpTransportFactory> clazz = (Class<HttpTransportFactory>) Class.forName(className);
			httpTransportFactory = clazz.newInstance();
			LOG.debug("Using transport factory from property: " + httpTransportFactory.getClass().getName());
			
			if( !className.equalsIgnoreCase(CLASSNAME_SUN_JAVAWS_TRANSPORT_FACTORY) ) createOnlyJavaWSInstance = false;
			
		} catch (Exception e) {
			// Fallback order is the requested class, then CommonsHttpTransportFactory, then
			// SunTransportFactory created directly, so the result is never null.
			try {
				Class<HttpTransportFactory> clazz = (Class<HttpTransportFactory>) Class.forName(AbstractTransportFactory.CLASSNAME_COMMONS_HTTP_TRANSPORT_FACTORY);
				httpTransportFactory = clazz.newInstance();
				LOG.warn("Cannot load transport factory. Using default: " + httpTransportFactory.getClass().getName());
				LOG.debug(e.getMessage());
			} catch (Exception ex) {
				httpTransportFactory = new SunTransportFactory();
				LOG.warn("Cannot load default transport factory. Using SUN-Transport: " + httpTransportFactory.getClass().getName());
				LOG.debug(e.getMessage());
			}
		}		
		// Runs on every path, so even a fallback factory gets the given configuration.
		httpTransportFactory.setTransportConfiguration(transportConfig);
		return httpTransportFactory;
	}
}
