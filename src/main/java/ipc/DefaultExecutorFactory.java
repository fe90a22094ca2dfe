/*
 * Builds fixed-size thread pools with an unbounded queue. threadPriority is not applied here.
 */
package ipc;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class DefaultExecutorFactory implements ExecutorFactory {

    @NonNull
    @Override
    public final ExecutorService newExecutor(
            int poolSize, ThreadFactory threadFactory, int threadPriority) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(poolSize, poolSize,
                60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);
        // Lets even core threads exit after 60 seconds idle, so an unused pool holds no threads.
        // The wrapper hides the ThreadPoolExecutor so callers cannot reconfigure it.
        executor.allowCoreThreadTimeOut(true);
        return Executors.unconfigurableExecutorService(executor);
    }
}
