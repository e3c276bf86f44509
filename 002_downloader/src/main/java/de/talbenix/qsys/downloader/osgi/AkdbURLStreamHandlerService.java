/*
 * Serves URLs with the mvn protocol for an OSGi framework. openConnection downloads the artifact
 * first through the ArtifactDownloader service looked up from this bundle's context, then wraps
 * the downloaded local file together with the original URL in an ArtifactURLConnection. A single
 * shared instance is handed out by getInstance.
 */
package de.talbenix.qsys.downloader.osgi;

import de.talbenix.qsys.downloader.api.ArtifactDownloader;
import de.talbenix.qsys.downloader.maven.ArtifactURLConnection;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.url.AbstractURLStreamHandlerService;

/**
 * Stream-Handler für URLs mit dem Protokoll <code>mvn</code>.
 *
 */
@Deprecated
public class AkdbURLStreamHandlerService extends AbstractURLStreamHandlerService {
	
	/**
	 * Einzige Instanz dieses Services.
	 */
	private static AkdbURLStreamHandlerService instance;

	/**
	 * Protokoll um Artefakte aus dem Repository zu laden.
	 */
	final static String PROTOCOL = "mvn";

	/**
	 * Nur ein unsichtbarer Konstuktor, um über eine getInstance-Methode eine
	 * Instanz zu besorgen.
	 */
	private AkdbURLStreamHandlerService() {
	}

	/**
	 * Liefert die einzige Instanz dieses Services.
	 *
	 * @return Von einem Framework genutzte Instanz, die alle Verbindungen
	 *         verwaltet.
	 */
	public static AkdbURLStreamHandlerService getInstance() {
		// Created on the first call and reused afterwards; there is no synchronization around the
		// check.
		if (instance == null) {
			instance = new AkdbURLStreamHandlerService();
		}
		return instance;
	}

	
	/**
	 * Download bereitstellen durch Herunterladen des Artifacts.
	 * 
	 * @param artifactUrl
	 *            Artifact URL, mit der verbunden werden soll.
	 * @return Datei im Filesystem als Ressource fuer das Artifact.
	 * @throws IOException
	 *             Fehler auf IO-Ebene.
	 */
	private File download(URL artifactUrl) throws IOException {
		// Servicereference besorgen
		Bundle self = FrameworkUtil.getBundle(getClass());
		// The bundle context of the bundle that loaded this class is used for the service lookup.
		BundleContext bundleContext = self.getBundleContext();
		ServiceReference<ArtifactDownloader> downloaderReference = bundleContext
				.getServiceReference(ArtifactDownloader.class);
		// The service is fetched for each download and released after the download completes.
		ArtifactDownloader downloader = bundleContext.getService(downloaderReference);
		
		// Blocks until the artifact is available as a local file; the service is released also
		// when the download fails.
		try {
			// Ergebnis liefern
			return downloader.downloadArtifact(artifactUrl);
		} finally {
			// Servicereference freigeben
			bundleContext.ungetService(downloaderReference);
		}
	}

	/**
	 * 
	 * Erzeugt eine URL Connection auf das heruntergeladene Artifact.
	 * 
	 * @param url
	 *            Artifact URL, mit der verbunden werden soll.
	 * @return Verbindung zur Ressource der übergebenen URL.
	 * @throws IOException
	 *             Fehler auf IO-Ebene.
	 */
	public URLConnection openConnection(URL url) throws IOException {
		File file = download(url);

		// The connection pairs the requested URL with the downloaded file.
		return new ArtifactURLConnection(url, file);
	}
}
