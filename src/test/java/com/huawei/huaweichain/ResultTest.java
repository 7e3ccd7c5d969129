package com.huawei.huaweichain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.huawei.wienerchain.proto.common.Message;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

class ResultTest {
    @Test
    void failureCarriesStatusMessageAndCause() {
        Result<String> failed = Result.failure(Message.Status.NOT_FOUND, "no such block");
        assertFalse(failed.ok());
        assertEquals(Message.Status.NOT_FOUND, failed.status());
        assertEquals("no such block", failed.err());
        assertThrows(FlowException.class, failed::orElseThrow);

        IllegalStateException cause = new IllegalStateException("boom");
        Result<String> wrapped = Result.failure(cause);
        assertSame(cause, wrapped.exception());
        assertEquals(Message.Status.UNKNOWN, wrapped.status());
        FlowException thrown = assertThrows(FlowException.class, wrapped::throwException);
        assertSame(cause, thrown.getCause());

        assertEquals(Message.Status.SUCCESS, Result.success("v").status());
        assertThrows(FlowException.class, () -> Result.success(Void.class).orElseThrow());
    }

    @Test
    void flipKeepsTheFirstFailureAndMapSkipsFailures() {
        Result<Integer> first = Result.failure("first");
        List<Result<Integer>> results = Arrays.asList(Result.success(1), first, Result.failure("second"));
        assertEquals("first", Result.flip(results).err());
        assertEquals(Arrays.asList(1, 2), Result.flip(Arrays.asList(Result.success(1), Result.success(2))).value());
        assertEquals(Collections.emptyList(), Result.flip(Collections.<Result<Integer>>emptyList()).value());

        AtomicInteger calls = new AtomicInteger();
        Result<Integer> mapped = first.map(v -> calls.incrementAndGet());
        Result<Integer> flatMapped = first.flatMap(v -> Result.success(calls.incrementAndGet()));
        assertEquals(0, calls.get());
        assertEquals("first", mapped.err());
        assertEquals("first", flatMapped.err());
        assertEquals(Integer.valueOf(3), Result.success(2).map(v -> v + 1).value());
    }

    @Test
    void futureResultsCarryFailuresThroughMapsAndFlips() {
        AtomicInteger calls = new AtomicInteger();
        FutureResult<Integer> failed = FutureResult.failure("down");
        assertEquals("down", failed.map(v -> calls.incrementAndGet()).res().err());
        assertEquals("down", failed.flatMap(v -> FutureResult.success(calls.incrementAndGet())).res().err());
        assertEquals(0, calls.get());
        assertEquals(Integer.valueOf(5), FutureResult.success(2).flatMap(v -> FutureResult.success(v + 3)).res().value());
        assertEquals("bad", FutureResult.success(2).mapResult(v -> Result.<Integer>failure("bad")).res().err());

        List<FutureResult<Integer>> list = Arrays.asList(FutureResult.success(1), failed, FutureResult.failure("late"));
        assertEquals("down", FutureResult.flip(list).res().err());
        assertEquals("down", FutureResult.unwrap(list).err());
        assertEquals("outer", FutureResult.unwrap(Result.<FutureResult<Integer>>failure("outer")).res().err());
        assertEquals(Integer.valueOf(7), FutureResult.fold(FutureResult.success(FutureResult.success(7))).res().value());
    }

    @Test
    void futureFailuresBecomeFailedResults() {
        CompletableFuture<Integer> broken = new CompletableFuture<>();
        broken.completeExceptionally(new IllegalStateException("lost"));
        Result<Integer> res = new FutureResult.NoResultFuture<>(broken).res();
        assertFalse(res.ok());
        assertTrue(res.exception().getCause().getCause() instanceof IllegalStateException);
        assertNull(res.value());
    }

    @Test
    void flowFutureResultsKeepTheNodesStatusAndPayload() {
        Message.Response refused = Message.Response.newBuilder().setStatus(Message.Status.NOT_FOUND)
                .setStatusInfo("no block").build();
        Result<String> failed = FlowFutureResult.buildFutureResult(done(refused.toByteString()),
                bytes -> Result.success(bytes.toStringUtf8())).res();
        assertEquals(Message.Status.NOT_FOUND, failed.status());
        assertTrue(failed.err().contains("no block"));

        Message.Response served = Message.Response.newBuilder().setPayload(ByteString.copyFromUtf8("block")).build();
        assertEquals("block", FlowFutureResult.buildFutureResult(done(served.toByteString()),
                bytes -> Result.success(bytes.toStringUtf8())).res().value());
        assertTrue(FlowFutureResult.buildFutureResultNoPayload(done(served.toByteString())).res().ok());
        assertFalse(FlowFutureResult.buildFutureResultNoPayload(done(ByteString.copyFromUtf8("\u0008"))).res().ok());
    }

    private static CompletableFuture<Message.RawMessage> done(ByteString payload) {
        return CompletableFuture.completedFuture(Message.RawMessage.newBuilder().setPayload(payload).build());
    }
}
