/*
 * Hands out one monitor object shared by the whole process. Code that synchronizes on getLock()
 * serializes with every other holder of it.
 */
package core.permission.sync;

/**
 * The lock held while a runtime permission request is in progress; the activities' results wait
 * for it before they are passed on.
 */
public final class PermissionLock {

    private static final Object LOCK = new Object();

    private PermissionLock() {
    }

    public static Object getLock() {
        return LOCK;
    }
}
