/*
 * Command-line entry point that fetches the launcher settings for one mandant name from a server
 * and downloads every artifact listed there into an existing local directory. main parses the
 * optional --output argument and three positional arguments, checks the target directory, and
 * passes control to downloadArtifacts on a new instance. downloadArtifacts reads the settings as
 * Properties and stops with a message on connection errors, server-reported errors, or a missing
 * or empty repository list. Otherwise it builds a DownloaderContext and downloads each mapped
 * artifact under one shared FileSystemLockHolder, writing all messages and the final counts to the
 * instance's PrintStream.
 */
package de.talbenix.qsys.downloader;

import de.talbenix.qsys.downloader.api.FileSystemLockHolder;
import de.talbenix.qsys.downloader.data.ArtifactData;
import de.talbenix.qsys.downloader.download.DownloadData;
import de.talbenix.qsys.downloader.download.DownloaderContext;
import de.talbenix.qsys.downloader.osgi.AkdbArtifactDownloader;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

public class DownloadClient {
    private static final String HINT
            = "Aufruf: java -jar download-client-shaded.jar [ --output=LOGDATEI ] SERVER_URL ZIELVERZEICHNIS MANDANT_NAME";
    private static final String URL_TEMPLATE = "%s/synergo-launcher/FrameworkSettings?konfig-version=1.2&mandant-name=%s";

    private static final String OUTPUT_ARGUMENT = "--output=";

    final PrintStream out;

    public DownloadClient(PrintStream out) {
        this.out = out;
    }

    /**
     * Exit status is 1 when arguments are missing or too few, and when the target does not exist
     * or is not a directory. Every other path, including a caught exception, exits through the
     * finally block with the status reached so far.
     */
    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.out.println(HINT);
            System.exit(1);
            return;
        }

        int startIndex = 0;
        int status = 0;

        PrintStream out = System.out;

        // A leading --output=FILE opens the log in append mode with auto-flush and shifts the
        // positional arguments by one; e.g. --output=run.log srv dir m gives startIndex 1, so srv
        // is read from args[1].
        if (args[0].startsWith(OUTPUT_ARGUMENT)) {
            out = new PrintStream(new FileOutputStream(args[0].substring(OUTPUT_ARGUMENT.length()), true), true);
            startIndex++;
        }

        long millis = System.currentTimeMillis();
        out.println(new Date(millis) + " Start Download-Client");
        try {
            // Three positional arguments are needed after the optional flag, so four are needed
            // when the flag is present, and the hint then goes to the log file.
            if (args.length < 3 + startIndex) {
                out.println(HINT);
                status = 1;
                return;
            }
            String serverUrl = args[0 + startIndex];
            String targetDirPath = args[1 + startIndex];
            String mandantName = args[2 + startIndex];

            File targetDirectory = new File(targetDirPath);
            if (!targetDirectory.exists()) {
                out.println("ZIELVERZEICHNIS " + targetDirPath + " existiert nicht");
                status = 1;
                return;
            } else if (!targetDirectory.isDirectory()) {
                out.println("ZIELVERZEICHNIS " + targetDirPath + " ist kein Verzeichnis");
                status = 1;
                return;
            }

            DownloadClient client = new DownloadClient(out);
            client.downloadArtifacts(serverUrl, targetDirPath, mandantName);
        } catch (Exception ex) {
            out.println("Fehler bei Programmausführung: ");
            ex.printStackTrace(out);
        } finally {
            long millisEnde = System.currentTimeMillis();
            out.println(new Date(millisEnde) + " Ende Download-Client (Laufzeit " + (millisEnde - millis) + "ms)");
            if (out != System.out) {
                out.close();
            }
            System.exit(status);
        }
    }

    public void downloadArtifacts(String server, String targetDir, String mandantName) throws IOException, InterruptedException {
        // The server base and mandant name are inserted into URL_TEMPLATE unchanged; e.g. srv and
        // M give srv/synergo-launcher/FrameworkSettings?konfig-version=1.2&mandant-name=M.
        String url = String.format(URL_TEMPLATE, server, mandantName);
        Properties p_launcherSettings = new Properties();
        InputStream qparStream = null;
        try {
            qparStream = new URL(url).openStream();
            p_launcherSettings.load(qparStream);
        } catch (MalformedURLException ex) {
            out.println("Incorrect url: " + url);
            return;
        } catch (IOException e) {
            out.println("Connection to " + url + " failed.");
            return;
        } finally {
            safeClose(qparStream);
        }

        // The server reports a failure through either key; the message is printed, with a fallback
        // text when only ERRORLEVEL is present.
        if (p_launcherSettings.containsKey("ERRORLEVEL") || p_launcherSettings.containsKey("ERRORMESSAGE")) {
            out.println(p_launcherSettings.getProperty("ERRORMESSAGE", "Unknown error"));
            return;
        }

        if (!p_launcherSettings.containsKey(PropertyKeys.MVN_REPOSITORIES_URL_LIST)) {
            out.println(PropertyKeys.MVN_REPOSITORIES_URL_LIST + " property doesn't exist");
            return;
        }

        String repositories = (String) p_launcherSettings.get(PropertyKeys.MVN_REPOSITORIES_URL_LIST);
        if ("".equals(repositories)) {
            out.println("Keine Repository-Einträge zu " + mandantName + " vorhanden.");
            return;
        }

        DownloaderContext ctx = new DownloaderContext(repositories, targetDir, null);
        if (!ctx.getRepoUrls().isEmpty()) {
            out.println("Ignoriere: " + String.join(",", ctx.getRepoUrls()));
        }

        int downloaded = 0, existed = 0, skipped = 0;

        AkdbArtifactDownloader downloader = new AkdbArtifactDownloader(ctx);
        try (FileSystemLockHolder holder = new FileSystemLockHolder()) {
            for (Map.Entry<ArtifactData, DownloadData> entry : ctx.getArtifactMapping().entrySet()) {
                try {
                    downloader.downloadArtifactWithLock(entry.getKey().getPath(), entry.getKey(), holder);
                } catch (IOException ex) {
                    out.println("Herunterladen von " + entry.getValue().getUrl() + "/" + entry.getKey().getPath()
                            + " gescheitert, wird ignoriert.");
                    ex.printStackTrace(out);
                    skipped++;
                    continue;
                }
                // getDownloadCount is the downloader's running total, so a rise since the previous
                // entry means this entry was fetched. E.g. a total of 3 before and 4 after prints
                // Downloaded and sets downloaded to 4, while an unchanged total counts the entry
                // as already present. A failed entry was counted as skipped and never reaches this
                // check.
                if (downloaded < downloader.getDownloadCount()) {
                    out.println("Downloaded: " + entry.getValue().getUrl() + "/" + entry.getKey().getPath());
                    downloaded = downloader.getDownloadCount();
                } else {
                    existed++;
                }
            }
        }

        out.println("Heruntergeladen:\t" + downloaded);
        out.println("Bereits vorhanden:\t" + existed);
        out.println("Ignoriert:\t\t" + skipped);

    }

    /**
     * Swallows any Throwable from close, so cleanup in a finally block does not replace the
     * original outcome; a null stream is ignored, which covers a URL that could not be opened.
     */
    private static void safeClose(Closeable stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (Throwable e) {
        }
    }

}
