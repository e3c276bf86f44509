package de.talbenix.qsys.downloader.download;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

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
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			Path file = dir.resolve("org/example/lib/1.0/lib-1.0.jar");
			new SimpleDownloader().downloadFile(new URL("http://localhost:" + server.getAddress().getPort() + "/lib-1.0.jar"), file.toFile());
			assertArrayEquals(body, Files.readAllBytes(file));
		} finally {
			server.stop(0);
		}
	}
}
