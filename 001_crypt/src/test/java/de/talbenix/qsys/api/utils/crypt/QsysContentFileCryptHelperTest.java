/*
 * Checks that content encrypted by QsysContentFileCryptHelper.encryptData for a repository name
 * comes back unchanged. In the first test, main reads an encrypted file and prints the plain text
 * to standard output. In the second, decryptData is called with repository names that carry a
 * trailing suffix, some of which must still find the key while others must not.
 */
package de.talbenix.qsys.api.utils.crypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.crypto.BadPaddingException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QsysContentFileCryptHelperTest {

	/**
	 * Sample in the content-file layout: a "#File,SHA-1" header line followed by one
	 * "path,checksum" row.
	 */
	private static final byte[] CONTENT = "#File,SHA-1\norg/example/a/1.0/a-1.0.jar,0123456789abcdef\n".getBytes(StandardCharsets.UTF_8);

	@Test
	void mainPrintsDecryptedContentFile(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("content.txt");
		Files.write(file, QsysContentFileCryptHelper.encryptData("repo1", CONTENT));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The real System.out is kept here and restored in the finally block, so later tests print
		// normally even if main throws.
		PrintStream systemOut = System.out;
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			QsysContentFileCryptHelper.main(new String[] { file.toString(), "repo1" });
		} finally {
			System.setOut(systemOut);
		}
		// The expected text is the decrypted content followed by one platform line separator.
		assertEquals(new String(CONTENT, StandardCharsets.UTF_8) + System.lineSeparator(), out.toString(StandardCharsets.UTF_8));
	}

	@Test
	void keyIgnoresClassifierSuffixOfRepositoryName() throws Exception {
		byte[] encrypted = QsysContentFileCryptHelper.encryptData("intern", CONTENT);

		// Both "-light" and "-lo12" names decrypt data that was encrypted for plain "intern".
		assertArrayEquals(CONTENT, QsysContentFileCryptHelper.decryptData("intern-light", encrypted));
		assertArrayEquals(CONTENT, QsysContentFileCryptHelper.decryptData("intern-lo12", encrypted));
		// only a trailing suffix counts, so these are other keys
		assertThrows(BadPaddingException.class, () -> QsysContentFileCryptHelper.decryptData("intern-light-x", encrypted));
		assertThrows(BadPaddingException.class, () -> QsysContentFileCryptHelper.decryptData("intern-lox", encrypted));
	}
}
