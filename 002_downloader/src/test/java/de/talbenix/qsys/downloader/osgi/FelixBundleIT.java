/*
 * Launches the Felix framework found through ServiceLoader, with its cache in a temporary
 * directory and properties naming a file: repository and an installation directory. It installs
 * every bundle listed in the felix.bundles and downloader.bundle system properties and only then
 * starts them. After that it waits for the ArtifactDownloader service and checks that the
 * FileSystemLock service is locked while held and unlocked after ungetService. Finally it reads an
 * mvn: URL and checks the returned bytes and the installed copy with its sidecar.
 */
package de.talbenix.qsys.downloader.osgi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/** Starts the built bundle with SCR in Felix and loads an artifact through an mvn: URL. */
class FelixBundleIT {

    private static final String PATH = "org/example/lib/1.0/lib-1.0.jar";

    @TempDir
    Path dir;

    @Test
    void bundleServesMvnUrls() throws Exception {
        byte[] content = "Inhalt von lib".getBytes();
        Path jar = dir.resolve("repo").resolve(PATH);
        Files.createDirectories(jar.getParent());
        Files.write(jar, content);
        // In this repository the sidecar holds only the hex checksum, with no file name.
        Files.writeString(Path.of(jar + ".sha1"), DigestUtils.sha1Hex(content));

        // "onFirstInit" clears the framework cache the first time the framework is initialised.
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
                "org.osgi.framework.storage", dir.resolve("felix-cache").toString(),
                "org.osgi.framework.storage.clean", "onFirstInit",
                "org.ops4j.pax.url.mvn.repositories", "file:" + dir.resolve("repo"),
                "de.talbenix.qsys.anwendungsrahmen.installation.directory", dir.resolve("inst").toString()));
        framework.start();
        try {
            List<Bundle> bundles = new ArrayList<>();
            // Both properties are comma-separated paths, and the downloader bundle comes last. All
            // bundles are installed before any is started, so the starts can resolve against each
            // other.
            for (String location : (System.getProperty("felix.bundles") + "," + System.getProperty("downloader.bundle")).split(",")) {
                bundles.add(framework.getBundleContext().installBundle(Path.of(location).toUri().toString()));
            }
            for (Bundle bundle : bundles) {
                bundle.start();
            }
            // all references: the test's class path holds its own copy of the api class
            ServiceReference<?>[] references = null;
            // Polls up to 100 times at 50 ms intervals, since the service appears only after the
            // components have been activated.
            for (int i = 0; i < 100 && references == null; i++, Thread.sleep(50)) {
                references = framework.getBundleContext().getAllServiceReferences("de.talbenix.qsys.downloader.api.ArtifactDownloader", null);
            }
            assertNotNull(references, "ArtifactDownloader service");

            // the lock component holds the installation's semaphore until it is released
            ServiceReference<?> lockReference = framework.getBundleContext().getAllServiceReferences("de.talbenix.qsys.downloader.api.FileSystemLock", null)[0];
            Object lock = framework.getBundleContext().getService(lockReference);
            // The method is called by reflection, because the service object's class comes from
            // the framework and is not the test's own copy of the api class.
            assertEquals(true, lock.getClass().getMethod("locked").invoke(lock));
            framework.getBundleContext().ungetService(lockReference);
            assertEquals(false, lock.getClass().getMethod("locked").invoke(lock));

            // The mvn: scheme is handled inside the running framework, so this URL only works
            // after the bundle is active.
            try (InputStream in = new URL("mvn:org.example/lib/1.0").openStream()) {
                assertArrayEquals(content, in.readAllBytes());
            }
            assertArrayEquals(content, Files.readAllBytes(dir.resolve("inst").resolve(PATH)));
            // The installed sidecar holds the same hex checksum as the repository.
            assertEquals(DigestUtils.sha1Hex(content), Files.readString(dir.resolve("inst").resolve(PATH + ".sha1")));
        } finally {
            framework.stop();
            // Waits up to 10 seconds for the framework to finish stopping.
            framework.waitForStop(10000);
        }
    }
}
