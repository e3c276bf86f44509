/*
 * Declares the contract for fetching artifacts into local storage and for guarding that storage
 * with file-system locks. There are four download overloads: the artifact location is given either
 * as a URL or as a string, and each form exists with and without a lock handle supplied by the
 * caller. Locks can be created for three scopes: one file, the whole target directory, and the
 * local target directory. Lock handle parameters are typed as AutoCloseable, so either a
 * FileSystemLockHolder, which implements AutoCloseable, or a single FileSystemLock can be passed.
 */
package de.talbenix.qsys.downloader.api;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * The plain download overloads declare only IOException, while the locked ones and
 * createFileSystemLock, createArtifactLock and createLocalArtifactLock also declare
 * InterruptedException. Return types differ by method: createFileSystemLock and
 * createArtifactLock(boolean) return a FileSystemLock, which adds locked() to ask whether the lock
 * is held. createArtifactLock(), createLocalArtifactLock(boolean) and createFileSystemLockHolder
 * return only AutoCloseable, so a caller can do nothing with those results except close them.
 */
public interface ArtifactDownloader {
    /**
     * erzeugt einen Dateisystemsperre- und Dateiliste-Halter
     * @return Halter für Dateisystemsperren
     */
    AutoCloseable createFileSystemLockHolder();

    /**
     * Ermittelt die lokale Position des Artefakts in der Repositoriumliste heruntergeladen und
     * lokal zugänglich macht
     *
     * @param artifactUrl URL des Artefakts
     * @return lokale Position des Artefakts
     * @throws IOException bei I/O-Problemen beim Transfer
     */
    File downloadArtifact(URL artifactUrl) throws IOException;

    /**
     * Ermittelt die lokale Position des Artefakts in der Repositoriumliste heruntergeladen und
     * lokal zugänglich macht
     *
     * @param lockHandler eine aktive Sperre
     * @param artifactUrl URL des Artefakts
     * @return lokale Position des Artefakts
     * @throws IOException bei I/O-Problemen beim Transfer
     * @throws InterruptedException bei Programmabbruch
     */
    File downloadArtifactWithLock(URL artifactUrl, AutoCloseable lockHandler) throws IOException, InterruptedException;

    /**
     * Ermittelt die lokale Position des Artefakts in der Repositoriumliste heruntergeladen und
     * lokal zugänglich macht
     *
     * @param artifactUrl URL des Artefakts
     * @return lokale Position des Artefakts
     * @throws IOException bei I/O-Problemen beim Transfer
     */
    File downloadArtifact(String artifactUrl) throws IOException;

    /**
     * Ermittelt die lokale Position des Artefakts in der Repositoriumliste heruntergeladen und
     * lokal zugänglich macht
     *
     * @param artifactUrl URL des Artefakts
     * @param lockHandler eine aktive Sperre
     * @return lokale Position des Artefakts
     * @throws IOException bei I/O-Problemen beim Transfer
     * @throws InterruptedException bei Programmabbruch
     */
    File downloadArtifactWithLock(String artifactUrl, AutoCloseable lockHandler) throws IOException, InterruptedException;


    /**
     * Liefert eine Sperre für ein Dateisytem-Element
     *
     * @param jarFile Datei, die zu sperren ist
     * @param wait falls <code>true</code> wartet, bis die Sperre erworben worden ist (entweder von anderen oder war schon da)
     * @return Sperre für ein Dateisytem-Element
     * @throws IOException bei I/O-Problemen
     * @throws InterruptedException bei Programmabbruch
     */
    FileSystemLock createFileSystemLock(final File jarFile, boolean wait) throws IOException, InterruptedException;

    /**
     * Liefert eine Sperre für das Zielverzeichnis aller Artefake aus der Konfiguration.
     * Diese Sperre stellt sicher, dass nur ein Prozess auf dem Rechner zur gleichen Zeit
     * die Artefakte herunterladen kann. Verhindert ein Race Condition auf dem Zielverzeichnis.
     * @param wait falls <code>true</code> wartet, bis die Sperre erworben worden ist (entweder von anderen oder war schon da)
     * @return Sperre für das Zielverzeichnis
     * @throws IOException bei I/O-Problemen
     * @throws InterruptedException bei Programmabbruch
     */
    FileSystemLock createArtifactLock(boolean wait) throws IOException, InterruptedException;

    /**
     * Liefert eine Sperre für das Zielverzeichnis aller Artefake aus der Konfiguration.
     * Diese Sperre stellt sicher, dass nur ein Prozess auf dem Rechner zur gleichen Zeit
     * die Artefakte herunterladen kann. Verhindert ein Race Condition auf dem Zielverzeichnis.
     * @return Sperre für das Zielverzeichnis
     * @throws IOException bei I/O-Problemen
     * @throws InterruptedException bei Programmabbruch
     */
    AutoCloseable createArtifactLock() throws IOException, InterruptedException;

    /**
     * Liefert eine Sperre für das lokale Zielverzeichnis aller Artefake aus der Konfiguration.
     * Diese Sperre stellt sicher, dass nur ein Prozess auf dem Rechner zur gleichen Zeit
     * die Artefakte herunterladen kann. Verhindert ein Race Condition auf dem Zielverzeichnis.
     * @param wait falls <code>true</code> wartet, bis die Sperre erworben worden ist (entweder von anderen oder war schon da)
     * @return Sperre für das Zielverzeichnis
     * @throws IOException bei I/O-Problemen
     * @throws InterruptedException bei Programmabbruch
     */
    AutoCloseable createLocalArtifactLock(boolean wait) throws IOException, InterruptedException;

}
