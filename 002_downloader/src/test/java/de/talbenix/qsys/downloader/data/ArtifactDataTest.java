/*
 * Checks how ArtifactData splits a repository path into Maven coordinates and how it orders
 * versions. It also checks how ArtifactDataUtils builds repository paths, URLs and timestamped
 * snapshot paths. The last test checks that destinations resolve inside the installation
 * directory.
 */
package de.talbenix.qsys.downloader.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.talbenix.qsys.downloader.download.DownloaderContext;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArtifactDataTest {

    @Test
    void splitsRepositoryPathIntoCoordinates() {
        // The group is made from every segment before the last three, so "org/foo" becomes
        // "org.foo". The text after "bar-1.0-" and before the extension is the classifier.
        ArtifactData tests = new ArtifactData("org/foo/bar/1.0/bar-1.0-tests.jar");
        assertEquals("org.foo", tests.getGroupId());
        assertEquals("bar", tests.getArtifactId());
        assertEquals("1.0", tests.getVersion());
        assertEquals("tests", tests.getClassifier());
        assertEquals("jar", tests.getType());

        // With no classifier the classifier is an empty string, not null, and a double extension
        // is kept whole as the type.
        ArtifactData archive = new ArtifactData("org/foo/bar/1.0/bar-1.0.tar.gz");
        assertEquals("", archive.getClassifier());
        assertEquals("tar.gz", archive.getType());

        // Only three segments leave no group, which is rejected.
        assertThrows(IllegalArgumentException.class, () -> new ArtifactData("foo/1.0/bar-1.0.jar"));
    }

    @Test
    void ordersVersionsOfOneArtifactNumerically() {
        // Version parts compare as numbers, so 10 > 9. A SNAPSHOT ranks above the release of the
        // same number, and "1.2" ranks below "1.2.0".
        assertTrue(data("1.10").compareTo(data("1.9")) > 0);
        assertTrue(data("1.0-SNAPSHOT").compareTo(data("1.0")) > 0);
        assertTrue(data("1.2").compareTo(data("1.2.0")) < 0);
        assertTrue(data("2.0").equalsIgnoreVersion(data("1.0")));
        // the artifact ranks before the version
        assertTrue(new ArtifactData("org/foo/aaa/9.0/aaa-9.0.jar").compareTo(data("1.0")) < 0);
    }

    @Test
    void buildsPathsAndUrls() {
        assertEquals("org/foo/bar/1.0/bar-1.0-tests.jar", ArtifactDataUtils.getArtifactPath("org.foo", "bar", "1.0", "jar", "tests"));
        // A null classifier adds no "-classifier" part to the file name.
        assertEquals("org/foo/bar/1.0/bar-1.0.jar", ArtifactDataUtils.getArtifactPath("org.foo", "bar", "1.0", "jar", null));
        assertEquals("http://repo/org/foo/bar/1.0/bar-1.0.jar", ArtifactDataUtils.getFullArtifactPath(data("1.0"), "http://repo"));
        // The base URL and the name are joined with exactly one slash, whether or not the base
        // already ends with one.
        assertEquals("http://repo/a.xml", ArtifactDataUtils.buildUrlInRepo("http://repo/", "a.xml"));
        assertEquals("http://repo/a.xml", ArtifactDataUtils.buildUrlInRepo("http://repo", "a.xml"));
        // The snapshot directory keeps "1.0-SNAPSHOT", but in the file name "SNAPSHOT" is replaced
        // by "timestamp-buildnumber".
        assertEquals("org/foo/bar/1.0-SNAPSHOT/bar-1.0-20260101.120000-7.jar",
                ArtifactDataUtils.getTimestampPath(data("1.0-SNAPSHOT"), "20260101.120000", "7"));
    }

    @Test
    void destinationStaysInsideInstallationDirectory(@TempDir Path dir) {
        // The repository directory does not exist and no local directory is given.
        DownloaderContext ctx = new DownloaderContext("file:" + dir.resolve("no-repo"), dir.toString(), null);

        assertEquals(new File(dir.toFile(), "org/foo/bar/1.0/bar-1.0.jar"), ArtifactDataUtils.getDestination(data("1.0"), ctx));
        // With no local installation directory configured there is no local destination.
        assertNull(ArtifactDataUtils.getLocalDestination(data("1.0"), ctx));
        assertThrows(IllegalArgumentException.class,
                () -> ArtifactDataUtils.getDestination(new ArtifactData("../../../x/y/z.jar"), ctx));
    }

    private static ArtifactData data(String version) {
        return new ArtifactData("org.foo", "bar", version, "jar", null);
    }
}
