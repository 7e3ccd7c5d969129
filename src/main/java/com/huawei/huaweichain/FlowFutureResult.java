/*
 * Adapts a future of raw chain messages into a FutureResult by applying an extract function once
 * the message arrives. The static builders parse the raw payload as a Response and turn any
 * non-SUCCESS status or parse error into a failed Result. Otherwise they hand the response, or
 * just its inner payload, to caller code.
 */
package com.huawei.huaweichain;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.huawei.wienerchain.proto.common.Message;

import java.util.Locale;
import java.util.concurrent.Future;
import java.util.function.Function;

public final class FlowFutureResult<T> extends AbstractFutureResult<Message.RawMessage, T> {
    private final Function<Message.RawMessage, Result<T>> extract;

    public FlowFutureResult(Future<Message.RawMessage> future, Function<Message.RawMessage, Result<T>> extract) {
        super(future);
        this.extract = extract;
    }

    /**
     * There are two payload layers: the raw message payload holds the Response, and processBytes
     * receives the Response's own payload.
     */
    public static <T> FlowFutureResult<T> buildFutureResult(Future<Message.RawMessage> future, Function<ByteString, Result<T>> processBytes) {
        return buildFutureResultByRawRes(future, res -> processBytes.apply(res.getPayload()));
    }

    public static FlowFutureResult<Void> buildFutureResultNoPayload(Future<Message.RawMessage> future) {
        // The payload is ignored; a successful status yields an ok Result holding null.
        return buildFutureResult(future, bytes -> Result.success(Void.class));
    }

    public static <T> FlowFutureResult<T> buildFutureResultByRawRes(Future<Message.RawMessage> future, Function<Message.Response, Result<T>> process) {
        return new FlowFutureResult<>(future, msg -> {
            try {
                Message.Response res = Message.Response.parseFrom(msg.getPayload());
                // process response
                if (res.getStatus() != Message.Status.SUCCESS) {
                    // Keeps the chain status on the failed Result so callers can read it through
                    // status().
                    return Result.failure(res.getStatus(), String.format(Locale.ENGLISH, "failed to handle the request, status = %s, message = %s", res.getStatus(), res.getStatusInfo()));
                }
                return process.apply(res);
            } catch (InvalidProtocolBufferException e) {
                return Result.failure(e);
            }
        });
    }

    @Override
    protected Result<T> extract(Message.RawMessage value) {
        return extract.apply(value);
    }
}
