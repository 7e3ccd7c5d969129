/*
 * Submits a built transaction to a consenter node and waits for its commit result, which a
 * transaction-event listener delivers, then turns that result into a receipt. Node names come from
 * setters: consenter() picks from the consenter list through Utils.randomNode, and listener() uses
 * the explicit listener or falls back to the first consenter. send reads the shard IDs from the
 * transaction payload to choose which chain's event stream to watch. It then runs the register,
 * submit and wait sequence asynchronously.
 */
package com.huawei.huaweichain.performer;

import com.google.common.base.Strings;
import com.google.protobuf.InvalidProtocolBufferException;
import com.huawei.huaweichain.Flow;
import com.huawei.huaweichain.FlowException;
import com.huawei.huaweichain.FlowFutureResult;
import com.huawei.huaweichain.FutureResult;
import com.huawei.huaweichain.Result;
import com.huawei.huaweichain.Stub;
import com.huawei.huaweichain.delegate.ChainNode;
import com.huawei.huaweichain.user.ContractFlow;
import com.huawei.huaweichain.utils.Utils;
import com.huawei.wienerchain.exception.InvalidParameterException;
import com.huawei.wienerchain.exception.TxEventException;
import com.huawei.wienerchain.message.Builder;
import com.huawei.wienerchain.message.action.event.TxEventService;
import com.huawei.wienerchain.proto.common.Message;
import com.huawei.wienerchain.proto.common.TransactionOuterClass;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bouncycastle.util.encoders.Hex;

public class ConsenterFlow extends Flow {
    protected final String chain;

    /**
     * Held by reference as given and empty after construction, so without an explicit listener,
     * listener() fails until a list is set.
     */
    private List<String> consenterList;
    private String listener; // default to first consenter
    private TxEventService.SourceType source; // TX

    public ConsenterFlow(final Stub stub, final String chain) {
        super(stub);
        this.chain = chain;
        // An empty string means no explicit listener, and listener() then falls back to the first
        // consenter.
        listener = "";
        consenterList = new ArrayList<>();
        source = TxEventService.SourceType.TX;
    }

    public ConsenterFlow setSource(final TxEventService.SourceType source) {
        this.source = source;
        return this;
    }

    public ConsenterFlow setConsenterList(List<String> consenterList) {
        this.consenterList = consenterList;
        return this;
    }

    /**
     * Failures from Utils.randomNode or from the node lookup are returned as a failed Result, not
     * thrown.
     */
    protected Result<ChainNode> consenter() {
        try {
            return Result.success(stub.getChainNode(Utils.randomNode(consenterList)));
        } catch (InvalidParameterException | FlowException e) {
            return Result.failure(e);
        }
    }

    public ConsenterFlow setListener(String listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Precedence: a non-empty explicit listener wins; otherwise the first consenter is used, so
     * the list [a, b] gives a. A null or empty list gives a failure.
     */
    protected Result<ChainNode> listener() {
        try {
            if (!Strings.isNullOrEmpty(listener)) {
                return Result.success(stub.getChainNode(listener));
            }
            if (consenterList == null || consenterList.isEmpty()) {
                return Result.failure("no available consenter as listener");
            }
            return Result.success(stub.getChainNode(consenterList.get(0)));
        } catch (InvalidParameterException e) {
            return Result.failure(e);
        }
    }

    /**
     * The message payload must be a serialized Transaction; Utils.getShards then derives the shard
     * list from it, and a parse error becomes a failed Result.
     */
    private Result<List<Integer>> extractShardIDs(Message.RawMessage msg) {
        try {
            TransactionOuterClass.Transaction tx = TransactionOuterClass.Transaction.parseFrom(msg.getPayload());
            return Utils.getShards(tx);
        } catch (InvalidProtocolBufferException e) {
            return Result.failure(e);
        }
    }

    public FutureResult<ContractFlow.Receipt> send(final Builder.TxRawMsg tx) {
        try {
            // Both nodes are resolved before any other work starts. A missing listener or
            // consenter therefore fails the call before any event registration or submission.
            ChainNode listener = this.listener().orElseThrow();
            ChainNode consenter = this.consenter().orElseThrow();

            Result<List<Integer>> shardIDsRes = extractShardIDs(tx.msg);
            if (!shardIDsRes.ok()) {
                return FutureResult.failure(shardIDsRes.exception());
            }
            List<Integer> shardIDs = shardIDsRes.value();
            // An empty shard list means the plain chain. Otherwise the first shard picks the
            // chain: shard IDs [3, 5] watch Utils.getShardChainID(chain, 3).
            String chainID = shardIDs.isEmpty() ? chain : Utils.getShardChainID(chain, shardIDs.get(0));
            // supplyAsync without an executor runs on the common ForkJoinPool, and the body blocks
            // there until the commit result arrives.
            CompletableFuture<Result<ContractFlow.Receipt>> cr = CompletableFuture.supplyAsync(() -> {
                TxEventService service = null;
                try {
                    service = listener.getAsyncEventAction().getTxEventService(chainID, source);
                    // Registration happens before the transaction is submitted, so the later wait
                    // covers a commit event raised at any point after submission.
                    final FutureResult<TransactionOuterClass.TxResult> txFuture =
                            new FutureResult.NoResultFuture<>(service.registerTx(tx.hash));
                    return FlowFutureResult.buildFutureResult(consenter.getContractAction().transaction(tx.msg),
                            res -> {
                        // Blocks until the commit event for this hash arrives. The event service is
                        // closed once the send is over, whether it succeeded or failed.
                        final Result<TransactionOuterClass.TxResult> result = txFuture.res();
                        return result.map(r -> {
                            // The receipt ID is the hex form of the committed hash and the payload
                            // becomes the return value. Only VALID status gets the completion
                            // message; every other status gets the validation-failure text.
                            final String txID = Hex.toHexString(r.getTxHash().toByteArray());
                            ContractFlow.Receipt receipt = new ContractFlow.Receipt(txID, r.getStatus());
                            receipt.setReturnValue(r.getPayload().toByteArray());
                            if (r.getStatus() == TransactionOuterClass.TxStatus.VALID) {
                                receipt.setMessage("transaction has been completed");
                            } else {
                                receipt.setMessage("failed to validate transaction");
                            }
                            return receipt.setShardIDs(shardIDs);
                        });
                    }).res();
                } catch (TxEventException | InvalidParameterException e) {
                    return Result.failure(e);
                } finally {
                    // service stays null if getTxEventService threw, so only a service that was
                    // actually opened is closed.
                    if (service != null) {
                        service.close();
                    }
                }
            });
            return FutureResult.convert(cr);
        } catch (FlowException e) {
            return FutureResult.failure(e);
        }
    }
}
