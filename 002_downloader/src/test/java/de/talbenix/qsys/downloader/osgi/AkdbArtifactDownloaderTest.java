/*
 * Exercises AkdbArtifactDownloader against file: repositories in a fresh temporary directory for
 * each test. The repository helper writes one JAR with a .sha1 file. The tests cover the first
 * download with checksum check, reuse of an installed copy and rewriting its sidecar, and
 * reloading a damaged copy. They also cover copying between local and main directories, a snapshot
 * without a timestamp, and falling back to the highest version listed in content.txt. The last
 * three tests cover waiting and cleanup in AkdbFileSystemLock and the lock budget of
 * FileSystemLockHolder.
 */
package de.talbenix.qsys.downloader.osgi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.talbenix.qsys.downloader.api.FileSystemLock;
import de.talbenix.qsys.downloader.api.FileSystemLockHolder;
import de.talbenix.qsys.downloader.download.DownloaderContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AkdbArtifactDownloaderTest {

    /**
     * Repository path of org.example:lib:1.0 as a JAR.
     */
    private static final String PATH = "org/example/lib/1.0/lib-1.0.jar";

    @TempDir
    Path dir;

    /** Puts the artifact into a repository directory with a .sha1 file of the form "hex  name". */
    private String repository(String sha1) throws IOException {
        Path jar = dir.resolve("repo").resolve(PATH);
        Files.createDirectories(jar.getParent());
        Files.writeString(jar, "Inhalt von lib");
        // With a null argument the real checksum of the JAR is written. Any other value is written
        // as given, so verification can be made to fail.
        Files.writeString(Path.of(jar + ".sha1"), (sha1 != null ? sha1 : DigestUtils.sha1Hex(Files.readAllBytes(jar))) + "  lib-1.0.jar");
        return "file:" + dir.resolve("repo");
    }

    @Test
    void downloadsVerifiesAndReusesArtifact() throws Exception {
        // Constructor taking the repository URL and the installation directory.
        AkdbArtifactDownloader downloader = new AkdbArtifactDownloader(repository(null), dir.resolve("inst").toString());
        File installed = dir.resolve("inst").resolve(PATH).toFile();
        File sidecar = new File(installed + ".sha1");

        // The holder is closed by the try, after the locked download.
        try (AutoCloseable holder = downloader.createFileSystemLockHolder()) {
            assertEquals(installed, downloader.downloadArtifactWithLock("mvn:org.example/lib/1.0", holder));
        }
        assertEquals("Inhalt von lib", Files.readString(installed.toPath()));
        // The installed sidecar is a copy of the repository's .sha1 text, name included.
        assertEquals(Files.readString(dir.resolve("repo").resolve(PATH + ".sha1")), Files.readString(sidecar.toPath()));
        assertEquals(1, downloader.getDownloadCount());

        assertEquals(installed, downloader.downloadArtifact("mvn:org.example/lib/1.0"));
        // The installed copy is valid, so no new download is counted.
        assertEquals(1, downloader.getDownloadCount());

        // an intact copy without its sidecar is kept and gets the sidecar again
        Files.delete(sidecar.toPath());
        assertEquals(installed, downloader.downloadArtifact("mvn:org.example/lib/1.0"));
        assertEquals(1, downloader.getDownloadCount());
        assertTrue(sidecar.isFile());

        // a damaged copy with a stale sidecar is loaded again
        Files.writeString(installed.toPath(), "kaputt");
        Files.writeString(sidecar.toPath(), "alt");
        // The content no longer matches, so the file is downloaded again and the count rises to 2.
        downloader.downloadArtifact("mvn:org.example/lib/1.0");
        assertEquals("Inhalt von lib", Files.readString(installed.toPath()));
        assertEquals(2, downloader.getDownloadCount());
    }

    @Test
    void deletesDownloadWithWrongChecksum() throws Exception {
        // A checksum that differs from the JAR's content, so verification must fail.
        AkdbArtifactDownloader downloader = new AkdbArtifactDownloader(repository("0000000000000000000000000000000000000000"), dir.resolve("inst").toString());

        assertThrows(IOException.class, () -> downloader.downloadArtifact("mvn:org.example/lib/1.0"));
        // The file that failed verification is not left in the installation directory.
        assertFalse(dir.resolve("inst").resolve(PATH).toFile().exists());
    }

    @Test
    void loadsIntoLocalDirectoryAndCopiesToMainDirectory() throws Exception {
        String local = dir.resolve("local").toString(), main = dir.resolve("inst").toString();
        // Context with both a main and a local installation directory.
        AkdbArtifactDownloader downloader = new AkdbArtifactDownloader(new DownloaderContext(repository(null), main, local));

        try (FileSystemLockHolder holder = new FileSystemLockHolder()) {
            // The local file is returned, and the assertions below show that the sidecar exists in
            // both directories.
            assertEquals(new File(local, PATH), downloader.downloadArtifactWithLock("mvn:org.example/lib/1.0", holder));
        }
        assertTrue(new File(main, PATH + ".sha1").isFile());
        assertTrue(new File(local, PATH + ".sha1").isFile());

        // a valid main copy that is missing locally is copied without a download
        Files.delete(Path.of(local, PATH));
        assertEquals(new File(local, PATH), downloader.downloadArtifact("mvn:org.example/lib/1.0"));
        assertEquals("Inhalt von lib", Files.readString(Path.of(local, PATH)));
        // The count is still 1, because the local copy came from the main directory.
        assertEquals(1, downloader.getDownloadCount());
    }

    @Test
    void snapshotMetadataWithoutTimestampFallsBackToPlainFile() throws Exception {
        Path jar = dir.resolve("repo/org/example/lib/1.0-SNAPSHOT/lib-1.0-SNAPSHOT.jar");
        Files.createDirectories(jar.getParent());
        Files.writeString(jar, "Snapshot");
        // The metadata has lastUpdated but no snapshot timestamp or build number, so only the
        // plain "-SNAPSHOT" file name can be used.
        Files.writeString(jar.resolveSibling("maven-metadata.xml"), "<metadata><versioning><lastUpdated>1</lastUpdated></versioning></metadata>");
        AkdbArtifactDownloader downloader = new AkdbArtifactDownloader("file:" + dir.resolve("repo"), dir.resolve("inst").toString());

        File file = downloader.downloadArtifact("mvn:org.example/lib/1.0-SNAPSHOT");
        assertEquals("Snapshot", Files.readString(file.toPath()));
    }

    @Test
    void usesHighestKnownVersionWhenRequestedOneIsUnknown() throws Exception {
        Path repo = Files.createDirectories(dir.resolve("repo"));
        StringBuilder content = new StringBuilder("#File,SHA-1\n");
        // Each JAR contains its version string, and content.txt lists it with the SHA-1 of that
        // string. relativize uses the platform separator, which the content parser also accepts as
        // backslashes.
        for (String version : new String[] { "1.9", "1.10", "1.2.0" }) {
            Path jar = repo.resolve("org/example/x/" + version + "/x-" + version + ".jar");
            Files.createDirectories(jar.getParent());
            Files.writeString(jar, version);
            content.append(repo.relativize(jar)).append(',').append(DigestUtils.sha1Hex(version)).append('\n');
        }
        Files.writeString(repo.resolve("content.txt"), content);
        AkdbArtifactDownloader downloader = new AkdbArtifactDownloader("file:" + repo, dir.resolve("inst").toString());

        // Version 0.5 is not listed. Of the listed versions, 1.10 is the highest, because 10 > 9
        // and 10 > 2 when the parts are compared as numbers.
        File file = downloader.downloadArtifact("mvn:org.example/x/0.5");
        assertEquals(dir.resolve("inst/org/example/x/1.10/x-1.10.jar").toFile(), file);
        assertEquals("1.10", Files.readString(file.toPath()));
    }

    @Test
    void secondLockWaitsUntilFirstIsClosed() throws Exception {
        File semaphor = Files.createDirectories(dir.resolve("semaphor")).toFile();
        // The first lock is taken at once on the semaphore directory.
        FileSystemLock first = new AkdbFileSystemLock(semaphor, 200);
        assertTrue(first.locked());

        // The second lock is built on another thread, since its constructor is expected to block
        // while the first lock is held.
        CompletableFuture<FileSystemLock> second = CompletableFuture.supplyAsync(() -> {
            try {
                return new AkdbFileSystemLock(semaphor, 200, true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        Thread.sleep(1000);
        // After one second the second lock must still be waiting.
        assertFalse(second.isDone());
        // Closing the first lock lets the second one finish, and the first then reports that it is
        // unlocked.
        first.close();
        try (FileSystemLock lock = second.get()) {
            assertTrue(lock.locked());
            assertFalse(first.locked());
        }
        // close lets the heartbeat threads delete their semaphore files
        for (int i = 0; i < 100 && semaphor.list().length > 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, semaphor.list().length);
    }

    @Test
    void lockIgnoresSemaphoreDeletedByAnotherProcess() throws Exception {
        File semaphor = Files.createDirectories(dir.resolve("semaphor")).toFile();
        // A semaphore file that another thread keeps creating and deleting, as another process
        // would.
        File fremd = new File(semaphor, "fremd");
        // another process keeps taking and releasing its semaphore file
        Thread anderer = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Files.write(fremd.toPath(), new byte[] { 'A', 'A' });
                } catch (IOException e) {
                    return;
                }
                fremd.delete();
            }
        });
        anderer.start();
        try {
            for (int i = 0; i < 200; i++) {
                // 200 quick take-and-release cycles, each of which must not fail when the foreign
                // file disappears while the lock is looking at it.
                new AkdbFileSystemLock(semaphor, 1).close();
            }
        } finally {
            // The thread is stopped and joined before the temporary directory is removed.
            anderer.interrupt();
            anderer.join();
        }
    }

    @Test
    void holderAllowsOnlyItsBudgetOfLocks() throws Exception {
        List<String> closed = new ArrayList<>();
        // A holder created with a budget of one lock.
        try (FileSystemLockHolder holder = new FileSystemLockHolder(1)) {
            holder.replaceLock(lock("erstes", closed));
            assertThrows(IllegalStateException.class, () -> holder.replaceLock(lock("zweites", closed)));
            // the held lock and the refused one are both released
            assertEquals(List.of("erstes", "zweites"), closed);
        }
    }

    /**
     * Stub lock that is always locked and records its name when closed, so the test can check the
     * order in which locks are released.
     */
    private static FileSystemLock lock(String name, List<String> closed) {
        return new FileSystemLock() {
            public boolean locked() {
                return true;
            }

            public void close() {
                closed.add(name);
            }
        };
    }
}
