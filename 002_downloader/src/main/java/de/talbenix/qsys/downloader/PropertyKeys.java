/*
 * Shared configuration property keys; DownloadClient checks for MVN_REPOSITORIES_URL_LIST in the
 * fetched launcher settings and passes its value to DownloaderContext as the repository list.
 */
package de.talbenix.qsys.downloader;

public interface PropertyKeys {
    public static final String QAWR_INSTALLATION_DIR_KEY = "de.talbenix.qsys.anwendungsrahmen.installation.directory";
    public static final String QAWR_LOCAL_INSTALLATION_DIR_KEY = "de.talbenix.qsys.anwendungsrahmen.installation.directory.local";
    public static final String MVN_REPOSITORIES_URL_LIST = "org.ops4j.pax.url.mvn.repositories";
    public static final String LAUNCHER_LOGGER_THRESHOLD = "launcher.properties.de.akdb.qsys.anwendungsrahmen.launcher.logger.Threshold";
}
