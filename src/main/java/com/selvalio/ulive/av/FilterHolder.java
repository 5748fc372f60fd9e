/*
 * setFilter takes the same lock, so swapping the filter waits while a frame or the app holds it.
 * Each acquireFilter needs its own releaseFilter, because the lock counts nested holds.
 * releaseFilter on a thread that holds nothing does nothing.
 */
package com.selvalio.ulive.av;

import java.util.concurrent.locks.ReentrantLock;

/**
 * An app's filter and the lock around it: acquire locks it for the app (released by release), and
 * frames take the lock while the filter works on them.
 */
public final class FilterHolder<T> {
    private final ReentrantLock lock = new ReentrantLock();
    private T filter;

    public T acquireFilter() {
        lock.lock();
        return filter;
    }

    public void releaseFilter() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    public void setFilter(T filter) {
        lock.lock();
        try {
            this.filter = filter;
        } finally {
            lock.unlock();
        }
    }
}
