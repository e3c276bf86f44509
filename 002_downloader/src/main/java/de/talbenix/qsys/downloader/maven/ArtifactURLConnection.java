/*
 * A URLConnection for an artifact URL whose content is a file that has already been downloaded.
 * connect only checks that the file exists and marks the connection as open. getInputStream
 * connects again on every call and opens a new stream each time, and both length methods read the
 * file's current size.
 */
package de.talbenix.qsys.downloader.maven;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Verbindung zu einer Artefakt-URL, deren Inhalt die bereits heruntergeladene lokale Datei ist.
 */
public class ArtifactURLConnection extends URLConnection {

	/**
	 * Heruntergeladene Datei des Artefakts.
	 */
	private final File file;

	public ArtifactURLConnection(URL url, File file) {
		super(url);
		this.file = file;
	}

	@Override
	public void connect() throws IOException {
		if (!file.isFile()) {
			throw new FileNotFoundException("Artefakt-Datei '" + file.getAbsolutePath() + "' zu URL '" + url + "' nicht gefunden.");
		}
		connected = true;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// Connecting first turns a missing file into the FileNotFoundException that names both the
		// path and the URL, instead of the bare error from FileInputStream.
		connect();
		return new FileInputStream(file);
	}

	@Override
	public long getContentLengthLong() {
		return file.length();
	}

	@Override
	public int getContentLength() {
		// A file longer than Integer.MAX_VALUE cannot be expressed as an int, so -1 is returned,
		// the URLConnection value for an unknown length.
		return file.length() > Integer.MAX_VALUE ? -1 : (int) file.length();
	}
}
