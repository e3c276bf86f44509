/*
 * Static helpers that build repository-relative paths, URLs and local target files, either from
 * ArtifactData or from separate coordinates. getArtifactPath produces the layout
 * group/artifactId/version/artifactId-version[-classifier].type, which ArtifactData parses back.
 * The snapshot helpers put a timestamp and a build number into the file name, and the metadata
 * helpers point to maven-metadata.xml or maven-metadata-local.xml at the version or artifact
 * level. getDestination and getLocalDestination resolve a path under an installation directory
 * taken from a DownloaderContext and reject any path that leads outside it.
 */
package de.talbenix.qsys.downloader.data;

import de.talbenix.qsys.downloader.download.DownloaderContext;

import java.io.File;
import java.nio.file.Path;

public class ArtifactDataUtils {

    private static final String MVN_PROTOCOL_PREFIX = "mvn:";
    private static final String VERSION_SNAPSHOT = "SNAPSHOT";

    public static final String FILE_SEPARATOR = "/";
    /**
     * A regex matching a literal dot, needed because replaceAll treats its first argument as a
     * regular expression.
     */
    private static final String GROUP_SEPARATOR_PATTERN = "\\.";
    public static final String VERSION_SEPARATOR = "-";
    public static final String TYPE_SEPARATOR = ".";
    public static final String CLASSIFIER_SEPARATOR = VERSION_SEPARATOR;
    private static final String METADATA_FILE = "maven-metadata.xml";
    private static final String METADATA_FILE_LOCAL = "maven-metadata-local.xml";


    /**
     * Throws on every call, so no instance can be created, not even through reflection.
     */
    private ArtifactDataUtils() {
        throw new RuntimeException("Von " + ArtifactDataUtils.class.getSimpleName()
                + " dürfen keine Instanzen erzeugt werden.");
    }


    /**
     * erzeugt den Artifakt-Pfad im Lokalen Repository
     * @param data Daten des Artefakts
     * @return Pfad relativ zum lokalen Repository
     */
    public static String getArtifactPath(ArtifactData data) {
        return data.getPath();
    }

    /**
     * erzeugt den Artifakt-Pfad im Lokalen Repository
     * @param data Daten des Artefakts
     * @param version Version des Artefakts
     * @return Pfad relativ zum lokalen Repository
     */
    public static String getArtifactPath(ArtifactData data, String version) {
        // Rebuilds the path with another version while keeping the group, artifact, type and
        // classifier of data.
        return getArtifactPath(data.getGroupId(), data.getArtifactId(), version, data.getType(), data.getClassifier());
    }

    /**
     * erzeugt den Artifakt-Pfad im Lokalen Repository
     * @param groupId ID des Gruppenartefakts
     * @param artifactId ID des Artefakts
     * @param version Version des Artefakts
     * @param type Typ des Artefakts
     * @param classifier Classifier des Artefakts
     * @return Pfad relativ zum lokalen Repository
     */
    public static String getArtifactPath(String groupId, String artifactId, String version, String type,
                                         String classifier) {
        // E.g. org.foo, bar, 1.0, jar and classifier tests give org/foo/bar/1.0/bar-1.0-tests.jar.
        // A null or empty classifier leaves out the -tests part, while all other parts are
        // appended even when empty.
        StringBuilder builder = new StringBuilder();
        builder.append(groupId.replaceAll(GROUP_SEPARATOR_PATTERN, FILE_SEPARATOR));
        appendNonEmpty(builder, FILE_SEPARATOR, artifactId);
        appendNonEmpty(builder, FILE_SEPARATOR, version);
        appendNonEmpty(builder, FILE_SEPARATOR, artifactId);
        appendNonEmpty(builder, VERSION_SEPARATOR, version);
        appendIfNotEmpty(builder, CLASSIFIER_SEPARATOR, classifier);
        appendNonEmpty(builder, TYPE_SEPARATOR, type);
        return builder.toString();
    }

    /**
     * String.replace substitutes every occurrence of SNAPSHOT; e.g. 1.0-SNAPSHOT with timestamp TS
     * and build number 7 gives 1.0-TS-7.
     */
    public static String getSnapshotVersion(String version, String timestamp, String buildnumber) {
        return version.replace(VERSION_SNAPSHOT, timestamp)
                + VERSION_SEPARATOR + buildnumber;
    }

    /**
     * erzeugt den Artifakt-SNAPSHOT-Pfad im Lokalen Repository
     * @param data Daten des Artefakts
     * @param version Version des Artefakts
     * @param timestamp Zeitstempel der SNAPSHOT Version
     * @param buildnumber Buildnummer der SNAPSHOT Version
     * @return Pfad relativ zum lokalen Repository
     */
    public static String getSnapshotPath(ArtifactData data, String version, String timestamp, String buildnumber) {
        // The directory keeps the given version, while the file name uses the substituted snapshot
        // version plus the original classifier-type suffix; e.g. bar with suffix .jar and version
        // 1.0-SNAPSHOT gives org/foo/bar/1.0-SNAPSHOT/bar-1.0-TS-7.jar.
        StringBuilder builder = new StringBuilder();
        builder.append(data.getGroupArtifact());
        appendNonEmpty(builder, FILE_SEPARATOR, version);
        appendNonEmpty(builder, FILE_SEPARATOR, data.getArtifactId());
        appendNonEmpty(builder,VERSION_SEPARATOR,
                getSnapshotVersion(version, timestamp, buildnumber));
        builder.append(data.getClassifierType());
        return builder.toString();
    }

    /**
     * Same layout as getSnapshotPath, but both the directory and the substituted version come from
     * data's own version.
     */
    public static String getTimestampPath(ArtifactData data, String timestamp, String buildnumber) {
        StringBuilder builder = new StringBuilder();
        builder.append(data.getGroupArtifact());
        appendNonEmpty(builder, FILE_SEPARATOR, data.getVersion());
        appendNonEmpty(builder, FILE_SEPARATOR, data.getArtifactId());
        appendNonEmpty(builder,VERSION_SEPARATOR,
                getSnapshotVersion(data.getVersion(), timestamp, buildnumber));
        builder.append(data.getClassifierType());
        return builder.toString();
    }

    /**
     * Pfad zu den Versionsmetadaten im Remote-Repository
     * @param data Daten des Artefakts
     * @return Pfad zu den Metadaten relativ zum Repository-Server und Repository
     */
    public static String getVersionMetadataPath(ArtifactData data) {
        // E.g. org/foo/bar/1.0/maven-metadata.xml for the example artifact; the artifact-level
        // variants below leave out the version directory.
        return data.getGroupArtifact() + FILE_SEPARATOR
                + data.getVersion() + FILE_SEPARATOR
                + METADATA_FILE;
    }

    /**
     * Pfad zu den lokalen Versionsmetadaten im Remote-Repository
     * @param data Daten des Artefakts
     * @return Pfad zu den Metadaten relativ zum Repository-Server und Repository
     */
    public static String getVersionLocalMetadataPath(ArtifactData data) {
        return data.getGroupArtifact() + FILE_SEPARATOR
                + data.getVersion() + FILE_SEPARATOR
                + METADATA_FILE_LOCAL;
    }

    /**
     * Pfad zu den lokalen Artefactmetadaten im Remote-Repository
     * @param data Daten des Artefakts
     * @return Pfad zu den Metadaten relativ zum Repository-Server und Repository
     */
    public static String getArtifactLocalMetdataPath(ArtifactData data) {
        return data.getGroupArtifact() + FILE_SEPARATOR
                + METADATA_FILE_LOCAL;
    }

    /**
     * Pfad zu den Artefactmetadaten im Remote-Repository
     * @param data Daten des Artefakts
     * @return Pfad zu den Metadaten relativ zum Repository-Server und Repository
     */
    public static String getArtifactMetdataPath(ArtifactData data) {
        return data.getGroupArtifact() + FILE_SEPARATOR
                + METADATA_FILE;
    }

    /**
     * Erstelle eine URL mit dem Präfix
     *
     * @param data Daten des Artefakts
     * @param repositoryPrefix Präfix des Repositorys
     * @return das vollständige Pfad relativ zum Repository-Server
     */
    public static String getFullArtifactPath(ArtifactData data, String repositoryPrefix) {
        // replaceFirst takes a regex, but mvn: contains no special characters, so it removes the
        // first mvn: wherever it occurs in the path. The prefix is joined with a slash even if it
        // already ends with one.
        return repositoryPrefix + "/" + data.getPath().replaceFirst(MVN_PROTOCOL_PREFIX, "");
    }

    /**
     * Erzeugt eine URL aus der Basis-URL des Repositorys und dem Pfad im Repository
     * @param repositoryBase Basis-URL des Repositorys
     * @param pathInRepo Pfad im Repository
     * @return korrekte Zusammensetzung der beiden Teile mit Berücksichtigung der Slashes
     */
    public static String buildUrlInRepo(String repositoryBase, String pathInRepo) {
        // A separator is added only when the base has no trailing slash, so base and base/ both
        // give base/org/foo; a leading slash on pathInRepo is kept as given.
        StringBuilder sb = new StringBuilder();
        sb.append(repositoryBase);
        if (!repositoryBase.endsWith("/")) {
            sb.append(FILE_SEPARATOR);
        }
        sb.append(pathInRepo);
        return sb.toString();
    }

    /**
     * Bestimmt die Ziellokation auf dem lokalen Laufwerk für ein Artefakt aufgrund des Installationsverzeichnisses
     * und des Namens des Artefakts
     *
     * @param data Artifakt-Daten
     * @param ctx  Kontext des Downloaders
     * @return lokales Datenobjekt für Zieldatei
     */
    public static File getLocalDestination(ArtifactData data, DownloaderContext ctx) {
        return getDestination(data,ctx.getLocalInstallationDirectory());
    }

    /**
     * Returns null when no directory is configured. Both paths are made absolute and normalized
     * before the prefix test, and Path.startsWith compares whole name elements. So a path that
     * climbs out with .. segments, e.g. ../../../x/y/z.jar, throws IllegalArgumentException, and a
     * sibling directory such as inst2 does not count as inside inst.
     */
    private static File getDestination(ArtifactData data, String installationDirectoryName) {
        if (installationDirectoryName == null) {
            return null;
        }
        File localDestinationDir = new File(installationDirectoryName);
        File localDestination = new File(localDestinationDir, data.getPath());
        Path basePath = localDestinationDir.toPath().toAbsolutePath().normalize();
        if (!localDestination.toPath().toAbsolutePath().normalize().startsWith(basePath)) {
            throw new IllegalArgumentException("Incorrect format of artifact path data: outside of installation directory: "
                    + data.getPath());
        }
        return localDestination;
    }

    /**
     * Bestimmt die Ziellokation auf dem lokalen Laufwerk für ein Artefakt aufgrund des Installationsverzeichnisses
     * und des Namens des Artefakts
     *
     * @param data Artifakt-Daten
     * @param ctx  Kontext des Downloaders
     * @return lokales Datenobjekt für Zieldatei
     */
    public static File getDestination(ArtifactData data, DownloaderContext ctx) {
        return getDestination(data,ctx.getInstallationDirectory());
    }

    /**
     * Appends neither separator nor value when the value is null or empty; here it is used only
     * for the optional classifier.
     */
    private static void appendIfNotEmpty(StringBuilder builder, String separator, String value) {
        if (value != null && !value.isEmpty()) {
            builder.append(separator).append(value);
        }
    }

    /**
     * Appends separator and value without any check; a null value appends the text null.
     */
    private static void appendNonEmpty(StringBuilder builder, String separator, String value) {
        builder.append(separator).append(value);
    }
}
