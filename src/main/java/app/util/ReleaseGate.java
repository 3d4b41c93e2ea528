/*
 * One-shot gate: threads calling await block until another thread calls open, after which await
 * returns at once and later open calls do nothing. released is volatile, so isOpen can read it
 * without taking the lock.
 */
package app.util;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ReleaseGate {

    private final Lock lock;
    private Condition condition;
    private boolean waiting;
    private volatile boolean released;

    public ReleaseGate() {
        this.lock = new ReentrantLock();
        this.condition = lock.newCondition();
        this.waiting = false;
        this.released = false;
    }

    public void open() {
        lock.lock();

        try {
            if (released)
                return;

            released = true;
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public boolean isOpen() {
        return released;
    }

    public void await() throws InterruptedException {
        lock.lock();
        try {
            waiting = true;
            // The loop rechecks after every wakeup, so a spurious wakeup leaves the thread waiting
            // until released is true.
            while (waiting && !released)
                condition.await();
        } finally {
            lock.unlock();
        }
    }
}
