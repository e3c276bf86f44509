/*
 * Checks how DownloaderUtils turns mvn: strings into repository paths, and how fileExistsAtUrl
 * handles file: URLs and other protocols.
 */
package de.talbenix.qsys.downloader.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloaderUtilsTest {

	@Test
	void parsesMavenUrls() {
		// Group, artifact and version alone default to type jar with no classifier. A fourth and
		// fifth part give the type and the classifier, and a repository URL before "!" does not
		// appear in the path.
		assertEquals("org/foo/bar/1.0/bar-1.0.jar", DownloaderUtils.parseArtifactStringToPathData("mvn:org.foo/bar/1.0").getPath());
		assertEquals("org/foo/bar/1.0/bar-1.0-dist.zip", DownloaderUtils.parseArtifactStringToPathData("mvn:org.foo/bar/1.0/zip/dist").getPath());
		assertEquals("org/foo/bar/1.0/bar-1.0.jar", DownloaderUtils.parseArtifactStringToPathData("mvn:http://repo.example.org:8080/maven2!org.foo/bar/1.0").getPath());
		// Fewer than three coordinates, or a null string, are rejected.
		assertThrows(IllegalArgumentException.class, () -> DownloaderUtils.parseArtifactStringToPathData("mvn:org.foo/bar"));
		assertThrows(IllegalArgumentException.class, () -> DownloaderUtils.parseArtifactStringToPathData(null));
	}

	@Test
	void checksFileUrlsAndRejectsOtherProtocols(@TempDir Path dir) throws Exception {
		// A file: URL of a directory counts as existing.
		assertTrue(DownloaderUtils.fileExistsAtUrl(dir.toUri().toURL()));
		assertFalse(DownloaderUtils.fileExistsAtUrl(dir.resolve("missing.jar").toUri().toURL()));
		// Protocols other than the ones handled end in a RuntimeException rather than false.
		assertThrows(RuntimeException.class, () -> DownloaderUtils.fileExistsAtUrl(new URL("ftp://localhost/a.jar")));
	}
}
