/*
 * Holds a three-part dotted version packed into one int, so ordering, equality and hashing all
 * compare the packed value; e_3 is 1.8.10.
 */
package e;

public final class c_2 implements Comparable {
    public static final c_2 e_3 = new c_2(1, 8, 10);
    private final int f;
    private final int g;
    private final int h;
    private final int i_2;

    public c_2(int f, int g, int h) {
        this.f = f;
        this.g = g;
        this.h = h;
        // The fields are set before this check, but a failure throws, so no instance with bad
        // components is ever returned.
        if (!(new e.q.c_2(0, 255).d(f) && new e.q.c_2(0, 255).d(g) && new e.q.c_2(0, 255).d(h))) {
            String message = "Version components are out of range: " + f + "." + g + "." + h;
            throw new IllegalArgumentException(message);
        }
        // one byte per component
        i_2 = (f << 16) + (g << 8) + h;
    }

    @Override
    public int compareTo(Object o) {
        c_2 other = (c_2) o;
        e.o.b.i.f(other, "other");
        // With one-byte components the packed values stay below 2^24, so the difference cannot
        // overflow.
        return i_2 - other.i_2;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        c_2 other = o instanceof c_2 ? (c_2) o : null;
        if (other == null) {
            return false;
        }
        return i_2 == other.i_2;
    }

    @Override
    public int hashCode() {
        return i_2;
    }

    @Override
    public String toString() {
        return f + "." + g + "." + h;
    }
}
