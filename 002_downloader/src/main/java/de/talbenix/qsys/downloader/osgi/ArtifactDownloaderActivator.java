/*
 * Bundle activator that, on start, registers the shared mvn stream handler as a
 * URLStreamHandlerService under the url.handler.protocol property and, on stop, unregisters it.
 * The stored registration links the two calls, so stop has to follow the start that created it.
 */
package de.talbenix.qsys.downloader.osgi;

import de.talbenix.qsys.downloader.logging.LogHelper;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.url.URLStreamHandlerService;

/**
 * Klasse, um ProtocolHandler-Instanz in OSGI-Umgebung zu registrieren.
 *
 */
public class ArtifactDownloaderActivator implements BundleActivator {

	private BundleContext bundleContext;

	private ServiceRegistration<URLStreamHandlerService> protocolHandlerRegistration;

	/**
	 * Aktivierten dieser Komponente.
	 * 
	 * @param bundleContext
	 *            OSGI-Bundle dieser Komponente
	 */
	@Override
	public void start(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
		registerProtocolHandler();
	}

	/**
	 * Deaktivierten dieser Komponente
	 * 
	 * @param bundleContext
	 *            OSGI-Bundle dieser Komponente
	 */
	@Override
	public void stop(BundleContext bundleContext) {
		// The null check lets stop run even if start never registered anything.
		if (protocolHandlerRegistration != null) {
			protocolHandlerRegistration.unregister();
			protocolHandlerRegistration = null;
		}
		this.bundleContext = null;
	}

	/**
	 * Registriert den ProtocolHandler fuer das Protokoll mvn.
	 */
	private void registerProtocolHandler() {
		Dictionary<String, Object> props = new Hashtable<>();
		// The framework matches this property to route URLs with the mvn protocol to the
		// registered handler.
		props.put("url.handler.protocol", AkdbURLStreamHandlerService.PROTOCOL);

		// Registers the single shared handler instance, so every mvn URL goes through the same
		// object.
		this.protocolHandlerRegistration = bundleContext.registerService(URLStreamHandlerService.class,
				AkdbURLStreamHandlerService.getInstance(), props);
		LogHelper.info(ArtifactDownloaderActivator.class, "ProtocolHandler '%s' fuer Protokoll '%s' registriert",
				URLStreamHandlerService.class.getCanonicalName(), AkdbURLStreamHandlerService.PROTOCOL);
	}

}
