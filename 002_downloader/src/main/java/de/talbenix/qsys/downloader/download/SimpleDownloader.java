/*
 * Downloads an HTTP or HTTPS resource either into a file or into a byte array. Both paths share
 * one sequence: getConnection opens and connects, openInputStream checks the status, length and
 * optional content type before handing out the body stream, and doCopy pumps it in 64 KiB chunks
 * while printing progress. An AtomicBoolean set by interruptDownload lets another thread stop
 * doCopy between chunks. All status and progress output goes to standard output.
 */
package de.talbenix.qsys.downloader.download;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SimpleDownloader extends AbstractFileDownloader {

  private static final int BUF_SIZE = 65536;
  /**
   * Shared formatter used only to print the server's response date in openInputStream.
   */
  private static final DateFormat df = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy");

  /**
   * When non-null, the server's Content-Type header must equal this string exactly or
   * openInputStream throws; null accepts any type.
   */
  private final String contentType;
  /**
   * Checked by doCopy after every read; nothing in this class resets it, so once set, every later
   * copy on this instance stops at its first chunk.
   */
  private AtomicBoolean interruptDownload = new AtomicBoolean(false);

  public static final String CONTENT_TYPE_JAR = "application/java-archive";


  /**
   * Creates a downloader that accepts any content type.
   */
  public SimpleDownloader() {
    this(null);
  }
  public SimpleDownloader(String contentType) {
    this.contentType = contentType;
  }

  /**
   * Meant to be called from a thread other than the copying one; the atomic flag makes the change
   * visible to the loop in doCopy.
   */
  public void interruptDownload() {
    interruptDownload.set(true);
  }


  @Override
  public void downloadFile(URL sourceUrl, File destinationPath) throws IOException {
    // Same download with no stream wrapper applied.
    downloadFile(sourceUrl, destinationPath, null);
  }
  /**
   * Skips the download entirely if the destination already exists, otherwise creates missing
   * parent directories and copies the body into the file.
   */
  @Override
  public void downloadFile (URL sourceUrl, File destinationPath, InputStreamWrapper inputStreamWrapper) throws IOException {

    //check if the file exists, if not: create directory and start downloading
    final File requestedParentDir = destinationPath.getParentFile();

    System.out.println("**** Requested File: " + destinationPath.toString());

    // An existing file counts as complete; neither its size nor its content is checked.
    if (destinationPath.exists()) {
      System.out.println("**** Requested File exists, nothing to download.");
      return;
    }
    System.out.println("**** Requested File doesn't exist, starting download mechanism ...");

    if (requestedParentDir != null && !requestedParentDir.exists()) {
      if (!requestedParentDir.mkdirs()) {
        throw new IOException("Couldn't create directory: " + requestedParentDir.toString());
      }
    }

    // Any exception from connecting, validating or copying is printed, the connection closed and
    // a partly written file removed before it is rethrown; directories created above remain.
    HttpURLConnection con = null;
    try {
      con = getConnection(sourceUrl);

      InputStream is = openInputStream(sourceUrl, con);
      // The wrapper is applied only after openInputStream has validated the response, so it wraps
      // the body stream alone.
      if(inputStreamWrapper != null) {
        is = inputStreamWrapper.wrapInputStream(is);
      }

      // Already proven positive by openInputStream, so doCopy can divide by it for progress.
      final long filesize = con.getContentLengthLong();

      // Closing this outer buffered stream in doCopy closes the file stream beneath it.
      OutputStream os = new BufferedOutputStream(new FileOutputStream(destinationPath));
    
      doCopy(is, os, filesize);
    } catch(Exception e) {
      System.out.println("******** exception gefunden: " + e.getClass().getSimpleName()+": " + e.getMessage());
      if (con != null) {
        con.disconnect();
      }
      destinationPath.delete();
      throw e;
    } 
  }

  @Override
  public byte[] downloadByteArray(URL sourceUrl) throws IOException {
    final HttpURLConnection con = getConnection(sourceUrl);
    final InputStream is = openInputStream(sourceUrl, con);

    final long filesize = con.getContentLengthLong();

    // Uses the Content-Length header as initial capacity, clamped so the cast cannot overflow an
    // int.
    final ByteArrayOutputStream os = new ByteArrayOutputStream(filesize >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)filesize);
    
    doCopy(is, os, filesize);

    // If the copy was interrupted, doCopy's false result is ignored and the bytes written so far
    // are returned.
    return os.toByteArray();
  }

  /**
   * Returns true after the whole stream is copied and flushed, false if the interrupt flag was
   * seen; both streams are closed on every exit.
   */
  private boolean doCopy(final InputStream is, final OutputStream os, final long filesize) throws IOException {
    try {
      final byte[] buf = new byte[BUF_SIZE];
      int len;
      long pos = 0;
      // Starting at 5 puts the first chunk in the 0–9 % band, so nothing prints until progress
      // crosses 10 %.
      double lastpercent = 5;
      while ((len = is.read(buf)) >= 0) {

        // The flag is checked after a read but before the write, so the chunk read at that moment
        // is dropped.
        if (interruptDownload.get()) {
          System.out.println("****** Download aborted");
          return false;
        }
        
        os.write(buf, 0, len);
        pos += len;
        // Example: filesize 1,000,000 and pos 131,072 gives 13.1 %.
        final double percent = ((double) pos / filesize) * 100;

        // Prints only when the tens digit changes: after 65,536 bytes (6.5 %) nothing is printed,
        // after 131,072 (13.1 %) band 1 differs from band 0 and a line is printed.
        if ((int)percent/10 != (int)lastpercent/10) {
          //more than 10% steps of progress made
          System.out.printf("****** DL at: %d bytes, %.1f%%%n", pos, percent);
        }
        lastpercent = percent;
      }

      os.flush();
      System.out.println("**** DONE");
      return true;
    } finally {
      // Runs on normal end, interrupt and exception alike, so the streams passed in must not be
      // used afterwards.
      is.close();
      os.close();
    }
  }

  private HttpURLConnection getConnection(URL sourceUrl) throws IOException {
    System.out.println("****** fullUrl: " + sourceUrl.toString());
    final String protocol = sourceUrl.getProtocol();

    // Non-HTTP schemes are rejected before any connection is opened.
    if (!"http".equals(protocol) && !"https".equals(protocol)) {
      throw new RuntimeException("Protocol must be http or https for url: " + sourceUrl.toString());
    }
    final URLConnection urlCon = sourceUrl.openConnection();
    // The pattern match binds con only when the connection really is an HttpURLConnection.
    if (!(urlCon instanceof HttpURLConnection con)) {
      throw new RuntimeException("Expected URLConnection to be of type HttpURLConnection but found: " + (urlCon != null ? urlCon.getClass().getName() : ">null<"));
    }
    con.connect();

    return con;
  }

  private InputStream openInputStream(URL sourceUrl, HttpURLConnection con) throws IOException {
    // Three conditions must all hold: status 200, a positive Content-Length (an unknown length of
    // -1 fails too), and, if a content type was configured, an identical Content-Type header.
    final int responseCode = con.getResponseCode();
    final long filesize = con.getContentLengthLong();
    final String contentType = con.getContentType();
    final String contentEncoding = con.getContentEncoding();

    System.out.println("******** contentLength: " + filesize);
    System.out.println("******** contentType: " + contentType);
    System.out.println("******** contentEncoding: " + contentEncoding);

    if (responseCode != HttpURLConnection.HTTP_OK || filesize <= 0 || (this.contentType != null && !this.contentType.equals(contentType))) {
      throw new RuntimeException("Konnte keinen Stream auf URL " + sourceUrl.toString() + " oeffnen: " + responseCode + " == " + HttpURLConnection.HTTP_OK
          + " ? contentType: " + contentType + " == " + this.contentType + "? filesize: " + filesize + " > 0 ?");
    }

    // URLConnection.getDate returns 0 when the Date header is absent, so the epoch is printed in
    // that case.
    final Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(con.getDate());
    System.out.println("******** date: " + df.format(cal.getTime()));

    System.out.println("******** defaultUseCaches: " + con.getDefaultUseCaches());

    // The caller owns this stream; doCopy closes it.
    return con.getInputStream();
  }

}
