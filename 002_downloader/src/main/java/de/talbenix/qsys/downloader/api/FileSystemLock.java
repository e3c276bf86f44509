/*
 * A lock on a file-system element that can be queried with locked() and released through close(),
 * which throws no checked exception.
 */
package de.talbenix.qsys.downloader.api;

public interface FileSystemLock extends AutoCloseable {

    /**
     * Inquire whether this lock is held
     * @return <true> when the lock is held
     */
    boolean locked();

    /**
     * Releases the lock effectively
     */
    @Override
    void close();
}
