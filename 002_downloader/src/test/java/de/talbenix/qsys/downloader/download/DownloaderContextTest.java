/*
 * Checks that DownloaderContext reads content.txt from each repository, in plain or encrypted
 * form, into a mapping from artifact to checksum and repository URL. Only repositories without a
 * content file end up in getRepoUrls.
 */
package de.talbenix.qsys.downloader.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.talbenix.qsys.api.utils.crypt.QsysContentFileCryptHelper;
import de.talbenix.qsys.downloader.data.ArtifactData;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloaderContextTest {

	@Test
	void readsPlainAndEncryptedContentFiles(@TempDir Path dir) throws Exception {
		Path plain = Files.createDirectories(dir.resolve("plain"));
		Files.writeString(plain.resolve("content.txt"), "#File,SHA-1\norg/example/a/1.0/a-1.0.jar,aaa\n");
		// the key comes from the repository's last path segment without its -light suffix
		Path crypted = Files.createDirectories(dir.resolve("intern-light"));
		// This content uses backslashes as separators and contains a "#" comment line. The mapping
		// size of 2 shows the comment line is not counted, and the later lookup shows a backslash
		// path matches a forward-slash ArtifactData.
		byte[] content = "org\\example\\b\\2.0\\b-2.0.jar,bbb\n#kommentar,x\n".getBytes(StandardCharsets.UTF_8);
		Files.write(crypted.resolve("content.txt"), QsysContentFileCryptHelper.encryptData("intern", content));
		Path without = Files.createDirectories(dir.resolve("ohne"));

		String plainUrl = "file:" + plain, cryptedUrl = "file:" + crypted, withoutUrl = "file:" + without;
		// The repository without content is listed twice, but getRepoUrls holds it once. The
		// "@id=plain" suffix is not part of the URL that a.getUrl returns.
		DownloaderContext ctx = new DownloaderContext(plainUrl + "@id=plain," + cryptedUrl + "," + withoutUrl + "," + withoutUrl,
				dir.toString(), dir.toString());

		assertEquals(Set.of(withoutUrl), ctx.getRepoUrls());
		// A local directory equal to the main installation directory is reported as no local
		// directory.
		assertNull(ctx.getLocalInstallationDirectory());
		assertEquals(2, ctx.getArtifactMapping().size());
		DownloadData a = ctx.getDownloadData(new ArtifactData("org/example/a/1.0/a-1.0.jar"));
		assertEquals("aaa", new String(a.getSha1(), StandardCharsets.UTF_8));
		assertEquals(plainUrl, a.getUrl());
		DownloadData b = ctx.getDownloadData(new ArtifactData("org/example/b/2.0/b-2.0.jar"));
		assertEquals("bbb", new String(b.getSha1(), StandardCharsets.UTF_8));
		assertEquals(cryptedUrl, b.getUrl());
	}
}
