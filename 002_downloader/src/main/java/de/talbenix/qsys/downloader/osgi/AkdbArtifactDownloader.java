/*
 * Downloads Maven-style artifacts into an installation directory and reuses installed copies whose
 * SHA-1 matches the server's checksum. An optional local installation directory comes first: a
 * valid copy found only in the main directory is copied into it, and a fresh download goes to the
 * local directory before being copied to the main one. The lock-aware entry points run the
 * download in restricted mode while the caller holds no lock, so any step that would write returns
 * null instead. The caller then acquires a "semaphor" directory lock and tries again. The server
 * checksum of the artifact in progress is kept in an instance field that each download call resets
 * and that the checking, verifying and sidecar-writing helpers all read, so calls on one instance
 * must not overlap.
 */
package de.talbenix.qsys.downloader.osgi;

import de.talbenix.qsys.downloader.PropertyKeys;
import de.talbenix.qsys.downloader.api.ArtifactDownloader;
import de.talbenix.qsys.downloader.api.FileSystemLock;
import de.talbenix.qsys.downloader.api.FileSystemLockHolder;
import de.talbenix.qsys.downloader.data.ArtifactData;
import de.talbenix.qsys.downloader.data.ArtifactDataUtils;
import de.talbenix.qsys.downloader.data.ArtifactUrls;
import de.talbenix.qsys.downloader.download.AbstractFileDownloader;
import de.talbenix.qsys.downloader.download.DownloadData;
import de.talbenix.qsys.downloader.download.DownloaderContext;
import de.talbenix.qsys.downloader.download.DownloaderUtils;
import de.talbenix.qsys.downloader.download.FileUtilsDownloader;
import de.talbenix.qsys.downloader.download.InputStreamWrapper;
import de.talbenix.qsys.downloader.download.NoOpInputStreamWrapper;
import de.talbenix.qsys.downloader.logging.LogHelper;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;

/**
 * OSGi component; the framework calls activate and deactivate, while the constructors let callers
 * outside OSGi supply the configuration directly.
 */
@Component
public class AkdbArtifactDownloader implements ArtifactDownloader
{
    /**
     * Used twice: as the number of rounds in downloadArtifactWithLock and as the starting retry
     * limit in checkDestinationForUpdate.
     */
    private static final int UEBERPRUEFUNGSVERSUCHE = 3;

    private static final LogHelper log = new LogHelper(AkdbArtifactDownloader.class);

    /**
     * Kept only between activate and deactivate; init reads the framework properties through it.
     */
    private BundleContext bundleContext;

    /**
     * Set by a constructor or lazily by init; once set, init never rebuilds it.
     */
    private DownloaderContext ctx;

    /**
     * Server SHA-1 of the artifact being processed, either as raw digest bytes or as text from a
     * .sha1 file; null means no checksum is known, so local files are accepted unverified and
     * sidecars are removed.
     */
    private byte[] remoteSha1Content;

    /**
     * Counts only downloads that passed the file and checksum checks, not reuses of installed
     * copies.
     */
    private int downloadCount = 0;

    public AkdbArtifactDownloader()
    {
        // No-arg-constructor erforderlich
    }

    public AkdbArtifactDownloader(String repoUrlsString, String installationDirectory)
    {
        // No local installation directory, so every file goes straight to the main installation
        // directory.
        ctx = new DownloaderContext(repoUrlsString, installationDirectory, null);
    }

    public AkdbArtifactDownloader(DownloaderContext ctx)
    {
        this.ctx = ctx;
    }

    @Activate
    void activate(BundleContext bundleContext)
    {
        this.bundleContext = bundleContext;
    }

    @Deactivate
    void deactivate(BundleContext bundleContext)
    {
        this.bundleContext = null;
    }

    /**
     * Builds ctx from framework properties on first use; repository URLs and installation
     * directory are required, the local directory may be absent; with neither ctx nor
     * bundleContext it throws IllegalStateException.
     */
    private void init()
    {
        if (ctx != null)
            return;

        String repoUrlsString = null;
        String installDirString = null;
        String localInstallDirString = null;

        if (bundleContext != null)
        {
            repoUrlsString = bundleContext.getProperty(PropertyKeys.MVN_REPOSITORIES_URL_LIST);
            installDirString = bundleContext.getProperty(PropertyKeys.QAWR_INSTALLATION_DIR_KEY);
            localInstallDirString = bundleContext.getProperty(PropertyKeys.QAWR_LOCAL_INSTALLATION_DIR_KEY);

            if (repoUrlsString == null)
                throw new IllegalStateException("Konnte RepoUrl-Konfiguration nicht aus Framework-Properties ermitteln. (Property-Key: org.ops4j.pax.url.mvn.repositories)");

            if (installDirString == null)
                throw new IllegalStateException("Konnte InstallDir-Konfiguration nicht aus Framework-Properties ermitteln. (Property-Key: de.talbenix.qsys.anwendungsrahmen.installation.directory)");

            LogHelper.setDefaultLogLevel(bundleContext.getProperty(PropertyKeys.LAUNCHER_LOGGER_THRESHOLD));

            log.info("(OSGi) Verwendete Repository-URLs zum Download von Artefakten: %s", repoUrlsString);
            log.info("(OSGi) Verwendetes Installationsverzeichnis: %s", installDirString);
            ctx = new DownloaderContext(repoUrlsString, installDirString, localInstallDirString);
        }

        if (ctx == null)
            throw new IllegalStateException("Die notwendigen Properties für die URLs zu den Repositories und das Installations-Verzeichnis sind weder gesetzt worden, noch konnten sie ermittelt werden.");
    }

    @Override
    public File downloadArtifact(URL url) throws IOException
    {
        return downloadArtifact(url.toExternalForm());
    }

    @Override
    public File downloadArtifact(String url) throws IOException
    {
        ArtifactData artifactData = DownloaderUtils.parseArtifactStringToPathData(url);
        // Both restriction flags false: this path downloads whenever needed, without any lock.
        return downloadArtifact(url, artifactData, false, false);
    }

    @Override
    public File downloadArtifactWithLock(URL url, AutoCloseable holder) throws IOException, InterruptedException
    {
        return downloadArtifactWithLock(url.toExternalForm(), holder);
    }

    @Override
    public File downloadArtifactWithLock(String url, AutoCloseable holder) throws IOException, InterruptedException
    {
        init();
        log.info("Artefakt zum Herunterladen: '%s'", url);
        ArtifactData artifactData = DownloaderUtils.parseArtifactStringToPathData(url);
        // The holder must really be a FileSystemLockHolder, for example one from
        // createFileSystemLockHolder, or the cast throws ClassCastException.
        return downloadArtifactWithLock(url, artifactData, (FileSystemLockHolder) holder);
    }

    /**
     * With a local directory and no locks, round one returns null at the stale local copy, round
     * two gets past it with the local lock but returns null before downloading into the main
     * directory, and round three has both locks; three rounds therefore cover the worst case.
     */
    public File downloadArtifactWithLock(String url, ArtifactData artifactData, FileSystemLockHolder holder) throws IOException, InterruptedException
    {
        for (int i = 0; i < UEBERPRUEFUNGSVERSUCHE; i++)
        {
            File result = downloadArtifactInternal(url, artifactData, holder);
            if (result != null)
            {
                return result;
            }
            // Ohne Ergebnis: zuerst das lokale, sonst das globale Lock anfordern
            if (ctx.getLocalInstallationDirectory() != null && holder.getLocalLock() == null)
            {
                log.debug("LocalLock anfordern bei Artefakt %s", url);
                holder.replaceLocalLock(createLocalArtifactLock(true));
            }
            else
            {
                log.debug("Lock anfordern bei Artefakt %s", url);
                holder.replaceLock(createArtifactLock(true));
            }
        }
        // Reached only if three rounds all returned null.
        throw new IllegalStateException("BUG: Zu viele Versuche, erstes Lock zu erhalten");
    }

    /**
     * Returns null when a write is needed but the matching lock is absent; a lock missing from the
     * holder is what makes the corresponding download restricted.
     */
    private File downloadArtifactInternal(String url, ArtifactData requiredArtifactData, FileSystemLockHolder holder) throws IOException, InterruptedException
    {
        // Vorhandene, aber nicht gesperrte Locks so lange neu anfordern, bis sie gesperrt sind
        while (
                (holder.getLock() != null && !holder.getLock().locked()) ||
                        (holder.getLocalLock() != null && !holder.getLocalLock().locked()))
        {
            // Each lock that is held but not locked is replaced by a new one created with mehrmals
            // set to true.
            if (holder.getLock() != null)
            {
                log.debug("Lock wiederholt anfordern bei Artefakt %s", url);
                holder.replaceLock(createArtifactLock(true));
            }
            if (holder.getLocalLock() != null)
            {
                log.debug("LocalLock wiederholt anfordern bei Artefakt %s", url);
                holder.replaceLocalLock(createLocalArtifactLock(true));
            }
        }
        // A missing global lock restricts the main directory, a missing local lock restricts the
        // local directory.
        return downloadArtifact(url, requiredArtifactData, holder.getLock() == null, holder.getLocalLock() == null);
    }

    private File downloadArtifact(String url, ArtifactData artifactData, boolean restricted, boolean localRestricted) throws IOException
    {
        init();
        AbstractFileDownloader downloader = new FileUtilsDownloader();
        // Cleared so that a checksum from an earlier artifact cannot leak into this one.
        this.remoteSha1Content = null;
        DownloadData data = ctx.getDownloadData(artifactData);
        ArtifactData maxVersion;
        // If the requested version is unknown but a highest known version exists, that version is
        // used instead and everything below, including the returned file, refers to it.
        if (data == null && (maxVersion = ctx.getMaxVersionByArtifactPathData(artifactData)) != null)
        {
            log.warn("Artifact with path %s doesn't exists on server. Will be used artifact with path %s",
                    artifactData.getPath(), maxVersion.getPath());
            artifactData = maxVersion;
            data = ctx.getDownloadData(maxVersion);
        }

        ArtifactUrls artifactUrls = null;
        // Known download data supplies the checksum directly; otherwise the source repository is
        // resolved and its .sha1 file is fetched, and remoteSha1Content stays null when there is
        // no .sha1 URL.
        if (data != null)
        {
            this.remoteSha1Content = data.getSha1();
        }
        else
        {
            artifactUrls = new ArtifactUrls(ctx, artifactData);
            artifactUrls.resolveSourceRepo(downloader);
            URL sha1Url = artifactUrls.getSha1Url();
            if (sha1Url != null)
            {
                log.debug("Download remote sha1 file '%s' content", sha1Url.toExternalForm());
                this.remoteSha1Content = downloader.downloadByteArray(sha1Url);
            }
        }
        // Local copy is checked first; checkDestinationForUpdate may already have deleted a stale
        // file before null is returned for the missing local lock.
        File localDestination = ArtifactDataUtils.getLocalDestination(artifactData, ctx);
        File localInstalledSha1 = null;
        if (localDestination != null)
        {
            prepareTargetDir(url, localDestination);
            localInstalledSha1 = new File(localDestination.getAbsolutePath() + ArtifactUrls.CHECKSUM_FILE_EXTENSION);
            byte[] sha1Content = readLocalSha1Content(localInstalledSha1);
            // false means the installed file is valid and is returned as is.
            if (!checkDestinationForUpdate(localDestination, localInstalledSha1, sha1Content, artifactData))
            {
                return localDestination;
            }
            else if(localRestricted)
            {
                return null;
            }
        }

        // prepareTargetDir throws if an existing path here is not a readable, writable regular
        // file.
        File destination = ArtifactDataUtils.getDestination(artifactData, ctx);
        prepareTargetDir(url, destination);
        File installedSha1 = new File(destination.getAbsolutePath() + ArtifactUrls.CHECKSUM_FILE_EXTENSION);
        byte[] sha1Content = readLocalSha1Content(installedSha1);
        // A valid main copy is copied to the local directory along with its sidecar, so the next
        // call finds it there.
        if (!checkDestinationForUpdate(destination, installedSha1, sha1Content, artifactData))
        {
            if (localDestination != null)
            {
                FileUtils.copyFile(destination, localDestination);
                writeNewChecksum(localInstalledSha1);
                return new File(localDestination.getAbsolutePath());
            }
            else
            {
                return destination;
            }
        }
        else if(restricted)
        {
            return null;
        }

        // Still null only when known download data supplied the checksum, so the repository is
        // then taken from that data's URL.
        if (artifactUrls == null)
        {
            artifactUrls = new ArtifactUrls(ctx, artifactData);
            if (data == null)
            {
                artifactUrls.resolveSourceRepo(downloader);
            }
            else
            {
                artifactUrls.resolveKnownSourceRepo(downloader, data.getUrl());
            }
        }

        // Downloads into the local directory when there is one; the main copy is filled by copying
        // only after verification.
        File downloadDestination = localDestination != null ? localDestination: destination;
        InputStreamWrapper wrapper = new NoOpInputStreamWrapper();

        log.info("Lade Artefakt '%s' von URL '%s' nach '%s'", artifactData.toString(), artifactUrls.getSourceUrl().toExternalForm(), downloadDestination.getAbsolutePath());
        downloader.downloadFile(artifactUrls.getSourceUrl(), downloadDestination, wrapper);
        // Guards against a download call that returned without producing a regular file.
        if (!downloadDestination.isFile())
        {
            throw new IOException("Lokale Datei '" + downloadDestination.getAbsolutePath() + "' wurde nicht geladen.");
        }
        // Verified only when a server checksum exists; a mismatching file is deleted so a later
        // call does not reuse it.
        if (this.remoteSha1Content != null && !matchesRemoteChecksum(downloadDestination))
        {
            Files.deleteIfExists(downloadDestination.toPath());
            throw new IOException("Pruefsumme der geladenen Datei '" + downloadDestination.getAbsolutePath() + "' stimmt nicht mit der Pruefsumme des Servers fuer das Artefakt '" + artifactData + "' ueberein.");
        }
        // Local sidecar is written first, then the verified file is copied to the main directory,
        // which gets its sidecar last.
        if (localDestination != null)
        {
            writeNewChecksum(localInstalledSha1);
            FileUtils.copyFile(localDestination, destination);
        }
        writeNewChecksum(installedSha1);
        this.downloadCount++;
        return new File(downloadDestination.getAbsolutePath());
    }

    /**
     * Missing or null targets pass because they are about to be created; only an existing path
     * that is not a readable, writable regular file is rejected.
     */
    private void prepareTargetDir(String sourcePath, File targetDestination) throws IOException
    {
        if (targetDestination == null)
        {
            return;
        }
        if (!targetDestination.exists())
        {
            return;
        }

        log.info("Zieldatei: '%s'", targetDestination.getAbsolutePath());

        boolean notFile = !targetDestination.isFile();
        boolean cantRead = !targetDestination.canRead();
        boolean cantWrite = !targetDestination.canWrite();

        log.debug("Artifact: '%s', isFile: '%b', canRead: '%b', canWrite: '%b'", sourcePath, !notFile, !cantRead, !cantWrite);

        if (notFile || cantRead || cantWrite)
        {
            throw new IOException("Zielpfad '" + targetDestination.getAbsolutePath() + "' existiert, ist keine Datei oder kann nicht zugegrifffen werden. Bitte überprüfen Sie ihr Installationsverzeichnis und benachrichtigen Sie den technischen Support.");
        }
    }

    public int getDownloadCount()
    {
        return downloadCount;
    }

    /**
     * Returns the raw sidecar bytes, or null when the sidecar is missing or not a regular file.
     */
    private byte[] readLocalSha1Content(File localSha1) throws IOException
    {
        byte[] localSha1Content = null;
        if (localSha1.exists() && localSha1.isFile())
        {
            log.debug("Local sha1 file exists");
            localSha1Content = FileUtils.readFileToByteArray(localSha1);
        }
        return localSha1Content;
    }

    /**
     * Prüft, ob eine komplette Aktualisierung des lokalen Artefakts erfolgen muss.
     *
     * @param destination  Ziel-File
     * @param localSha1Content Aktueller Inhalt des sha1-Files
     * @return true, wenn der aktuelle Inhalt ungültig ist und deswegen vom Server erneut geladen werden soll
     * @throws IOException
     */
    private boolean checkDestinationForUpdate(File destination, File destinationSha1, byte[] localSha1Content, ArtifactData artifactData) throws IOException
    {
        // An IOException from the inner check triggers a retry after a short wait instead of
        // failing the download.
        Random rnd = null;
        int counter = 0;
        long fileSize = -1;
        int maxTests = UEBERPRUEFUNGSVERSUCHE;
        // Example with limit 3: failure one at 100 bytes records 100, failure two at 200 bytes
        // raises the limit to 4, failure three at 200 changes nothing, and failure four returns
        // true.
        while (true)
        {
            counter++;
            try
            {
                boolean result = checkDestinationForUpdateInner(destination, destinationSha1, localSha1Content, artifactData);
                if (counter > 1)
                {
                    log.info("Überprüfung %s für Artefakt %s erfolgreich.", counter, artifactData);
                }
                return result;
            }
            catch (IOException e)
            {
                log.error(String.format("Überprüfung %d für Artefakt %s fehlgeschlagen: "+e.getMessage(), counter, artifactData), e);

                // Falls die Datei zwischen zwei Versuchen wächst, wird pro Wachstum
                // ein zusätzlicher Versuch erlaubt
                if (destination.exists() && destination.length() > fileSize)
                {
                    // The first recorded size only sets the baseline; only later growth earns an
                    // extra try.
                    if (fileSize > -1)
                    {
                        maxTests++;
                        log.info("Artefakt %s wächst an, Maximalzähler auf %s erhöht!", artifactData, maxTests);
                    }
                    fileSize = destination.length();
                }

                try
                {
                    // Warte jeweils eine Sekunde (+/- 0,5 Sekunde), bis der lesende Zugriff hoffentlich erlaubt wird
                    if (rnd == null)
                    {
                        rnd = new Random();
                    }
                    // Waits between 500 and 1499 ms; an interrupt ends the check with an
                    // InterruptedIOException and keeps the thread's interrupt status.
                    Thread.sleep(500 /* Mindest-wartezeit */ + rnd.nextInt(1000 /* Zufallsanteil */));
                }
                catch (InterruptedException e1)
                {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Überprüfung für Artefakt " + artifactData + " unterbrochen");
                }


                // The wait happens even before this final return true, which lets the caller
                // download again.
                if (counter >= maxTests)
                {
                    // Nach den maximalen Versuchen wird eine Aktualisierung angenommen
                    return true;
                }
            }
        }
    }
    /**
     * Returns false to keep the existing file and true to download; a missing file always yields
     * true.
     */
    private boolean checkDestinationForUpdateInner(File destination, File destinationSha1, byte[] localSha1Content, ArtifactData artifactData) throws IOException
    {
        if (destination.exists())
        {
            log.debug("Destination file '%s' exists", destination.getAbsolutePath());
            // Fast path compares the stored sidecar with the server checksum byte for byte,
            // without reading the artifact.
            if (this.remoteSha1Content != null && localSha1Content != null)
            {
                if (Arrays.equals(this.remoteSha1Content, localSha1Content))
                {
                    log.info("Lokale Pruefsumme (1) stimmt mit der Pruefsumme des Servers fuer das Artefakt '%s' ueberein. Es wird kein Download durchgefuehrt.", artifactData);
                    return false;
                }
                log.info("Lokale Pruefsumme (1) unterscheidet sich von der Pruefsumme des Servers fuer das Artefakt '%s'.", artifactData);
            }

            // Without a server checksum the existing file is kept unverified.
            if (this.remoteSha1Content == null)
            {
                log.warn("Fuer das lokal vorhandene Artefakt '%s' wurden keine Prüfsummeninformationen gefunden. Es konnte somit nicht auf Korrektheit ueberprueft werden. Verwende lokales Artefakt.", artifactData);
                return false;
            }

            if (destination.exists())
            {
                try
                {
                    // SHA-1 digest of the file, compared with remoteSha1Content as raw bytes or as
                    // the hex text of a .sha1 file.
                    if (!matchesRemoteChecksum(destination))
                    {
                        log.info("Lokale frisch berechnete Pruefsumme unterscheidet sich von der Pruefsumme des Servers fuer das Artefakt '%s'.", artifactData);
                    }
                    else
                    {
                        log.info("Lokale Pruefsumme (2) wurde frisch berechnet und stimmt mit der Pruefsumme des Servers fuer das Artefakt '%s' ueberein. Es wird kein Download durchgefuehrt.", artifactData);
                        // Digest matches: a missing sidecar is written and the file kept.
                        if (!destinationSha1.exists())
                        {
                            writeNewChecksum(destinationSha1);
                            return false;
                        }
                        else
                        {
                            // Sidecar is read again because another process may have written it
                            // since localSha1Content was read; if it still differs from the server
                            // checksum, the file is deleted below even though its digest matched.
                            byte[] rereadSha1Content = readLocalSha1Content(destinationSha1);
                            if (Arrays.equals(this.remoteSha1Content, rereadSha1Content))
                            {
                                log.info("Lokale Pruefsumme (3) wurde letztendlich doch entdeckt und stimmt mit der Pruefsumme des Servers fuer das Artefakt '%s' ueberein. Es wird kein Download durchgefuehrt.", artifactData);
                                return false;
                            }
                        }
                    }
                }
                catch (IOException e)
                {
                    log.error("Die erneute Prüfsummenberechnung (3) ist gescheitert, es wird versucht, die lokale Datei zu entfernen und einen Re-Download anzustossen.", e);
                }

                // Reached on a digest mismatch, a failed digest, or a matching digest with a
                // differing sidecar.
                log.debug("Delete destination file '%s'", destination.getAbsolutePath());
                try
                {
                    // A file already gone counts as deleted; any other deletion failure is
                    // wrapped, and the retry loop in checkDestinationForUpdate catches it.
                    Files.delete(destination.toPath());
                }
                catch (NoSuchFileException e)
                {
                    // Datei wurde bereits gelöscht
                    return true;
                }
                catch (IOException e)
                {
                    throw new IOException("Lokale Datei '" + destination.getAbsolutePath() + "' konnte nicht geloescht werden: " + e.getMessage(), e);
                }
            }
        }
        return true;
    }

    /**
     * Keeps the sidecar in step with remoteSha1Content; with no server checksum it removes the
     * sidecar so no outdated checksum stays behind.
     */
    private void writeNewChecksum(File localSha1) throws IOException
    {
        if (this.remoteSha1Content == null)
        {
            try
            {
                if (localSha1.exists())
                {
                    Files.delete(localSha1.toPath());
                }
            }
            catch (IOException e)
            {
                throw new IOException("Lokale Datei '" + localSha1.getAbsolutePath() + "' konnte nicht geloescht werden: " + e.getClass() + ": " + e.getMessage(), e);
            }
            return;
        }
        // One retry: on failure the old sidecar is deleted and written again, and only a second
        // failure is reported.
        try
        {
            doWriteNewChecksum(localSha1);
        }
        catch (IOException e)
        {
            try
            {
                if (localSha1.exists())
                {
                    Files.delete(localSha1.toPath());
                }
                doWriteNewChecksum(localSha1);
            }
            catch (IOException e1)
            {
                throw new IOException("Lokale Datei '" + localSha1.getAbsolutePath() + "' konnte nicht aktualisiert werden: " + e1.getClass() + ": " + e1.getMessage(), e1);
            }
        }
    }

    /**
     * Accepts two forms of server checksum: the raw digest bytes, or text whose first
     * whitespace-separated token equals the lowercase hex digest, ignoring case, such as a .sha1
     * file of the form "<hex digest>  name.jar".
     */
    private boolean matchesRemoteChecksum(File file) throws IOException
    {
        byte[] digest = new DigestUtils("SHA-1").digest(file);
        if (Arrays.equals(this.remoteSha1Content, digest))
        {
            return true;
        }
        // Read as ASCII because .sha1 files hold hex text; empty content yields an empty token
        // that never matches.
        String[] parts = new String(this.remoteSha1Content, StandardCharsets.US_ASCII).trim().split("\\s+");
        return parts.length > 0 && Hex.encodeHexString(digest).equalsIgnoreCase(parts[0]);
    }

    private void doWriteNewChecksum(File localSha1) throws IOException
    {
        FileUtils.writeByteArrayToFile(localSha1, this.remoteSha1Content);
        log.debug("Write remote sha1 file to local '%s'", localSha1.getAbsolutePath());
    }

    /**
     * mehrmals is passed through unchanged to AkdbFileSystemLock.
     */
    @Override
    public FileSystemLock createFileSystemLock(File verzeichnis, boolean mehrmals) throws IOException, InterruptedException
    {
        return new AkdbFileSystemLock(verzeichnis, mehrmals);
    }

    /**
     * ctx must already be set, by a constructor or an earlier init call; the lock lives in a
     * "semaphor" subdirectory of the installation directory, created if missing and rejected if it
     * exists as a file.
     */
    @Override
    public FileSystemLock createArtifactLock(boolean mehrmals) throws IOException, InterruptedException
    {
        File semaphorverzeichnis = new File(ctx.getInstallationDirectory(), "semaphor");
        if (semaphorverzeichnis.exists())
        {
            if (!semaphorverzeichnis.isDirectory())
            {
                throw new IOException("Semaphorverzeichnis ist kein Verzeichnis!");
            }
        }
        else
        {
            semaphorverzeichnis.mkdirs();
        }
        return new AkdbFileSystemLock(semaphorverzeichnis, mehrmals);
    }

    /**
     * Same as createArtifactLock but under the local installation directory; returns null when
     * none is configured.
     */
    @Override
    public FileSystemLock createLocalArtifactLock(boolean mehrmals) throws IOException, InterruptedException
    {
        if(ctx.getLocalInstallationDirectory() != null)
        {
            File semaphorverzeichnis = new File(ctx.getLocalInstallationDirectory(), "semaphor");
            if (semaphorverzeichnis.exists())
            {
                if (!semaphorverzeichnis.isDirectory())
                {
                    throw new IOException("Semaphorverzeichnis ist kein Verzeichnis!");
                }
            }
            else
            {
                semaphorverzeichnis.mkdirs();
            }
            return new AkdbFileSystemLock(semaphorverzeichnis, mehrmals);
        }
        return null;
    }

    /**
     * Always uses mehrmals set to true.
     */
    @Override
    public AutoCloseable createArtifactLock() throws IOException, InterruptedException {
        return this.createArtifactLock(true);
    }

    /**
     * Creates a new, empty holder for downloadArtifactWithLock.
     */
    @Override
    public AutoCloseable createFileSystemLockHolder() {
        return new FileSystemLockHolder();
    }
}
