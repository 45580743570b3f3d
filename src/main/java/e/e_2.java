/*
 * Holds an immutable pair of two possibly null values. a and c both return the first, and b and d
 * both return the second. Equality, hashing and the "(x, y)" text all use both values.
 */
package e;

import java.io.Serializable;

public final class e_2<A, B> implements Serializable {
    private final A e_3;
    private final B f;

    public e_2(A e_3, B f) {
        this.e_3 = e_3;
        this.f = f;
    }

    public final A a() {
        return e_3;
    }

    public final B b() {
        return f;
    }

    public final A c() {
        return e_3;
    }

    public final B d() {
        return f;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof e_2)) {
            return false;
        }
        e_2 other = (e_2) o;
        // Compares the first values through e.o.b.i.a, then the second.
        if (!e.o.b.i.a(e_3, other.e_3)) {
            return false;
        }
        if (!e.o.b.i.a(f, other.f)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        A first = this.e_3;
        // A null value counts as 0; for Integers 1 and 2 the hash is 1*31 + 2 = 33.
        int result = (first == null ? 0 : first.hashCode()) * 31;
        B second = this.f;
        return result + (second != null ? second.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "(" + e_3 + ", " + f + ")";
    }
}
