/*
 * Empty final class with no members, so it offers nothing to call.
 */
package de.talbenix.qsys.downloader.download;

public final class WGetDownloader {
}
