package com.huawei.huaweichain;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A FutureResult over a future of V: reading it turns the value into a Result through extract,
 * then runs cleanUp once the value is taken.
 */
public abstract class AbstractFutureResult<V, T> implements FutureResult<T> {
    private final Future<V> future;

    protected AbstractFutureResult(Future<V> future) {
        this.future = future;
    }

    protected abstract Result<T> extract(V value);

    /**
     * Runs after each read that took the value; nothing by default.
     */
    protected void cleanUp() {
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return future.isCancelled();
    }

    @Override
    public boolean isDone() {
        return future.isDone();
    }

    @Override
    public Result<T> get() throws InterruptedException, ExecutionException {
        return take(future.get());
    }

    @Override
    public Result<T> get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return take(future.get(timeout, unit));
    }

    private Result<T> take(V value) {
        try {
            return extract(value);
        } finally {
            cleanUp();
        }
    }
}
