package de.talbenix.qsys.downloader.download;

import de.talbenix.qsys.downloader.data.ArtifactData;
import de.talbenix.qsys.downloader.logging.LogHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloaderUtils {

	private static LogHelper log = new LogHelper(DownloaderUtils.class);

	private DownloaderUtils() {
	}

	private static final String SYNTAX = "mvn:[repository_url!]groupId/artifactId/[version]/[type]";
	private static final Pattern URL_PATTERN = Pattern.compile("^.+[:!](?<groupId>[^/]+)/(?<artifactId>[^/]+)/(?<version>[^/]+)(?:/(?<type>[^/]+))?(?:/(?<classifier>[^!]+))?$");
	private static final String TYPE_JAR = "jar";	

	
	/**
	 * Wandelt einen Maven-Artefakt-URL-Substring in ein ArtefactData-Objekt. Der Typ wird dabei, falls nicht angegeben auf {@value #TYPE_JAR} gesetzt.
	 *
	 * @param artifactString Ein Maven-Artefakt-URL-Substring der nicht {@code null} sein darf. Die Syntax muss wie folgt lauten: {@code mvn:[repository_url!]groupId/artifactId/[version]/[type]}
	 *
	 * @return Das verarbeitete {@link ArtifactData}-Objekt
	 * @throws IllegalArgumentException falls {@code artifactString} {@code null} ist, oder nicht der gegebenen Syntax entspricht
	 */
	public static ArtifactData parseArtifactString(final String artifactString) {
		if (artifactString == null)
			throw new IllegalArgumentException("artifactString darf nicht null sein. Geforderte Syntax: '" + SYNTAX + "'");

		final Matcher m = URL_PATTERN.matcher(artifactString);
		if (m.find()) {
			final String groupId = m.group("groupId");
			final String artifactId = m.group("artifactId");
			final String version = m.group("version");
			String type = m.group("type");
			if ((type == null) || type.isEmpty()) {
				type = TYPE_JAR;
			}
			final String classifier = m.group("classifier");
			return new ArtifactData(groupId, artifactId, version, type, classifier);
		}

			throw new IllegalArgumentException("Der Artefakt-URL-Teilstring '" + artifactString + "' entspricht nicht dem Pattern: " + URL_PATTERN.pattern());
	}

	/**
	 * Wandelt einen Maven-Artefakt-URL-Substring in ein ArtefactData-Objekt. Der Typ wird dabei, falls nicht angegeben auf {@value #TYPE_JAR} gesetzt.
	 *
	 * @param artifactString Ein Maven-Artefakt-URL-Substring der nicht {@code null} sein darf. Die Syntax muss wie folgt lauten: {@code mvn:[repository_url!]groupId/artifactId/[version]/[type]}
	 * @return Das verarbeitete {@link ArtifactData}-Objekt
	 * @throws IllegalArgumentException falls {@code artifactString} {@code null} ist, oder nicht der gegebenen Syntax entspricht
	 */
	public static ArtifactData parseArtifactStringToPathData(final String artifactString) {
		if (artifactString == null)
			throw new IllegalArgumentException("artifactString darf nicht null sein. Geforderte Syntax: '" + SYNTAX + "'");

		final Matcher m = URL_PATTERN.matcher(artifactString);
		if (m.find()) {
			final String groupId = m.group("groupId");
			final String artifactId = m.group("artifactId");
			final String version = m.group("version");
			String type = m.group("type");
			if ((type == null) || type.isEmpty()) {
				type = TYPE_JAR;
			}
			final String classifier = m.group("classifier");
			return new ArtifactData(groupId, artifactId, version, type, classifier);
		}

		throw new IllegalArgumentException("Der Artefakt-URL-Teilstring '" + artifactString + "' entspricht nicht dem Pattern: " + URL_PATTERN.pattern());
	}


	/**
	 * Gibt zurueck ob die gegebene Datei zur gegebenen URL existiert oder nicht.<br /><br />
	 * Unterstuetzt HTTP, HTTPS und file URLs. Andere werden <em>nicht</em> unterstuetzt.
	 *
	 * @param requestedUrl Die URL die geprueft werden soll.
	 *
	 * @return {@code true} falls die gegebene URL existiert.
	 * @throws RuntimeException falls beim Versuch auf die URL zuzugreifen ein I/O-Fehler auftritt, oder die URL <i>nicht</i>
	 *                          HTTP, HTTPS oder eine file URL ist.
	 */
	public static boolean fileExistsAtUrl(final URL requestedUrl) {
		HttpURLConnection httpcon = null;
		try {
			final String protocol = requestedUrl.getProtocol();

			if ("http".equals(protocol) || "https".equalsIgnoreCase(protocol)) {
				final URLConnection con = requestedUrl.openConnection();
				if (con instanceof HttpURLConnection) {
					httpcon = (HttpURLConnection) con;
					httpcon.setRequestMethod("HEAD");
					final int responseCode = httpcon.getResponseCode();
					log.debug("HTTP Response '%d' für URL '%s'", responseCode, requestedUrl.toExternalForm());
					return (responseCode == HttpURLConnection.HTTP_OK);
				}

				throw new RuntimeException("BUG: Protocol is '" + protocol + "', but the connection is not of type HttpURLConnection, but: " + (con != null ? con.getClass().getName() : ">null<"));
			} else if ("file".equals(protocol)) {
				final File f = new File(requestedUrl.toURI());
				return f.exists();
			} else {
				throw new RuntimeException("Unhandled protocol: " + protocol); 
			}

		} catch (final FileNotFoundException e) {
			log.info("Artefakt '%s' wurde nicht gefunden", requestedUrl.toString());
			return false;
		} catch (final IOException e) {
			throw new RuntimeException(String.format("Fehler '%s' beim Versuch auf die URL '%s' zuzugreifen", e.getMessage(), requestedUrl.toExternalForm()), e);
		} catch (final URISyntaxException e) {
			throw new RuntimeException("BUG: Konnte URL nicht zu URI wandeln", e);
		} finally {
			if (httpcon != null) {
				httpcon.disconnect();
			}
		}
	}
	
}
