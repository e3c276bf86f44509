/*
 * Holds the repository settings for a download run and, built once in the constructor, an index of
 * the artifacts listed in each repository's content.txt. Repositories whose content.txt is read
 * and non-empty go into artifactMapping and are dropped from repoUrls, so repoUrls keeps only
 * those that must be searched path by path. A content file is either plain text starting with a
 * fixed header line, or it is passed to the decryption helper together with the repository's last
 * path segment before parsing.
 */
package de.talbenix.qsys.downloader.download;

import de.talbenix.qsys.api.utils.crypt.QsysContentFileCryptHelper;
import de.talbenix.qsys.downloader.data.ArtifactData;
import de.talbenix.qsys.downloader.logging.LogHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class DownloaderContext {

	private static final String CONTENT_FILE = "content.txt";
	private static final LogHelper log = new LogHelper(DownloaderContext.class);

	private final Set<String> repoUrls;
	private final String installationDirectory;

	/**
	 * Null when not given or when it names the same path as installationDirectory.
	 */
	private final String localInstallationDirectory;

	// Map von ArtifactData zu Sha1-Wert und Repo-URL
	private final TreeMap<ArtifactData, DownloadData> artifactMapping = new TreeMap<ArtifactData, DownloadData>();

	private final FileUtilsDownloader fileDownloader = new FileUtilsDownloader();

	public DownloaderContext(final String repoUrlsString, final String installationDirectory, final String localInstallationDirectory) {
		final Set<String> urls = parseRepositoryUrls(repoUrlsString);
		this.installationDirectory = installationDirectory;
		
		// File.equals compares path names, not resolved files, so a relative form and an absolute
		// form of the same directory count as different.
		if ((localInstallationDirectory == null) || new File(localInstallationDirectory).equals(new File(installationDirectory)))
			this.localInstallationDirectory = null;
		else
			this.localInstallationDirectory = localInstallationDirectory;

		// Removing through the iterator lets repositories with a content list leave the set while
		// it is walked. A missing or undecryptable content.txt keeps the repository in the set.
		final Iterator<String> it = urls.iterator();
		while (it.hasNext()) {
			final String repo = it.next();
			try {
				if (fillContentList(repo)) {
					it.remove();
				}
			} catch (final IOException ignored) {
				log.debug("content.txt für Repository '%s' nicht gefunden.", repo);
			}
		}

		// Made unmodifiable after construction so callers cannot change which repositories are
		// searched.
		repoUrls = Collections.unmodifiableSet(urls);
	}

	public Set<String> getRepoUrls() {
		return repoUrls;
	}
	
	public Map<ArtifactData, DownloadData> getArtifactMapping() {
		// A read-only view of the live map.
		return Collections.unmodifiableMap(artifactMapping);
	}

	public String getInstallationDirectory() {
		return installationDirectory;
	}

	public String getLocalInstallationDirectory() {
		return localInstallationDirectory;
	}

	public DownloadData getDownloadData(final ArtifactData data) {
		return artifactMapping.get(data);
	}

	/**
	 * Splits on commas and cuts each entry at its first '@': "a@x,b,a" gives [a, b] and logs a
	 * warning for the second a. An entry that starts with '@' is kept whole, because the cut needs
	 * an index above 0. The input must not be null.
	 */
	private static Set<String> parseRepositoryUrls(final String repositoryUrls) {
		final Set<String> ret = new LinkedHashSet<String>();

		final String[] repoUrls = repositoryUrls.split(",");

		for (final String repoUrl : repoUrls) {
			int firstAtIndex = repoUrl.indexOf('@');
			String repoUrlTruncated = (firstAtIndex > 0) ? repoUrl.substring(0, firstAtIndex) : repoUrl;
			if (!ret.add(repoUrlTruncated)) {
				log.warn("URL für Repository '%s' wurde mehrfach gefunden.", repoUrlTruncated);
			}
		}
		
		return ret;
	}

	/**
	 * Speichert die Daten aus der content.txt im Objekt
	 * 
	 * @param repoUrl die URL des jeweiligen Repos
	 * 
	 * @return true - Wenn eine passende content.txt gefunden wurde
	 * 
	 * @throws IOException - Wenn keine passende content.txt gefunden wurde
	 */
	private boolean fillContentList(final String repoUrl) throws IOException {
		// An empty body returns false, which leaves the repository in repoUrls.
		byte[] content = fileDownloader.downloadByteArray(new URL(repoUrl + "/" + CONTENT_FILE));
		if (content.length > 0) {
			// Prüfe, ob content.txt - Verschlüsselt ist
			if (content.length < 11 || content[0] != '#'
					|| content[1] != 'F'
					|| content[2] != 'i'
					|| content[3] != 'l'
					|| content[4] != 'e'
					|| content[5] != ','
					|| content[6] != 'S'
					|| content[7] != 'H'
					|| content[8] != 'A'
					|| content[9] != '-'
					|| content[10] != '1') {

				// The key name is the text after the last slash, so a URL ending in /repos/core
				// gives core.
				int lstSlash = repoUrl.lastIndexOf("/");
				String repoName = repoUrl.substring(lstSlash+1);
				// Verschlüsselt

				try {
					content = QsysContentFileCryptHelper.decryptData(repoName, content);
				} catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException
						 | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException e) {
					log.error("Decryption fail: "+ e.getMessage());
					// Rethrown as IOException so the constructor treats the repository like one
					// without a content.txt.
					throw new IOException("Decryption fail", e);
				}
			}

			// content.txt gefunden
			final BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(content)));
			String zeile;

			// Each line is split at its first comma into a path and the checksum text. Lines
			// without a comma, or starting with '#' such as the header, are skipped. The comma
			// check runs first, so an empty line never reaches charAt.
			while ((zeile = br.readLine()) != null) {
				final int index = zeile.indexOf(',');
				if ((index >= 0) && (zeile.charAt(0) != '#')) {
					final String pfad = zeile.substring(0, index).replace('\\', '/');
					// The checksum is kept as the UTF-8 bytes of the text after the comma, not
					// decoded from hex.
					final byte[] remoteSha1Content = zeile.substring(index + 1).getBytes(StandardCharsets.UTF_8);

					// Artefakt wird in Map eingefügt
					artifactMapping.put(new ArtifactData(pfad), new DownloadData(remoteSha1Content, repoUrl));
				}
			}
			// Returns true even when no line was usable. An artifact listed by several
			// repositories keeps the entry from the last one read.
			return true;
		}
		return false;
	}

	/**
	 * Sucht aus allen Artifakten das mit höchster Version
	 * 
	 * @param artifactPathData - Das ArtifactData Objekt ohne Version
	 * @return   Das ArtifactData Objekt mit höchster Version
	 */
	public ArtifactData getMaxVersionByArtifactPathData(final ArtifactData artifactPathData) {
		// Returns the matching key that ranks highest under ArtifactData's natural ordering, or
		// null when no key matches once the version is ignored.
		final Optional<ArtifactData> artifactWithMaxVersion = artifactMapping.keySet().stream()
				.filter(artifactPathData::equalsIgnoreVersion)
				.max(Comparator.naturalOrder());
		return artifactWithMaxVersion.orElse(null);
	}
}
