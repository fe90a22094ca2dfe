/*
 * Global access point to the executor factory, defaulting to DefaultExecutorFactory.
 */
package ipc;

public final class ExecutorHolder {

    private static volatile ExecutorFactory factory = new DefaultExecutorFactory();
    
    public static ExecutorFactory getFactory() {
        return factory;
    }
}
