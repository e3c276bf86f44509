/*
 * Base for downloaders that fetch a URL either into a file, optionally through a stream wrapper,
 * or into a byte array. Subclasses read the two timeouts, given in milliseconds.
 */
package de.talbenix.qsys.downloader.download;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public abstract class AbstractFileDownloader {

	protected final int readTimeout;
	protected final int connectionTimeout;
	
	protected AbstractFileDownloader() {
		readTimeout = 600_000; // 10 Min
		connectionTimeout = 10_000; // 10 Sek
	}

	/**
	 * Takes the read timeout first, then the connection timeout.
	 */
	protected AbstractFileDownloader(final int readTimeout, final int connectionTimeout) {
		this.readTimeout = readTimeout;
		this.connectionTimeout = connectionTimeout;
	}
	
	public abstract void downloadFile(URL sourceUrl, File destinationPath, InputStreamWrapper inputStreamWrapper) throws IOException;

	public abstract void downloadFile(URL sourceUrl, File destinationPath) throws IOException;
	
	public abstract byte[] downloadByteArray(URL sourceUrl) throws IOException;
	
}
