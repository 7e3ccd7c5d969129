/*
 * Asynchronous counterpart of Result: a Future whose value is a Result, plus combinators that
 * chain, collect and flatten them. res() is the common blocking step, waiting up to
 * DEFAULT_TIMEOUT seconds and folding any wait error into a failed Result, so chained stages do
 * not throw. The implementations cover a Future already producing Results, a supplier computed on
 * demand, and a plain Future whose value is wrapped as success.
 */
package com.huawei.huaweichain;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public interface FutureResult<T> extends Future<Result<T>> {
    /**
     * Measured in seconds by res(), and also used as Flow's default timeout.
     */
    long DEFAULT_TIMEOUT = 60L;

    /**
     * InterruptedException, ExecutionException and TimeoutException all become a failed Result
     * wrapping a FlowException, so callers need only check ok().
     */
    default Result<T> res() {
        try {
            return get(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            return Result.failure(new FlowException("failed to get result value by default timeout", e));
        }
    }

    /**
     * Runs on the common ForkJoinPool. One task waits for this result, then calls mapper and waits
     * for the returned future, and each wait is limited to DEFAULT_TIMEOUT separately. A failure,
     * or an ok result holding null, skips mapper through Result.flatMap.
     */
    default <U> FutureResult<U> flatMap(Function<T, FutureResult<U>> mapper) {
        CompletableFuture<Result<U>> future = CompletableFuture
                .supplyAsync(this::res)
                .thenApply(r -> r.flatMap(i -> mapper.apply(i).res()));
        return convert(future);
    }

    default <U> FutureResult<U> mapResult(Function<T, Result<U>> mapper) {
        // mapper runs inside the flatMap task; its Result is wrapped without further waiting.
        return flatMap(i -> wrap(() -> mapper.apply(i)));
    }

    default <U> FutureResult<U> map(Function<T, U> mapper) {
        return flatMap(v -> new NoFutureResult<>(() -> Result.success(mapper.apply(v))));
    }

    static <T> FutureResult<T> convert(Future<Result<T>> future) {
        return new FutureResultWrapper<>(future);
    }

    static <T> FutureResult<T> failure(String message, Throwable throwable) {
        return new NoFutureResult<>(() -> Result.failure(message, throwable));
    }

    static <T> FutureResult<T> failure(Throwable throwable) {
        return new NoFutureResult<>(() -> Result.failure(throwable));
    }

    /**
     * Unlike the other factories, the Result is built once here and the same instance is returned
     * on each get.
     */
    static <T> FutureResult<T> failure(String message) {
        Result<T> failure = Result.failure(message);
        return new NoFutureResult<>(() -> failure);
    }

    static <T> FutureResult<T> success(T value) {
        return new NoFutureResult<>(() -> Result.success(value));
    }

    static FutureResult<Void> success() {
        return new NoFutureResult<>(() -> Result.success(Void.class));
    }

    static <T> FutureResult<T> success(Class<T> clazz) {
        return new NoFutureResult<>(() -> Result.success(clazz));
    }

    static <T> FutureResult<T> wrap(Supplier<Result<T>> supplier) {
        return new NoFutureResult<>(supplier);
    }

    /**
     * Blocks at call time, waiting on each element in list order; the first failed element decides
     * the failure, otherwise the values keep the list's order.
     */
    static <T> Result<List<T>> unwrap(List<FutureResult<T>> list) {
        List<Result<T>> results = list
                .stream()
                .map(FutureResult::res)
                .collect(Collectors.toList());
        return Result.flip(results);
    }

    /**
     * Waits eagerly, the same way as unwrap; only the already computed outcome is wrapped, so the
     * returned future is done at once.
     */
    static <T> FutureResult<List<T>> flip(List<FutureResult<T>> list) {
        List<Result<T>> results = list
                .stream()
                .map(FutureResult::res)
                .collect(Collectors.toList());
        return wrap(() -> Result.flip(results));
    }

    static <T> FutureResult<T> unwrap(Result<FutureResult<T>> result) {
        if (!result.ok()) {
            return failure(result.exception());
        }
        return result.value();
    }

    /**
     * Waits on the outer future in a background stage and then on the inner one, keeping only the
     * inner value.
     */
    static <T> FutureResult<T> fold(FutureResult<FutureResult<T>> ff) {
        return ff.map(fr -> fr.res().value());
    }

    class FutureResultWrapper<T> implements FutureResult<T> {
        private final Future<Result<T>> future;

        public FutureResultWrapper(Future<Result<T>> future) {
            this.future = future;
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

            return future.get();
        }

        @Override
        public Result<T> get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {

            return future.get(timeout, unit);
        }
    }

    /**
     * Already-done future around a supplier: cancel never succeeds, the supplier runs on the
     * caller's thread at every get, and the timeout arguments are ignored.
     */
    class NoFutureResult<T> implements FutureResult<T> {
        private final Supplier<Result<T>> result;

        public NoFutureResult(Supplier<Result<T>> result) {
            this.result = result;
        }


        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public Result<T> get() throws InterruptedException, ExecutionException {
            return result.get();
        }

        @Override
        public Result<T> get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return result.get();
        }
    }

    /**
     * Wraps a future of plain values: a completed value becomes an ok Result, while its failures
     * still surface as ExecutionException from get, which res() then turns into a failed Result.
     */
    class NoResultFuture<T> implements FutureResult<T> {
        private final Future<T> future;

        public NoResultFuture(Future<T> future) {
            this.future = future;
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
            return Result.success(future.get());
        }

        @Override
        public Result<T> get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return Result.success(future.get(timeout, unit));
        }
    }

}
