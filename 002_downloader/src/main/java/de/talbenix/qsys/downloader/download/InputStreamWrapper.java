/*
 * Transforms a download stream before FileUtilsDownloader writes it to a file.
 */
package de.talbenix.qsys.downloader.download;

import java.io.IOException;
import java.io.InputStream;

public interface InputStreamWrapper {

	InputStream wrapInputStream(InputStream source) throws IOException;
	
}
