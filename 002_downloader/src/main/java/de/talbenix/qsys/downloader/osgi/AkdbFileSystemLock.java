/*
 * Implements a cross-process lock whose only shared state is a directory of semaphore files, one
 * per lock instance, with each file's length marking its state: 2 while competing, 0 while held, 1
 * when finished but not deletable. The constructor blocks in synchronisieren until the lock is won
 * or given up. Winning starts a heartbeat thread that keeps rewriting the file so its modification
 * time stays fresh. close interrupts that thread, which then removes the file. Competitors compare
 * modification times to pick a winner and to spot abandoned files.
 */
package de.talbenix.qsys.downloader.osgi;

import de.talbenix.qsys.downloader.PropertyKeys;
import de.talbenix.qsys.downloader.api.FileSystemLock;
import de.talbenix.qsys.downloader.logging.LogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.UUID;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;

/**
 * Verfahren, um ein Filesystem-Lock herzustellen. Das Lock wird am Ende durch
 * <code>close</code> wieder aufgehoben. Jeweils müssen alle Parameter
 * (insbesondere die Wartezeit) zum <code>close</code> passen.
 *
 */
@Component
public class AkdbFileSystemLock implements FileSystemLock {

	/**
	 * Wartezeit fuer Synchronisation.
	 */
	public static final int WARTEZEIT = 1000;

	// Disjunkte Laengen fuer die verschiedenen Zustaende
	/**
	 * Laenge am Anfang der Synchronisierung.
	 */
	public static final int LAENGE_ANFANG = 2;
	/**
	 * Laenge, solange das Lock gehalten wird.
	 */
	public static final int LAENGE_VORGANG = 0;
	/**
	 * Laenge fuer alle anderen Vorgaenge, da muessen nur noch alle Dateien
	 * erkannt werden.
	 */
	public static final int LAENGE_ENDE = 1;

	/**
	 * Semaphor-Datei, die von diesem Lock benutzt wird.
	 */
	private final File semaphor;

	/**
	 * Thread, um Update durchzufuehren.
	 */
	private volatile Thread updateThread;

	/**
	 * Lokales Semaphor-Verzeichnis, das von diesem Lock benutzt wird.
	 */
	private File semaphorVerzeichnis;

	/**
	 * Wartezeit fuer Synchronisation.
	 */
	private long millis;

	/**
	 * Gibt an, ob bei belegtem Lock erneut versucht wird, es zu bekommen.
	 */
	private boolean nochmals;

	/**
	 * Identifikation dieses Lock-Element, um es verschiedenen von anderen zu
	 * unterscheiden.
	 */
	private int id;

	/**
	 * Zeitpunkt der letzten Aenderung der Semaphor-Datei, um zu sehen, ob die
	 * Zeit zu lang ist.
	 */
	private long lastUpdateTime;

	private static final LogHelper log = new LogHelper(AkdbFileSystemLock.class);

	/**
	 * Lesen und schreiben eines Semaphors, um sich zu synchronisieren..
	 *
	 * @param verzeichnis
	 *            fuer alle Semaphore
	 * @param millis
	 *            gibt die Anzahl an Millisekunden an, mit denen das Filesystem
	 *            synchronisiert werden kann
	 * @param nochmals
	 *            gibt an, ob bei belegtem Lock erneut versucht wird
	 * @throws InterruptedException
	 *             wurde bei Warten nochmal angefragt
	 * @throws IOException
	 *             Fehler beim Bearbeiten der Semaphor-Datei.
	 */
	public AkdbFileSystemLock(File verzeichnis, long millis, boolean nochmals)
			throws InterruptedException, IOException {
		// The random UUID name keeps each instance's file distinct; every entry in the directory
		// is later treated as a competing semaphore.
		this.semaphor = new File(verzeichnis, UUID.randomUUID().toString());
		this.millis = millis;
		this.semaphorVerzeichnis = verzeichnis;
		this.nochmals = nochmals;
		// Returns either holding the lock or having given up; callers check locked() afterwards to
		// tell which.
		synchronisieren();
	}

	/**
	 * Lesen und schreiben eines Semaphors, um sich zu synchronisieren.
	 *
	 * @param verzeichnis
	 *            fuer alle Semaphore
	 * @throws InterruptedException
	 *             wurde bei Warten nochmal angefragt
	 * @throws IOException
	 *             Fehler beim Bearbeiten der Semaphor-Datei.
	 */
	public AkdbFileSystemLock(File verzeichnis) throws InterruptedException, IOException {
		this(verzeichnis, WARTEZEIT, false);
	}

	/**
	 * Lesen und schreiben eines Semaphors, um sich zu synchronisieren.
	 *
	 * @param verzeichnis
	 *            fuer alle Semaphore
	 * @param millis
	 *            gibt die Anzahl an Millisekunden an, mit denen das Filesystem
	 *            synchronisiert werden kann
	 * @throws InterruptedException
	 *             wurde bei Warten nochmal angefragt
	 * @throws IOException
	 *             Fehler beim Bearbeiten der Semaphor-Datei.
	 */
	public AkdbFileSystemLock(File verzeichnis, long millis) throws InterruptedException, IOException {
		this(verzeichnis, millis, false);
	}

	/**
	 * Lesen und schreiben eines Semaphors, um sich zu synchronisieren..
	 *
	 * @param verzeichnis
	 *            fuer alle Semaphore
	 * @param nochmals
	 *            gibt an, ob bei belegtem Lock erneut versucht wird
	 * @throws InterruptedException
	 *             wurde bei Warten nochmal angefragt
	 * @throws IOException
	 *             Fehler beim Bearbeiten der Semaphor-Datei.
	 */
	public AkdbFileSystemLock(File verzeichnis, boolean nochmals) throws InterruptedException, IOException {
		this(verzeichnis, WARTEZEIT, nochmals);
	}

	/**
	 * Lock als Komponente im Verzeichnis "semaphor" des Installationsverzeichnisses, das bei
	 * Bedarf angelegt wird; beim Deaktivieren wird es durch <code>close</code> aufgehoben.
	 *
	 * @param context
	 *            liefert das Installationsverzeichnis
	 * @throws InterruptedException
	 *             wurde bei Warten nochmal angefragt
	 * @throws IOException
	 *             Fehler beim Bearbeiten der Semaphor-Datei.
	 */
	@Activate
	public AkdbFileSystemLock(BundleContext context) throws InterruptedException, IOException {
		this(Files.createDirectories(new File(context.getProperty(PropertyKeys.QAWR_INSTALLATION_DIR_KEY), "semaphor").toPath()).toFile());
	}

	/**
	 * Laenge eines Semaphors setzen, um Abzufragen, wie weit man sich schon
	 * bewegt hat.
	 * 
	 * @param laenge
	 *            gewuenschte Laenge der Datei
	 * @throws IOException
	 *             Fehler vom Filesystem.
	 */
	private void setzeLaenge(int laenge) throws IOException {
		log.debug("Setze Länge für Semaphor %s: %d", semaphor.getName(), laenge);
		// Opening the stream truncates and rewrites the file, so the heartbeat relies on this to
		// move the modification time forward even when the length stays 0.
		try (FileOutputStream stream = new FileOutputStream(semaphor)) {
			for (int i = laenge - 1; i >= 0; i--) {
				stream.write('A');
			}
		}
		// Local clock time of the last successful write; the heartbeat measures its own delays
		// against this.
		lastUpdateTime = System.currentTimeMillis();
	}

	/**
	 * Wird dieses Lock gerade gehalten?
	 * 
	 * @return Bin ich ein Lock?
	 */
	@Override
	public boolean locked() {
		// Becomes false after close, after giving up, or when the heartbeat aborts on its own.
		return updateThread != null;
	}
	
	/**
	 * Warten anderer Prozesse beenden und auch selber beenden.
	 */
	@Override
	@Deactivate
	public final void close() {
		// Reads the volatile field once so the null check and the interrupt act on the same
		// thread.
		Thread thread = this.updateThread;
		if (thread != null) {
			// The interrupt makes the heartbeat delete the file, or mark it with length 1 if
			// deletion fails.
			thread.interrupt();
			this.updateThread = null;
		} else if (this.semaphorVerzeichnis != null) {
			// Hat nie funktioniert, brauche mir keine Sorgen zu machen.
			this.semaphor.delete();
			// Reached when the heartbeat ended on its own, which clears updateThread but leaves
			// the directory set.
			this.semaphorVerzeichnis = null;
		}
	}

	/**
	 * Synchronisieren der verschiedenen Prozesse, wer laeuft als erster.
	 * 
	 * @throws InterruptedException
	 *             Unterbrechung eines Threads
	 * @throws IOException
	 *             Fehler vom Filesystem
	 */
	private final void synchronisieren() throws InterruptedException, IOException {
		do {
			// Each round re-announces this instance as a competitor with length 2.
			setzeLaenge(LAENGE_ANFANG);
			long aktuelleZeit = System.currentTimeMillis();
			// Sleeping first gives other processes time to announce themselves and makes the
			// file's own timestamp readable below.
			Thread.sleep(millis);
			File[] alleSemaphore = semaphorVerzeichnis.listFiles();
			BasicFileAttributes[] attribute = new BasicFileAttributes[alleSemaphore.length];
			// Stays 0 if the own file does not show up in the listing.
			long aenderungsZeitLokal = 0;
			for (int i = alleSemaphore.length - 1; i >= 0; i--) {
				try {
					attribute[i] = Files.readAttributes(alleSemaphore[i].toPath(), BasicFileAttributes.class,
							LinkOption.NOFOLLOW_LINKS);
				} catch (NoSuchFileException ex) {
					// Inzwischen von einem anderen Prozess freigegeben
					continue;
				}
				if (alleSemaphore[i].getName().equals(semaphor.getName())) {
					// Uses the later of modification and creation time as the file's timestamp,
					// measured by the file system clock.
					aenderungsZeitLokal = Math.max(attribute[i].lastModifiedTime().toMillis(),
							attribute[i].creationTime().toMillis());
				}
			}
			ArrayList<File> zuAlt = new ArrayList<File>();
			File ersterSemaphor = semaphor;
			long aenderungsZeit = aenderungsZeitLokal;
			for (int i = alleSemaphore.length - 1; i >= 0; i--) {
				if (attribute[i] == null) {
					continue;
				}
				long aenderungsZeitNeu = Math.max(attribute[i].lastModifiedTime().toMillis(),
						attribute[i].creationTime().toMillis());
				// Example with millis 1000 and own time 10000: a file stamped 7500 is below 8000
				// and counts as abandoned.
				if (aenderungsZeitNeu < aenderungsZeitLokal - 2 * millis) {
					zuAlt.add(alleSemaphore[i]);
				} else if (attribute[i].size() == 0L) {
					ersterSemaphor = alleSemaphore[i];
					break;
				} else if (aenderungsZeitNeu < aenderungsZeit
						|| (aenderungsZeitNeu == aenderungsZeit
								&& ersterSemaphor.getName().compareTo(alleSemaphore[i].getName()) < 0)) {
					aenderungsZeit = aenderungsZeitNeu;
					ersterSemaphor = alleSemaphore[i];
				}
			}
			if (semaphor.getName().equals(ersterSemaphor.getName())) {
				// Length 0 tells competitors this lock is now held.
				setzeLaenge(LAENGE_VORGANG);
				// Wir können den Vorgang beginnen
				Thread thread = new Thread(new Runnable() {

					/**
					 * Thread, um zu zeigen, dass wir das Lock noch halten.
					 */
					@Override
					public void run() {
						// Refreshes at half the wait time, so the timestamp stays well inside the
						// 7/4 millis limit used by waiters.
						long sleeping = millis / 2L;
						while (true) {
							// A negative value means the last write used up the whole half
							// interval, so the next refresh follows immediately.
							if (sleeping >= 0L) {
								try {
									Thread.sleep(sleeping);
								} catch (InterruptedException ex) {
									log.debug("Lock mit Semaphor %s: interrupted", semaphor.getName());
									// If the file cannot be deleted, length 1 tells waiters the
									// holder has finished.
									if (!semaphor.delete()) {
										try {
											setzeLaenge(LAENGE_ENDE);
										} catch (IOException exi) {
											// mache gar nichts, ist mir egal.
										}
									}
									return;
								}
							}
							long zeit1 = System.currentTimeMillis();
							try {
								// Gives up the lock when a full millis has passed since the last
								// write, for example after a delayed sleep or slow write.
								if (zeit1 - lastUpdateTime >= millis) {
									log.error("Lock mit Semaphor %s: Update-Zeit zu lang: %d ms, daher abgebrochen",
											semaphor.getName(), zeit1 - lastUpdateTime);
									updateThread = null;
									if (!semaphor.delete()) {
										try {
											setzeLaenge(LAENGE_ENDE);
										} catch (IOException exi) {
											// mache gar nichts, ist mir egal.
										}
									}
									return;
								}
								setzeLaenge(LAENGE_VORGANG);
							} catch (IOException ex) {
								log.debug("IOException bei ausführendem Programm zu %s", semaphor.getName());
								updateThread = null;
								semaphor.delete();
								return;
							}
							// Example with millis 1000: a write that took 120 ms leaves a sleep of
							// 500 - 120 = 380 ms.
							sleeping = millis / 2L - (System.currentTimeMillis() - zeit1);
						}
					}
				});
				thread.start();
				// Set only after start, so locked() becomes true only once the heartbeat is
				// running.
				updateThread = thread;
				// Only the winner removes abandoned files; this happens after the lock is marked
				// as held.
				for (File datei : zuAlt) {
					datei.delete();
				}
				return;
			}
			// warten, bis das erste Semaphor frei wird
			long zeitDifferenz = aktuelleZeit - aenderungsZeitLokal + 7 * millis / 4;
			do {
				try {
					BasicFileAttributes attr = Files.readAttributes(ersterSemaphor.toPath(), BasicFileAttributes.class,
							LinkOption.NOFOLLOW_LINKS);
					if (log.isDebugEnabled()) {
						log.debug("Lock zu Semaphor %s: Testen(%b) Zeitpunkt %d Länge %d Änderungszeit %d",
								semaphor.getName(), nochmals, System.currentTimeMillis() - zeitDifferenz, attr.size(),
								attr.lastModifiedTime().toMillis());
					}
					// True when the first semaphore has not been touched for more than 7/4 millis
					// in file system time, so its holder is treated as gone.
					if (System.currentTimeMillis() - zeitDifferenz > attr.lastModifiedTime().toMillis()) {
						// Length 1 means the holder finished; without nochmals this instance gives
						// up instead of competing again.
						if (attr.size() == 1L && !nochmals) {
							// Wir sollen nicht nochmal versuchen.
							semaphor.delete();
							semaphorVerzeichnis = null;
							return;
						}
						// nochmal versuchen
						break;
					} else if (attr.size() != 0L) {
						// nochmal versuchen!
						if (nochmals) {
							// beliebig wiederholen
							break;
						}
						// wir sollen nicht nochmal versuchen.
						semaphor.delete();
						semaphorVerzeichnis = null;
						return;
					}
				} catch (IOException ex) {
					// Datei kann nicht gelesen werden
					if (log.isDebugEnabled()) {
						log.debug("Lock zu Semaphor %s: Exception bei Suchen anderer Semaphordatei: %s",
								semaphor.getName(), ex.toString());
					}
					if (nochmals) {
						// beliebig wiederholen
						break;
					}
					// wir sollen nicht nochmal versuchen.
					semaphor.delete();
					semaphorVerzeichnis = null;
					return;
				}
				// A fresh holder with length 0 is polled at half the wait time until it ends, even
				// without nochmals.
				Thread.sleep(millis / 2);
			} while (true);
		} while (true);
	}

}
