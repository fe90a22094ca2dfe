/*
 * Shared pool size, set to 2 in a static initializer.
 */
package ipc;

public final class ExecutorConstants {

    public static final int POOL_SIZE;

    static {
        POOL_SIZE = 2;
    }
}
