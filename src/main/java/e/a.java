/*
 * Passes exception with receiver to e.n.b_2.a.a unless both are the same object, and wraps an
 * initializer in a new lazily computing g_2.
 */
package e;

public final class a {

    public static void a(Throwable receiver, Throwable exception) {
        e.o.b.i.f(receiver, "<this>");
        e.o.b.i.f(exception, "exception");
        if (receiver != exception) {
            e.n.b_2.a.a(receiver, exception);
        }
    }

    public static <T> d_2<T> b(e.o.a.a<? extends T> initializer) {
        e.o.b.i.f(initializer, "initializer");
        return new g_2<>(initializer, null, 2);
    }
}
