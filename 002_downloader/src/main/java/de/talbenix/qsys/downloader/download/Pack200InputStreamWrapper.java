package de.talbenix.qsys.downloader.download;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.compressors.pack200.Pack200CompressorInputStream;

public class Pack200InputStreamWrapper implements InputStreamWrapper {


	@Override
	public InputStream wrapInputStream(final InputStream source) throws IOException {
		// commons-compress unwraps a FilterInputStream such as GZIPInputStream by reflection, which Java 17 refuses
		// and which loses the gzip content, so it gets the plain pack bytes
		try (InputStream unzipped = new GZIPInputStream(source)) {
			return new Pack200CompressorInputStream(new ByteArrayInputStream(unzipped.readAllBytes()));
		}
	}

}
