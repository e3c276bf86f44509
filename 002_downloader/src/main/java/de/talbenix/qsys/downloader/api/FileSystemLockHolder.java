/*
 * Keeps at most one current shared lock and one current local lock, each in its own Holder with a
 * separate budget of replacements, and releases both on close. Every replaceLock call on a holder,
 * including the first, uses one attempt from its budget, so with DEFAULT_VERSUCHE = 3 the fourth
 * call on the same holder throws. Closing twice is harmless because each Holder drops its lock
 * after closing it.
 */
package de.talbenix.qsys.downloader.api;

import java.io.IOException;

public class FileSystemLockHolder implements AutoCloseable {
    Holder holder;
    Holder localHolder;

    public static final int DEFAULT_VERSUCHE = 3;

    /**
     * Konstruktor für Dateisystemsperren-Halter
     * @param maxVersuche Anzahl der Versuche, bis wir ein für alles mal aufgeben
     */
    public FileSystemLockHolder(int maxVersuche) {
        holder = new Holder(maxVersuche);
        localHolder = new Holder(maxVersuche);
    }

    public FileSystemLockHolder() {
        this(DEFAULT_VERSUCHE);
    }

    public void replaceLock(FileSystemLock newLock) throws IOException {
        holder.replaceLock(newLock);
    }

    public void replaceLocalLock(FileSystemLock newLock) throws IOException {
        localHolder.replaceLock(newLock);
    }

    public FileSystemLock getLock() {
        return holder.getLock();
    }

    public FileSystemLock getLocalLock() {
        return localHolder.getLock();
    }

    @Override
    public void close() {
        holder.close();
        localHolder.close();
    }


    private static class Holder {
        int versuche;

        FileSystemLock lock;

        public Holder(int maxVersuche) {
            this.versuche = maxVersuche;
        }

        /**
         * The current lock is closed before the budget is checked, so an exhausted budget ends in
         * IllegalStateException after the previous lock and the new one have been released.
         */
        public void replaceLock(FileSystemLock newLock) throws IOException {
            if (lock != null) {
                lock.close();
            }

            if (versuche > 0) {
                versuche--;
                lock = newLock;
            } else {
                lock = null;
                newLock.close();
                throw new IllegalStateException("Maximale Anzahl von Versuchen ausgeschöpft");
            }
        }

        public FileSystemLock getLock() {
            return lock;
        }

        public void close() {
            if (lock != null) {
                lock.close();
                lock = null;
            }
        }
    }
}
