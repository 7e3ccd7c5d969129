/*
 * Value-or-error holder used by flow calls: a Result is ok exactly when it holds no throwable,
 * whatever its value. Failures may carry a chain status, and map, flatMap and flip combine results
 * while passing the first failure along.
 */
package com.huawei.huaweichain;

import com.huawei.wienerchain.proto.common.Message;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class Result<T> {
    private final T value;
    private final String error;
    private final Throwable throwable;
    private final Message.Status status;

    private Result(T value, Throwable throwable) {
        this(value, null, throwable);
    }

    private Result(T value, Message.Status status, Throwable throwable) {
        this.value = value;
        // Example: failure(throwable) passes a null status with a non-null throwable, so status()
        // later reports UNKNOWN; any Result without a throwable is SUCCESS.
        this.status = throwable == null ? Message.Status.SUCCESS : status;
        // Falls back to the fixed text when there is no throwable or its message is null.
        this.error = Optional.ofNullable(throwable).map(Throwable::getMessage).orElse("no throwable exception");
        this.throwable = throwable;
    }

    public Message.Status status() {
        return Optional.ofNullable(this.status).orElse(Message.Status.UNKNOWN);
    }

    private Result(Throwable throwable) {
        this(null, throwable);
    }

    public static <T> Result<T> success(T value) {
        return new Result<>(value, null);
    }

    /**
     * The class argument only fixes T; the Result is ok and holds null.
     */
    public static <T> Result<T> success(Class<T> clazz) {
        return new Result<>(null, null);
    }

    public static Result<Void> success() {
        return new Result<>(null, null);
    }

    public static <T> Result<T> success(Supplier<T> value) {
        return new Result<>(value.get(), null);
    }

    public static <T> Result<T> failure(Throwable throwable) {
        return new Result<>(null, throwable);
    }

    public static <T> Result<T> failure(String message, Throwable throwable) {
        return new Result<>(null, new FlowException(message, throwable));
    }

    public static <T> Result<T> failure(String error) {
        return new Result<>(null, new FlowException(error));
    }

    public static <T> Result<T> failure(Message.Status status, String error) {
        return new Result<>(null, status, new FlowException(error));
    }

    public static <T> Result<T> failure(Message.Status status, Throwable throwable) {
        return new Result<>(null, status, throwable);
    }

    public static <T> Result<T> failure(Supplier<Throwable> throwable) {
        return new Result<>(null, throwable.get());
    }

    public boolean ok() {
        return !Optional.ofNullable(throwable).isPresent();
    }

    public String err() {
        return Optional
                .ofNullable(error)
                .orElseThrow(() -> new FlowRuntimeException("no error for result"));
    }

    public Throwable exception() {
        return Optional
                .ofNullable(throwable)
                .orElseGet(() -> new FlowException(error));
    }

    /**
     * Always throws, even for an ok Result, where the thrown FlowException carries the fallback
     * error text; throwables that are not FlowException are wrapped.
     */
    public void throwException() throws FlowException {
        try {
            throw Optional
                    .ofNullable(throwable)
                    .orElseGet(() -> new FlowException(error));
        } catch (FlowException e) {
            throw e;
        } catch (Throwable e) {
            throw new FlowException(e);
        }
    }

    public T value() {
        return value;
    }

    /**
     * A null value counts as absent, so an ok Result holding null also throws, using exception().
     */
    public T orElseThrow() throws FlowException {
        try {
            return Optional
                    .ofNullable(value)
                    .orElseThrow(this::exception);
        } catch (FlowException e) {
            throw e;
        } catch (Throwable e) {
            throw new FlowException(e);
        }
    }

    /**
     * mapper runs only on a non-null value; otherwise the current throwable is carried over. An ok
     * null-valued Result stays ok with null, and a failure keeps its exception but its status()
     * becomes UNKNOWN.
     */
    public <U> Result<U> flatMap(Function<T, Result<U>> mapper) {
        return Optional
                .ofNullable(value)
                .map(mapper)
                .orElseGet(() -> Result.failure(throwable));
    }

    public <U> Result<U> map(Function<T, U> mapper) {
        return this.flatMap(v -> Result.success(mapper.apply(v)));
    }

    public static <T> List<T> unwrap(List<Result<T>> results) {
        return results
                .stream()
                .map(Result::value)
                .collect(Collectors.toList());
    }

    /**
     * Returns the exception of the first failed element; otherwise returns all values in order,
     * nulls included. An empty list gives an ok empty list.
     */
    public static <T> Result<List<T>> flip(List<Result<T>> results) {
        for (Result<T> res : results) {
            if (!res.ok()) {
                return Result.failure(res.exception());
            }
        }
        return Result.success(unwrap(results));
    }
}
