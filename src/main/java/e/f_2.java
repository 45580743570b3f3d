/*
 * Marks a failed result by wrapping its throwable in f_2.a, so one Object can carry either a plain
 * value or a failure. f_2.a(result) returns the wrapped throwable, or null for any other value.
 */
package e;

import java.io.Serializable;

public final class f_2<T> implements Serializable {

    public static final Throwable a(Object result) {
        return result instanceof a ? ((a) result).e_3 : null;
    }

    public static final class a implements Serializable {
        public final Throwable e_3;

        public a(Throwable exception) {
            e.o.b.i.f(exception, "exception");
            e_3 = exception;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof a && e.o.b.i.a(e_3, ((a) o).e_3);
        }

        @Override
        public int hashCode() {
            return e_3.hashCode();
        }

        @Override
        public String toString() {
            // Renders as "Failure(" + the throwable + ")".
            return c.a.a.a.a.c("Failure(").append(e_3).append(')').toString();
        }
    }
}
