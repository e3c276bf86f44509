/*
 * Serves a fixed body from a local HTTP server and checks that SimpleDownloader.downloadFile
 * writes it to a file, both under directories that do not exist yet and for a bare file name. It
 * also checks that a read failure during a download leaves no file behind.
 */
package de.talbenix.qsys.downloader.download;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class SimpleDownloaderTest {

	@Test
	void storesServedBytesInFile(@TempDir Path dir) throws Exception {
		byte[] body = "Inhalt der Datei".getBytes();
		// Bound to the loopback address on port 0, so the system picks a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// Sends the exact body length as the Content-Length.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base = "http://localhost:" + server.getAddress().getPort();
		try {
			// None of the parent directories exist yet, so the download has to create them.
			Path file = dir.resolve("org/example/lib/1.0/lib-1.0.jar");
			new SimpleDownloader().downloadFile(new URL(base + "/lib-1.0.jar"), file.toFile());
			assertArrayEquals(body, Files.readAllBytes(file));

			// a file name without a directory is stored in the working directory
			File plain = new File("lib-" + server.getAddress().getPort() + ".jar");
			try {
				new SimpleDownloader().downloadFile(new URL(base + "/lib-1.0.jar"), plain);
				assertArrayEquals(body, Files.readAllBytes(plain.toPath()));
			} finally {
				plain.delete();
			}

			// a failed read ends in the exception and leaves no file that a later call would take as loaded
			Path partial = dir.resolve("kaputt.jar");
			// A wrapper whose bulk read always throws, passed as the third argument to
			// downloadFile.
			InputStreamWrapper failingRead = in -> new FilterInputStream(in) {
				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					throw new IOException("Lesefehler");
				}
			};
			assertThrows(IOException.class, () -> new SimpleDownloader().downloadFile(new URL(base + "/lib-1.0.jar"), partial.toFile(), failingRead));
			assertFalse(Files.exists(partial));
		} finally {
			// Stops the server with no delay, even when an assertion failed.
			server.stop(0);
		}
	}
}
