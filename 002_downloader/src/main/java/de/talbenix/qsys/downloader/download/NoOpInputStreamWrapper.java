/*
 * Passes the download stream through unchanged, for callers that need a wrapper.
 */
package de.talbenix.qsys.downloader.download;

import java.io.InputStream;

public class NoOpInputStreamWrapper implements InputStreamWrapper {

	@Override
	public InputStream wrapInputStream(final InputStream source) {
		return source;
	}

}
