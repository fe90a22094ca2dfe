package ipc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Source of executors; ExecutorHolder starts with DefaultExecutorFactory.
 */
public interface ExecutorFactory {

    /**
     * Constructs an ExecutorService.
     *
     * @param poolSize          number of threads in the pool
     * @param threadFactory     a factory for the threads of the pool
     * @param threadPriority    priority for the threads, may be ignored
     * @return an ExecutorService
     */
    ExecutorService newExecutor(int poolSize, ThreadFactory threadFactory, int threadPriority);
}
