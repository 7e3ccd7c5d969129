package com.huawei.wienerchain.sender;

import com.google.common.base.Strings;
import com.google.protobuf.InvalidProtocolBufferException;
import com.huawei.wienerchain.SdkClient;
import com.huawei.wienerchain.WienerChainNode;
import com.huawei.wienerchain.exception.SdkException;
import com.huawei.wienerchain.exception.TransactionException;
import com.huawei.wienerchain.message.Builder.TxRawMsg;
import com.huawei.wienerchain.message.action.event.TxEventService;
import com.huawei.wienerchain.message.build.ContractRawMessage;
import com.huawei.wienerchain.proto.common.Message.RawMessage;
import com.huawei.wienerchain.proto.common.Message.Response;
import com.huawei.wienerchain.proto.common.Message.Status;
import com.huawei.wienerchain.proto.common.NetConf;
import com.huawei.wienerchain.proto.common.TransactionOuterClass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Stand-in SDK (stubs/): sends contract calls to a target: endorses them at the target's
 * endorsers (or through its agent), hands the endorsements to the caller, sends the transaction to
 * the consenter and completes when it is committed.
 */
public class Sender {
    private static final List<String> DOMAINS = Collections.singletonList("/**");

    protected final SdkClient client;
    protected final Target target;
    protected final long timeoutMs;
    private final List<TxEventService> services = new CopyOnWriteArrayList<>();

    public Sender(SdkClient client, Target target, long timeoutMs) {
        this.client = client;
        this.target = target;
        this.timeoutMs = timeoutMs;
    }

    public Future<TransactionOuterClass.TxResult> sendFuture(TxRequest request,
            Consumer<List<RawMessage>> endorsementsCallback) throws SdkException {
        return sendFuture(request, false, endorsementsCallback);
    }

    /**
     * In OE mode nothing is endorsed: the client signs the transaction alone and the callback gets
     * no endorsements.
     */
    public Future<TransactionOuterClass.TxResult> sendFuture(TxRequest request, boolean oeMode,
            Consumer<List<RawMessage>> endorsementsCallback) throws SdkException {
        String chain = target.getChainId();
        String entry = Strings.isNullOrEmpty(target.getAgent()) ? target.getConsenter() : target.getAgent();
        ContractRawMessage builder = client.getContractRawMessage();
        TransactionOuterClass.ContractInvocation invocation = ContractRawMessage.buildContractInvocation(
                request.contract, request.method, request.args);
        long latest = client.getSingleBlockNumSupplier(entry, chain, (int) timeoutMs).getBlockNum();
        TxRawMsg tx;
        if (oeMode) {
            endorsementsCallback.accept(new ArrayList<>());
            tx = builder.buildSignedTxRawMsg(chain, latest, DOMAINS, TransactionOuterClass.CommonTxData.newBuilder()
                    .setContractInvocation(invocation.toByteString()).build().toByteString());
        } else {
            List<RawMessage> endorsements = endorse(builder, invocation, latest);
            endorsementsCallback.accept(endorsements);
            RawMessage[] approvals = endorsements.toArray(new RawMessage[0]);
            tx = Strings.isNullOrEmpty(target.getAgent()) ? builder.buildTxRawMsg(approvals)
                    : builder.buildTxRawMsg(approvals, NetConf.ProposeTarget.newBuilder()
                            .setProposer(target.getConsenter()).build());
        }
        WienerChainNode node = client.getWienerChainNode(entry);
        TxEventService events = node.getAyncEventAction().getTxEventService(ledger(tx),
                TxEventService.SourceType.TX, (int) timeoutMs);
        services.add(events);
        Future<TransactionOuterClass.TxResult> committed = events.registerTx(tx.hash);
        Response response = response(await(node.getContractAction().transaction(tx.msg)));
        if (response.getStatus() != Status.SUCCESS) {
            throw new TransactionException("transaction refused: " + response.getStatusInfo(), response.getStatus(),
                    TransactionException.TransactionExceptionType.STATUS);
        }
        return committed;
    }

    private List<RawMessage> endorse(ContractRawMessage builder, TransactionOuterClass.ContractInvocation invocation,
                                     long latest) throws SdkException {
        List<Future<RawMessage>> replies = new ArrayList<>();
        if (Strings.isNullOrEmpty(target.getAgent())) {
            RawMessage msg = builder.buildInvokeRawMsg(target.getChainId(), invocation, DOMAINS, () -> latest);
            for (String endorser : target.getEndorsers()) {
                replies.add(client.getWienerChainNode(endorser).getContractAction().invoke(msg));
            }
        } else {
            List<NetConf.EndorseTarget> targets = new ArrayList<>();
            for (String endorser : target.getEndorsers()) {
                targets.add(NetConf.EndorseTarget.newBuilder().setEndorser(endorser).build());
            }
            WienerChainNode agent = client.getWienerChainNode(target.getAgent());
            for (RawMessage msg : builder.buildInvokeRawMsg(target.getChainId(), invocation, DOMAINS, targets,
                    () -> latest)) {
                replies.add(agent.getContractAction().invoke(msg));
            }
        }
        List<RawMessage> endorsements = new ArrayList<>();
        for (Future<RawMessage> reply : replies) {
            endorsements.add(await(reply));
        }
        return endorsements;
    }

    private RawMessage await(Future<RawMessage> future) throws SdkException {
        try {
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            throw new SdkException("no reply from the node", e);
        }
    }

    private static Response response(RawMessage reply) throws SdkException {
        try {
            return Response.parseFrom(reply.getPayload());
        } catch (InvalidProtocolBufferException e) {
            throw new SdkException("unreadable reply", e);
        }
    }

    /**
     * The ledger that commits the transaction: the shard its state updates name, if any.
     */
    private String ledger(TxRawMsg tx) throws SdkException {
        try {
            TransactionOuterClass.TxPayload payload = TransactionOuterClass.TxPayload.parseFrom(
                    TransactionOuterClass.Transaction.parseFrom(tx.msg.getPayload()).getPayload());
            List<Integer> shards = TransactionOuterClass.CommonTxData.parseFrom(payload.getData())
                    .getShardStateUpdatesList().stream()
                    .map(TransactionOuterClass.ShardStateUpdates::getShardId)
                    .collect(Collectors.toList());
            return shards.isEmpty() ? target.getChainId() : target.getChainId() + "." + shards.get(0);
        } catch (InvalidProtocolBufferException e) {
            throw new SdkException("unreadable transaction", e);
        }
    }

    /**
     * Stops waiting for the transactions sent through this sender.
     */
    public void close() {
        services.forEach(TxEventService::close);
    }
}
