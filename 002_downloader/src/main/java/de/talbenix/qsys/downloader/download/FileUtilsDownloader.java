/*
 * Downloads URLs over java.net connections with Commons IO, either streaming the body to a file or
 * reading all of it into memory. Each connection gets the inherited timeouts.
 */
package de.talbenix.qsys.downloader.download;

import de.talbenix.qsys.downloader.logging.LogHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public final class FileUtilsDownloader extends AbstractFileDownloader {

	private static final LogHelper log = new LogHelper(FileUtilsDownloader.class);

	public FileUtilsDownloader() {
		super();
	}

	/**
	 * Takes the connection timeout first and passes both to the base class in its
	 * read-then-connection order.
	 */
	public FileUtilsDownloader(final int connectionTimeout, final int readTimeout) {
		super(readTimeout, connectionTimeout);
	}

	@Override
	public void downloadFile(final URL sourceUrl, final File destinationPath, final InputStreamWrapper inputStreamWrapper) throws IOException {
		log.info("Artefakt '%s' wird geladen. Zieldatei '%s'", sourceUrl.toString(), destinationPath);
		final URLConnection connection = sourceUrl.openConnection();

		connection.setConnectTimeout(connectionTimeout);
		connection.setReadTimeout(readTimeout);		
		
		// Opened before the try, so a failure here leaves no stream to close.
		InputStream inputStream = connection.getInputStream();
		try {
			if (inputStreamWrapper != null)
				inputStream = inputStreamWrapper.wrapInputStream(inputStream);
			FileUtils.copyInputStreamToFile(inputStream, destinationPath);
		} finally {
			inputStream.close();
		}
	}

	@Override
	public void downloadFile(final URL sourceUrl, final File destinationPath) throws IOException {
		downloadFile(sourceUrl, destinationPath, null);
	}

	@Override
	public byte[] downloadByteArray(final URL sourceUrl) throws IOException {
		log.info("Artefakt '%s' wird geladen.", sourceUrl.toString());
		final URLConnection connection = sourceUrl.openConnection();

		connection.setConnectTimeout(connectionTimeout);
		connection.setReadTimeout(readTimeout);		
		final InputStream input = connection.getInputStream();
		final byte[] result;
		try {
			// Reads the entire response into memory; in this code it fetches content lists and
			// metadata.
			result = IOUtils.toByteArray(input);
		} finally {
			input.close();
		}
		
		return result;
	}
	
}
