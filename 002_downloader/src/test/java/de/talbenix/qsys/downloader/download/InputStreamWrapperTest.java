/*
 * Checks the two input stream wrappers. Pack200InputStreamWrapper must turn a gzipped Pack200
 * stream back into a readable JAR, and NoOpInputStreamWrapper must hand back the very stream it
 * was given.
 */
package de.talbenix.qsys.downloader.download;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.compressors.pack200.Pack200CompressorOutputStream;
import org.junit.jupiter.api.Test;

class InputStreamWrapperTest {

	@Test
	void pack200WrapperUnpacksGzippedPackToJar() throws Exception {
		// Builds a JAR with one entry in memory.
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		byte[] hallo = "Hallo".getBytes(StandardCharsets.UTF_8);
		// stored with its size, since the packer takes the size from the entry header
		JarEntry entry = new JarEntry("data/hello.txt");
		entry.setMethod(JarEntry.STORED);
		entry.setSize(hallo.length);
		CRC32 crc = new CRC32();
		crc.update(hallo);
		entry.setCrc(crc.getValue());
		try (JarOutputStream out = new JarOutputStream(jar)) {
			out.putNextEntry(entry);
			out.write(hallo);
		}
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		// The data is packed and then gzipped. Closing the outer stream also closes the GZIP
		// stream, so the trailer is written before the bytes are taken.
		try (OutputStream out = new Pack200CompressorOutputStream(new GZIPOutputStream(packed))) {
			out.write(jar.toByteArray());
		}

		// Reading the result as a JAR checks both the entry name and its bytes after unpacking.
		try (JarInputStream in = new JarInputStream(new Pack200InputStreamWrapper().wrapInputStream(new ByteArrayInputStream(packed.toByteArray())))) {
			assertEquals("data/hello.txt", in.getNextJarEntry().getName());
			assertArrayEquals(hallo, in.readAllBytes());
		}
	}

	@Test
	void noOpWrapperPassesStreamOn() {
		InputStream source = new ByteArrayInputStream(new byte[] { 1 });
		// Identity, not equality: the stream must not be wrapped at all.
		assertSame(source, new NoOpInputStreamWrapper().wrapInputStream(source));
	}
}
