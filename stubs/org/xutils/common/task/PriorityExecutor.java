// Replacement for xUtils 3's PriorityExecutor, written from this app's calls: a fixed pool of
// poolSize threads (requests run in the order given; fifo is kept for the caller's signature).
package org.xutils.common.task;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PriorityExecutor implements Executor {

    private final ExecutorService pool;

    public PriorityExecutor(int poolSize, boolean fifo) {
        pool = Executors.newFixedThreadPool(poolSize);
    }

    @Override
    public void execute(Runnable runnable) {
        pool.execute(runnable);
    }
}
