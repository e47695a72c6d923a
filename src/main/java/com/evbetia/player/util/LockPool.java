package com.evbetia.player.util;

import com.evbetia.player.util.function.SupplierEx;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A reentrant read/write lock per key. A key's lock exists while some thread holds or waits for
 * it, and is dropped after its last unlock. Every lock call must be paired with the matching
 * unlock on the same key.
 */
public class LockPool {
    private final RefCountMap<String, ReentrantReadWriteLock> locks = new RefCountMap<String, ReentrantReadWriteLock>();

    private static final SupplierEx<ReentrantReadWriteLock, RuntimeException> NEW_LOCK = new SupplierEx<ReentrantReadWriteLock, RuntimeException>() {
        @Override
        public ReentrantReadWriteLock get() {
            return new ReentrantReadWriteLock();
        }
    };

    /**
     * Used on unlock: the key's lock is referenced by the matching lock call, so it never has to
     * be created here.
     */
    private static final SupplierEx<ReentrantReadWriteLock, RuntimeException> NO_LOCK = new SupplierEx<ReentrantReadWriteLock, RuntimeException>() {
        @Override
        public ReentrantReadWriteLock get() {
            throw new IllegalStateException("unlock without lock");
        }
    };

    public void lockRead(String key) {
        // The reference taken here is kept until unlockRead, so the lock stays in the pool while
        // held or waited for.
        locks.reference(key, NEW_LOCK).readLock().lock();
    }

    public void lockWrite(String key) {
        locks.reference(key, NEW_LOCK).writeLock().lock();
    }

    public void unlockRead(String key) {
        ReentrantReadWriteLock lock = locks.reference(key, NO_LOCK);
        try {
            lock.readLock().unlock();
        } finally {
            release(key, lock);
        }
    }

    public void unlockWrite(String key) {
        ReentrantReadWriteLock lock = locks.reference(key, NO_LOCK);
        try {
            lock.writeLock().unlock();
        } finally {
            release(key, lock);
        }
    }

    /**
     * Drops the reference taken by the unlock call and the one taken by the matching lock call.
     */
    private void release(String key, ReentrantReadWriteLock lock) {
        locks.release(key, lock);
        locks.release(key, lock);
    }
}
