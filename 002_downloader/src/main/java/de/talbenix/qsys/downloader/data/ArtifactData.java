/*
 * Parses a repository-layout path of the form group directories/artifactId/version/file name by
 * finding its last three slashes once, then derives every coordinate on demand from those offsets.
 * Equality and hashing use the whole path. equalsIgnoreVersion and compareTo look at the
 * group-and-artifact prefix and the classifier-plus-extension suffix, and compareTo then orders by
 * a numeric version comparison that ranks a snapshot above a release with the same numbers.
 */
package de.talbenix.qsys.downloader.data;

import java.util.ArrayList;
import java.util.Objects;
import java.util.StringTokenizer;

/**
 * Speichert Informationen über den Artefakt. Alle Daten werden nur in einer Zeichenkette zusammen gespeichert,
 * die einzelnen Bestandteile werden über Indizes daraus ermittelt.
 */
public class ArtifactData implements Comparable<ArtifactData> {
    private static final String SNAPSHOT = "-SNAPSHOT";

    private final String path;
    /**
     * Offsets of the last, second-to-last and third-to-last slash; together they split path into
     * group, artifactId, version and file name.
     */
    private final int fileIndex;
    private final int versionIndex;
    private final int artifactIndex;

    public static ArtifactData valueOf(String path) {
        return new ArtifactData(path);
    }

    public ArtifactData(String path) {
        if (path == null) {
            throw new IllegalArgumentException("Incorrect format of artifact path data");
        }
        this.path = path;
        // Each further lastIndexOf searches to the left of the previous slash; e.g.
        // org/foo/bar/1.0/bar-1.0-tests.jar gives fileIndex 15, versionIndex 11 and artifactIndex
        // 7, while a/b/c, with only two slashes, is rejected.
        fileIndex = path.lastIndexOf("/");
        if (fileIndex < 0) {
            throw new IllegalArgumentException("Incorrect format of artifact path data: no slash");
        }
        versionIndex = path.lastIndexOf("/", fileIndex - 1);
        if (versionIndex < 0) {
            throw new IllegalArgumentException("Incorrect format of artifact path data: no second slash");
        }
        artifactIndex = path.lastIndexOf("/", versionIndex - 1);
        if (artifactIndex < 0) {
            throw new IllegalArgumentException("Incorrect format of artifact path data: no third slash");
        }
    }


    public ArtifactData(String groupId, String artifactId, String version, String type, String classifier) {
        this(ArtifactDataUtils.getArtifactPath(groupId, artifactId, version, type, classifier));
    }

    public String getPath() {
        return path;
    }

    public String getGroupId() {
        // Turns the slash-separated group directories back into dotted form, e.g. org/foo into
        // org.foo.
        return path.substring(0, artifactIndex).replace(ArtifactDataUtils.FILE_SEPARATOR.charAt(0), '.');
    }

    public String getArtifactId() {
        return path.substring(artifactIndex + 1, versionIndex);
    }

    public String getVersion() {
        return path.substring(versionIndex + 1, fileIndex);
    }

    /**
     * A classifier is returned only when the suffix has a dot after its first character:
     * -tests.jar gives tests, while .jar gives an empty string because its dot is at position 0.
     */
    public String getClassifier() {
        String classifierType = getClassifierType();
        int dot = classifierType.indexOf('.');
        return dot > 0 ? classifierType.substring(1, dot) : "";
    }

    /**
     * Takes everything after the first dot, so -tests.jar gives jar and .tar.gz gives tar.gz; a
     * suffix without a dot gives an empty type.
     */
    public String getType() {
        String classifierType = getClassifierType();
        int dot = classifierType.indexOf('.');
        return dot >= 0 ? classifierType.substring(dot + 1) : "";
    }

    public String getGroupArtifact() {
        return path.substring(0, versionIndex);
    }

    public String getClassifierType() {
        // Der Dateiname beginnt mit "artifactId-version", dessen Länge
        // (versionIndex - artifactIndex) + (fileIndex - versionIndex) - 1 beträgt
        return path.substring(2 * fileIndex - artifactIndex);
    }

    @Override
    public String toString() {
        return "ArtifactData{" + path + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ArtifactData that = (ArtifactData) o;
        return path.equals(that.path);
    }

    /**
     * Vergleicht zwei Artefakte nur auf Basis von Group, Artifact, Classifier und Typ, Version wird ignoriert
     * @param o ein anderes Objekt, das mit <b>this</b> verglichen werden soll
     * @return <true> wenn die beiden Objekte gleich sind unter der Bedingung, dass <b>version</b> ignoriert wird
     */
    public boolean equalsIgnoreVersion(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ArtifactData that = (ArtifactData) o;
        // Two versions of one artifact, e.g. bar 1.0 and bar 2.0 both as .jar, are equal here,
        // although equals tells them apart.
        return Objects.equals(getGroupArtifact(), that.getGroupArtifact())
                && Objects.equals(getClassifierType(), that.getClassifierType());
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    /**
     * Vergleicht 2 Objekte anhand deren Werten:<br/>
     * 1. groupArtifact<br/>
     * 2. classifierType<br/>
     * 3. version
     *
     * @param other das Objekt, mit dem <b>this</b> zu vergleichen ist
     * @return einen Wert einer Vorzeichenfunktion <br/>
     *   1 - <b>this</b> > other<br/>
     *   0 - <b>this</b> = other<br/>
     *   -1 - <b>this</b> < other
     */
    @Override
    public int compareTo(ArtifactData other) {
        // Versions are compared only when the group, artifact and classifier-type all match, so
        // sorting keeps all versions of one artifact next to each other.
        int result = getGroupArtifact().compareTo(other.getGroupArtifact());
        if (result != 0) {
            return result;
        }
        result = getClassifierType().compareTo(other.getClassifierType());
        if (result != 0) {
            return result;
        }
        return compareVersions(getVersion(), other.getVersion());
    }

    /**
     * Compares numeric parts pairwise up to the length of the shorter list; e.g. 1.10 ranks above
     * 1.9 because 10 > 9, where a plain string comparison would rank it lower.
     */
    private int compareVersions(String v1, String v2) {
        ArrayList<Integer> v1parts = prepareVersion(v1);
        ArrayList<Integer> v2parts = prepareVersion(v2);
        int length = Math.min(v1parts.size(), v2parts.size());
        for (int i = 0; i < length; i++) {
            int diff = v1parts.get(i) - v2parts.get(i);
            if (diff != 0) {
                return Integer.signum(diff);
            }
        }

        // The snapshot test ignores case; when the leading numbers are equal and only one side is
        // a snapshot, 1.0-SNAPSHOT ranks above 1.0.
        boolean isV1Snapshot = v1.toUpperCase().contains(SNAPSHOT);
        if (isV1Snapshot ^ v2.toUpperCase().contains(SNAPSHOT)) {
            // V1 is snapshot while V2 is not or vice versa
            // If V1 is snapshot : V1 > V2
            // If V2 is snapshot : V1 < V2
            return isV1Snapshot ? 1 : -1;
        }

        // The final tie-break is string length, so 1.2 ranks below 1.2.0, and equal-length
        // versions with the same numbers, e.g. 1.0-a and 1.0-b, compare as 0.
        return Integer.signum(v1.length() - v2.length());
    }

    /**
     * Cuts the version at the first underscore, then at the first hyphen, and parses dot-separated
     * numbers up to the first non-numeric token; e.g. 1.2.3-SNAPSHOT gives [1, 2, 3], 1.2.RC1
     * gives [1, 2], and a version starting with a letter gives an empty list.
     */
    private ArrayList<Integer> prepareVersion(String version) {
        int index = version.indexOf('_');
        if (index >= 0) {
            version = version.substring(0, index);
        }
        index = version.indexOf('-');
        if (index >= 0) {
            version = version.substring(0, index);
        }

        ArrayList<Integer> parts = new ArrayList<>();
        StringTokenizer st = new StringTokenizer(version, ".");
        while (st.hasMoreTokens()) {
            try {
                parts.add(Integer.parseInt(st.nextToken()));
            } catch (NumberFormatException ex) {
                break;
            }
        }

        return parts;
    }
}
