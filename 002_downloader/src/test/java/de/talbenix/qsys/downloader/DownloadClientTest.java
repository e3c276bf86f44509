/*
 * Starts the stub launcher server as a separate java process over a temporary directory and runs
 * DownloadClient.downloadArtifacts against it. The server answers a mandant's properties, which
 * list the repositories. It also serves the repository files themselves. Each test checks the
 * client's printed report and the files it writes into the target directory. All tests share one
 * server and one temporary root.
 */
package de.talbenix.qsys.downloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the client against stubs/LauncherServer.java, started as its README says.
 */
class DownloadClientTest {

    /**
     * Static, so the directory exists before startServer runs and the server process serves this
     * same directory for every test.
     */
    @TempDir
    static Path root;

    private static Process server;
    private static String serverUrl;

    @BeforeAll
    static void startServer() throws Exception {
        // Uses the java launcher of the running JDK in source-file mode. The relative path assumes
        // the module directory is the working directory, and port "0" lets the server pick a free
        // port.
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                Path.of("..", "stubs", "LauncherServer.java").toString(), root.toString(), "0")
                .redirectErrorStream(true).start();
        // readLine blocks until the server prints its start line, which carries the port.
        // String.valueOf turns a null line from a process that ended early into "null", so the
        // assertion fails with a message rather than a NullPointerException.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        Matcher port = Pattern.compile("localhost:(\\d+)").matcher(String.valueOf(line));
        assertTrue(port.find(), "Server meldet: " + line);
        serverUrl = "http://localhost:" + port.group(1);
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    /**
     * Collects everything the client prints, using UTF-8 for both writing and reading.
     */
    private static String run(String target, String mandant) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DownloadClient(new PrintStream(out, true, StandardCharsets.UTF_8)).downloadArtifacts(serverUrl, target, mandant);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void downloadsListedArtifactsAndSkipsWrongChecksum() throws Exception {
        Path repo = root.resolve("repo1");
        for (String name : new String[] { "good", "bad" }) {
            Path jar = Files.createDirectories(repo.resolve("org/example/" + name + "/1.0")).resolve(name + "-1.0.jar");
            Files.writeString(jar, "Inhalt " + name);
        }
        // Only "good" is listed with its real SHA-1, while "bad" is listed with the checksum of a
        // different string, so its download must be refused.
        String goodSha1 = DigestUtils.sha1Hex("Inhalt good");
        Files.writeString(repo.resolve("content.txt"), "#File,SHA-1\n"
                + "org/example/good/1.0/good-1.0.jar," + goodSha1 + "\n"
                + "org/example/bad/1.0/bad-1.0.jar," + DigestUtils.sha1Hex("anders") + "\n");
        // A second repository given as a file: URL, with no content.txt in it.
        String withoutContent = "file:" + Files.createDirectories(root.resolve("repo2"));
        Files.createDirectories(root.resolve("mandanten"));
        // The repo1 entry carries an "@id=repo1" suffix after its URL, and the list also contains
        // the repository without a content file.
        Files.writeString(root.resolve("mandanten/m1.properties"),
                PropertyKeys.MVN_REPOSITORIES_URL_LIST + "=" + serverUrl + "/repo1@id=repo1," + withoutContent + "\n");
        Path target = Files.createDirectories(root.resolve("ziel"));

        String output = run(target.toString(), "m1");
        assertTrue(output.contains("Ignoriere: " + withoutContent + "\n"), output);
        assertTrue(output.contains("Downloaded: " + serverUrl + "/repo1/org/example/good/1.0/good-1.0.jar\n"), output);
        assertTrue(output.endsWith("Heruntergeladen:\t1\nBereits vorhanden:\t0\nIgnoriert:\t\t1\n"), output);
        assertEquals("Inhalt good", Files.readString(target.resolve("org/example/good/1.0/good-1.0.jar")));
        // The sidecar file holds just the hex checksum taken from content.txt.
        assertEquals(goodSha1, Files.readString(target.resolve("org/example/good/1.0/good-1.0.jar.sha1")));
        assertFalse(Files.exists(target.resolve("org/example/bad/1.0/bad-1.0.jar")));
        assertFalse(Files.exists(target.resolve("org/example/bad/1.0/bad-1.0.jar.sha1")));

        // A second run finds the good file already present, so it downloads nothing.
        assertTrue(run(target.toString(), "m1").endsWith("Heruntergeladen:\t0\nBereits vorhanden:\t1\nIgnoriert:\t\t1\n"));
    }

    @Test
    void printsServerErrorForUnknownMandant() throws Exception {
        // For an unknown mandant the stub answers with ERRORLEVEL and ERRORMESSAGE, and the client
        // prints exactly the message line.
        assertEquals("Mandant 'niemand' ist nicht bekannt.\n", run(root.toString(), "niemand"));
    }
}
