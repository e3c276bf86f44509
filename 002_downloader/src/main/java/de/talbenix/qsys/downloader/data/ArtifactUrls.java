/*
 * Finds where an artifact's file and its SHA-1 checksum file lie in remote repositories and keeps
 * the resulting URLs for the later download. resolveSourceRepo walks the context's repositories
 * twice: first it looks for a checksum file, either directly or through SNAPSHOT metadata, and
 * then for the bare file. resolveKnownSourceRepo checks a single given repository without any
 * checksum lookup. findHashFileForArtifact leaves the matched base path in sourceBasePath, and
 * determineSourceUrlAndType turns that into sourceUrl, so the two must run in that order on the
 * same object. Both resolve methods throw RuntimeException when nothing is found.
 */
package de.talbenix.qsys.downloader.data;

import de.talbenix.qsys.downloader.download.AbstractFileDownloader;
import de.talbenix.qsys.downloader.download.DownloaderContext;
import de.talbenix.qsys.downloader.download.DownloaderUtils;
import de.talbenix.qsys.downloader.logging.LogHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Comparator;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class ArtifactUrls {

	private static final LogHelper log = new LogHelper(ArtifactUrls.class);

	public static final String CHECKSUM_FILE_EXTENSION = ".sha1";
	
	private static final String VERSION_SNAPSHOT_SUFFIX = "SNAPSHOT";
	
	/**
	 * Supplies the repository set that resolveSourceRepo searches.
	 */
	private final DownloaderContext ctx;
	
	private final ArtifactData artifact;

	/**
	 * Base URL without extension where the checksum file was found; findHashFileForArtifact writes
	 * it and resolveSourceRepo reads it right afterwards.
	 */
	private String sourceBasePath;
	/**
	 * Stays null when the artifact was found without a checksum file.
	 */
	private URL sha1Url;
	/**
	 * Null until one of the resolve methods finds the artifact; after that it is the base URL with
	 * no extension added.
	 */
	private URL sourceUrl;

	/**
	 * Erzeugt ein neues {@link ArtifactUrls}-Objekt fuer den gegebenen
	 * {@link ArtifactData}.
	 *
	 */
	public ArtifactUrls(final DownloaderContext ctx, final ArtifactData artifact) {
		this.ctx = ctx;
		this.artifact = artifact;
	}

	public ArtifactData getArtifactData() {
		return artifact;
	}

	public URL getSourceUrl() {
		return sourceUrl;
	}

	public URL getSha1Url() {
		return sha1Url;
	}

	
	/**
	 * Erzeugt die sourceUrl im angegebenen Repository.
	 */
	public void resolveKnownSourceRepo(final AbstractFileDownloader downloader, final String repoUrlString) {
		// Looks only at the plain artifact path in the given repository and does no checksum
		// lookup, so sha1Url keeps whatever value it had.
		final String baseUrlString = generateBaseArtifactUrlInRepo(repoUrlString, artifact);
		if (determineSourceUrlAndType(baseUrlString)) {
			log.info("Artefakt '%s' mit Typ 'JAR' gefunden als '%s'", artifact, sourceUrl.toExternalForm());
			return;
		}
		throw new RuntimeException(String.format("Bundle/Artefakt '%s' konnte nicht in Repository %s laut content.txt gefunden werden", artifact, repoUrlString));
	}


	/**
	 * Every repository is tried for a .sha1 file before any is tried for the bare file, so an
	 * artifact with a checksum in the last repository wins over one without a checksum in the
	 * first.
	 */
	public void resolveSourceRepo(final AbstractFileDownloader downloader) {
		final Set<String> repositoryUrlSet = ctx.getRepoUrls();

		for (String repoUrlString : repositoryUrlSet) {
			// On success this call also sets sourceBasePath, which the next step reads.
			final URL url = findHashFileForArtifact(downloader, repoUrlString);
			if (url == null)
				continue;

			if (!determineSourceUrlAndType(sourceBasePath)) {
				// Keeps sha1Url null so that a checksum whose artifact file is absent is never
				// reported.
				sha1Url = null;
				log.error("Obwohl im Repo '%s' eine Checksummen-Datei fuer das Artefakt '%s' gefunden wurde, konnte das Artefakt selbst nicht ermittelt werden.", repoUrlString, artifact);
				continue;
			}

			// Set only once both the checksum and the file exist in the same repository.
			sha1Url = url;
			log.info("Artefakt '%s' mit Typ 'JAR' gefunden als '%s'", artifact, sourceUrl.toExternalForm());
			return;
		}

		// Zweiter Versuch: Versuche Datei ohne SHA1
		for (String repoUrlString : repositoryUrlSet) {
			// This pass never sets sha1Url, so callers get null and have no checksum for this
			// artifact.
			final String baseUrlString = generateBaseArtifactUrlInRepo(repoUrlString, artifact);
			if (determineSourceUrlAndType(baseUrlString)) {
				log.info("Artefakt '%s' mit Typ 'JAR' gefunden als '%s'", artifact, sourceUrl.toExternalForm());
				log.warn("Zum Artefakt '%s' aus dem Repo '%s' wurde keine Prüfsumme-Datei gefunden !", artifact, repoUrlString);
				return;
			}
		}
		// Reached when neither pass found the file in any repository, which includes an empty
		// repository set.
		throw new RuntimeException(String.format("Bundle/Artefakt '%s' konnte in keinem Repository gefunden werden", artifact));
	}

	/**
	 * Returns the checksum URL for the artifact in one repository, or null. It tries the plain
	 * path first and then, for versions ending in SNAPSHOT, the timestamped path named in the
	 * repository's Maven metadata. sourceBasePath is written only on success.
	 */
	private URL findHashFileForArtifact(final AbstractFileDownloader downloader, final String repoUrlString) {
		final String baseUrlString = generateBaseArtifactUrlInRepo(repoUrlString, artifact);

		// urlify appends the extension, so a base path B is checked as B.sha1.
		URL url = urlify(baseUrlString, CHECKSUM_FILE_EXTENSION);
		if (DownloaderUtils.fileExistsAtUrl(url)) {
			this.sourceBasePath = baseUrlString;
			return url;
		}

		final String artifactVersion = artifact.getVersion();
		// Wenn kein direkter Versuch erfolgreich war, dann schaue, ob es sich
		// um eines der "SNAPSHOT"-Artefakte handelt.
		if ((artifactVersion == null) || !artifactVersion.endsWith(VERSION_SNAPSHOT_SUFFIX))
			return null;

		// Null when the metadata file is missing or its URL is malformed; the search then ends for
		// this repository.
		final URL metadataUrl = findArtifactMetadata(repoUrlString, artifact);
		if (metadataUrl == null)
			return null;
		byte[] metadata;
		try {
			// A failed download is logged and treated as not found, so the caller moves on to the
			// next repository.
			metadata = downloader.downloadByteArray(metadataUrl);
		} catch (IOException e) {
			log.error("%s beim Versuch, die Maven-Metadaten von %s zu lesen: %s", e.getClass().getName(), metadataUrl.toExternalForm(), e.getMessage());
			return null;
		}

		final SnapshotInfo snapshotInfo = parseMetadataXMLForSnapshotInfo(metadata);
		if (snapshotInfo == null) {
			log.debug("Keine Snapshot-Informationen für '%s' im Repo '%s' gefunden.", artifact, repoUrlString);
			return null;
		}

		// The path is built from the metadata's timestamp and build number instead of the plain
		// SNAPSHOT version.
		final String timestampedBaseUrlString = generateTimestampedBaseArtifactUrlInRepo(repoUrlString, artifact, snapshotInfo);
		url = urlify(timestampedBaseUrlString, CHECKSUM_FILE_EXTENSION);
		if (DownloaderUtils.fileExistsAtUrl(url)) {
			sourceBasePath = timestampedBaseUrlString;
			return url;
		}
		return null;
	}

	/**
	 * Checks that a file exists at the base URL itself. sourceUrl is overwritten only on success,
	 * so a failed check leaves the previous value in place.
	 */
	private boolean determineSourceUrlAndType(final String baseUrlString) {
		boolean found = false;
		final URL url = urlify(baseUrlString);
		if (DownloaderUtils.fileExistsAtUrl(url)) {
			sourceUrl = url;
			found = true;
		}

		return found;
	}

	private static String generateBaseArtifactUrlInRepo(final String repository, final ArtifactData artifactData) {
		return ArtifactDataUtils.getFullArtifactPath(artifactData, repository);
	}

	private static String generateTimestampedBaseArtifactUrlInRepo(final String repository, final ArtifactData artifactData, final SnapshotInfo snapshotInfo) {
		final String timestampPath = ArtifactDataUtils.getTimestampPath(artifactData, snapshotInfo.timestamp, snapshotInfo.buildNumber);
		return ArtifactDataUtils.buildUrlInRepo(repository, timestampPath); 
	}	

	private static URL urlify(final String urlString) {
		return urlify(urlString, null);
	}

	/**
	 * Adds the extension with exactly one leading dot: "sha1" and ".sha1" both give base +
	 * ".sha1", and null or empty adds nothing. A malformed result is rethrown as an unchecked
	 * RuntimeException.
	 */
	private static URL urlify(final String urlString, final String extension) {
		final String extendedUrlString = urlString + ((extension == null || extension.isEmpty()) ? "" : ((extension.startsWith(".")) ? extension : "." + extension)); 
		try {
			return new URL(extendedUrlString);
		} catch (final MalformedURLException e) {
			throw new RuntimeException(String.format("Unerwartetes Problem '%s' beim Erzeugen einer URL aus dem String '%s'", e.getMessage(), extendedUrlString), e);
		}
	}
	
	/**
	 * Returns the metadata URL only when the file exists there. Unlike urlify, a malformed URL is
	 * logged and returns null instead of throwing.
	 */
	private static URL findArtifactMetadata(final String repository, final ArtifactData artifactData) {
		final String metadataPath = ArtifactDataUtils.getVersionMetadataPath(artifactData);
		final String metadataUrlString = ArtifactDataUtils.buildUrlInRepo(repository, metadataPath);
		URL metadataLocationUrl;
		try {
			metadataLocationUrl = new URL(metadataUrlString);
			if (!DownloaderUtils.fileExistsAtUrl(metadataLocationUrl))
				return null;
			return metadataLocationUrl;
		} catch (final MalformedURLException e) {
			log.error("BUG: Unerwartete %s beim Versuch, eine URL aus dem String '%s' zu erzeugen: %s", e.getClass().getName(), metadataUrlString, e.getMessage());
			return null;
		}		
	}

	/**
	 * Reads the snapshot timestamp and build number from Maven metadata XML. It returns null when
	 * either element is missing or parsing fails, logging the cause. Only the first match of each
	 * path is used.
	 */
	private static SnapshotInfo parseMetadataXMLForSnapshotInfo(final byte[] metadata) {
		SnapshotInfo snapshotInfo = null;
		try {
            final XPath xPath =  XPathFactory.newInstance().newXPath();
            final DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // Keine DOCTYPE-Deklarationen zulassen (Schutz vor externen Entitaeten)
            docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            final DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		    final Document xmlDocument = docBuilder.parse(new ByteArrayInputStream(metadata));

		    final Node timestampNode = (Node) xPath.compile("/metadata/versioning/snapshot/timestamp").evaluate(xmlDocument, XPathConstants.NODE);
		    final Node buildNumberNode = (Node) xPath.compile("/metadata/versioning/snapshot/buildNumber").evaluate(xmlDocument, XPathConstants.NODE);
		    // Both values are needed to build the timestamped path, so having only one counts as
		    // no snapshot info.
		    if (timestampNode == null || buildNumberNode == null)
		        return null;

		    final String timestamp = timestampNode.getTextContent();
		    final String buildNumber = buildNumberNode.getTextContent();
		    log.debug("SNAPSHOT-Informationen aus maven-metadata.xml: Timestamp = '%s'; BuildNumber = '%s'", timestamp, buildNumber);
		    snapshotInfo = new SnapshotInfo(timestamp, buildNumber);
		} catch (final ParserConfigurationException | IOException | SAXException | XPathExpressionException | NumberFormatException e) {
		    log.error("%s while parsing Maven-Metadata: %s", e.getClass().getName(), e.getMessage());
		} 
		return snapshotInfo;
	}

	/**
	 * Holds the two text values exactly as read from the metadata, with no conversion to numbers.
	 */
	static class SnapshotInfo {
		public final String timestamp;
		public final String buildNumber;
		
		SnapshotInfo(final String timestamp, final String buildNumber) {
			this.timestamp = timestamp;
			this.buildNumber = buildNumber;
		}
	}
	
	/**
	 * Orders numeric timestamp strings in descending order: compare("5", "9") gives 9 - 5 = 4, so
	 * "9" sorts first. A non-numeric string makes Long.parseLong throw NumberFormatException.
	 */
	static class TimestampComparator implements Comparator<String> {

		@Override
		public int compare(final String o1, final String o2) {
			final long l1 = Long.parseLong(o1);
			final long l2 = Long.parseLong(o2);

			// Differenz auf den int-Wertebereich begrenzen
			final long dif = l2-l1;
			// A difference of 3,000,000,000 exceeds Integer.MAX_VALUE and returns
			// Integer.MAX_VALUE, keeping the sign that a plain int cast could flip.
			return (dif < Integer.MIN_VALUE) ? Integer.MIN_VALUE : (dif > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) dif;
		}
		
	}
	

}
