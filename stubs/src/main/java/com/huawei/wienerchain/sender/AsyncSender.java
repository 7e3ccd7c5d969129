package com.huawei.wienerchain.sender;

import com.huawei.wienerchain.SdkClient;
import com.huawei.wienerchain.proto.common.Message.RawMessage;
import com.huawei.wienerchain.proto.common.TransactionOuterClass;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Stand-in SDK (stubs/): a sender whose whole send, endorsement included, runs on its own threads,
 * so sendFuture returns at once.
 */
public class AsyncSender extends Sender {
    private final ExecutorService executor;

    public AsyncSender(SdkClient client, Target target, AsyncSenderParams params) {
        super(client, target, params.timeoutMs);
        this.executor = Executors.newFixedThreadPool(params.threads);
    }

    @Override
    public Future<TransactionOuterClass.TxResult> sendFuture(TxRequest request, boolean oeMode,
            Consumer<List<RawMessage>> endorsementsCallback) {
        return executor.submit(() -> super.sendFuture(request, oeMode, endorsementsCallback)
                .get(timeoutMs, TimeUnit.MILLISECONDS));
    }

    @Override
    public void close() {
        super.close();
        executor.shutdownNow();
    }

    /**
     * How many sends run at once, and how long each may take.
     */
    public static class AsyncSenderParams {
        final int threads;
        final int timeoutMs;

        public AsyncSenderParams(int threads, int timeoutMs) {
            this.threads = threads;
            this.timeoutMs = timeoutMs;
        }
    }
}
