/*
 * Final class holding only static state: a per-thread slot, shared instances built at class load,
 * and a mutable int starting at -1.
 */
package com.google.android.gms.dynamite;

public final class DynamiteModule {
    /**
     * Each thread sees its own value here, which starts null.
     */
    private static final ThreadLocal<Object> f = new ThreadLocal<>();
    private static final b g = new c();
    public static final a_2 a = new d();
    private static final a_2 h = new e();
    public static final a_2 b = new f();
    public static final a_2 c = new g();
    public static final a_2 d = new h();
    private static final a_2 i = new i();
    private static int e = -1;
}
