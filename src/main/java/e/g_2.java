/*
 * Computes a value from an initializer on the first getValue, caches it and then drops the
 * initializer. h_2.a marks the not-yet-computed state, and the instance itself is the lock.
 */
package e;

import java.io.Serializable;

final class g_2<T> implements d_2<T>, Serializable {
    private e.o.a.a<? extends T> e_3;
    private volatile Object f;
    private final Object g;

    public g_2(e.o.a.a initializer, Object lock, int mask) {
        e.o.b.i.f(initializer, "initializer");
        int lockMaskBit = mask & 2;
        this.e_3 = initializer;
        f = h_2.a;
        g = this;
    }

    @Override
    public String toString() {
        // Does not trigger computation; before the first getValue it returns fixed text instead.
        return f != h_2.a ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }

    @Override
    public T getValue() {
        Object current = this.f;
        h_2 uninitialized = h_2.a;
        // A lock-free fast path: the volatile read sees the cached value once it is published.
        if (current != uninitialized) {
            return (T) current;
        }
        // checked again under the lock so the initializer runs only once
        Object value;
        synchronized (g) {
            value = this.f;
            if (value == uninitialized) {
                e.o.a.a<? extends T> initializer = this.e_3;
                e.o.b.i.c(initializer);
                value = initializer.a();
                this.f = value;
                // Dropping the initializer lets anything it captured be garbage-collected and
                // marks that it has already run.
                this.e_3 = null;
            }
        }
        return (T) value;
    }
}
