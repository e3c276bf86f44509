/*
 * Pairs an artifact's checksum bytes with the URL of the repository that listed it.
 */
package de.talbenix.qsys.downloader.download;

public class DownloadData {

	final byte[] sha1;
	final String url;

	public DownloadData(final byte[] sha1, final String url) {
		this.sha1 = sha1;
		this.url = url;
	}

	public byte[] getSha1() {
		return sha1;
	}
	
	public String getUrl() {
		return url;
	}
	
}
