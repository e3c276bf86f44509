package de.talbenix.qsys.downloader.download;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.compressors.pack200.Pack200CompressorInputStream;

public class Pack200InputStreamWrapper implements InputStreamWrapper {


	@Override
	public InputStream wrapInputStream(final InputStream source) throws IOException {
		return new Pack200CompressorInputStream(new GZIPInputStream(source));
	}

}
