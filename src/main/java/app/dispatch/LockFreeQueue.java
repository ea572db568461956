/*
 * A lock-free queue that hands each operation to the QueueCore segment held in _cur, starting with
 * capacity 8. When a core reports it is frozen, the caller moves _cur to that core's successor
 * with compare-and-set and retries. This is how addLast, close and removeFirstOrNull all loop
 * until they act on a live core.
 */
package app.dispatch;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class LockFreeQueue<E> {
    /**
     * Lets the volatile _cur field be swapped atomically without wrapping it in an AtomicReference
     * object.
     */
    private static final AtomicReferenceFieldUpdater CUR_UPDATER = AtomicReferenceFieldUpdater.newUpdater(LockFreeQueue.class, Object.class, "_cur");
    private volatile Object _cur;

    public LockFreeQueue(boolean singleConsumer) {
        this._cur = new QueueCore(8, singleConsumer);
    }

    public final boolean addLast(E e) {
        while (true) {
            QueueCore current = (QueueCore) this._cur;
            int result = current.tryAdd(e);
            // 0: added, 1: this core is frozen and must be replaced, 2: closed.
            if (result == 0) {
                return true;
            }
            if (result == 1) {
                // A failed compare-and-set means another thread already advanced _cur, so the loop
                // rereads it in either case.
                CUR_UPDATER.compareAndSet(this, current, current.next());
            } else if (result == 2) {
                return false;
            }
        }
    }

    public final void close() {
        while (true) {
            QueueCore current = (QueueCore) this._cur;
            if (current.close()) {
                return;
            }
            // The core refused to close because it is frozen, so advance to its successor and
            // close that one.
            CUR_UPDATER.compareAndSet(this, current, current.next());
        }
    }

    public final int size() {
        // Reads only the current core, so the count can be stale while other threads add or
        // remove.
        return ((QueueCore) this._cur).size();
    }

    public final E removeFirstOrNull() {
        while (true) {
            QueueCore current = (QueueCore) this._cur;
            E e = (E) current.poll();
            // The frozen marker is never handed to callers; it only means the queue must move to
            // the next core and poll again.
            if (e != QueueCore.FROZEN_MARKER) {
                return e;
            }
            CUR_UPDATER.compareAndSet(this, current, current.next());
        }
    }
}
