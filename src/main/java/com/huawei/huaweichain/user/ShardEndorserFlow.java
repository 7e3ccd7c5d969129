/*
 * Endorses a transaction in two stages when more than one endorser is configured. The first
 * message goes to the first endorser alone. The header from that approved transaction is copied
 * into the invocation, which is then re-sealed. The remaining messages carry the re-sealed payload
 * and signature to the other endorsers. All responses are merged in order, first response first,
 * and assembled by the primary endorser flow.
 */
package com.huawei.huaweichain.user;

import com.google.protobuf.InvalidProtocolBufferException;
import com.huawei.huaweichain.Flow;
import com.huawei.huaweichain.FlowException;
import com.huawei.huaweichain.FutureResult;
import com.huawei.huaweichain.Result;
import com.huawei.huaweichain.Stub;
import com.huawei.huaweichain.performer.EndorserFlow;
import com.huawei.wienerchain.message.Builder;
import com.huawei.wienerchain.proto.common.Message.RawMessage;
import com.huawei.wienerchain.proto.common.Message.Response;
import com.huawei.wienerchain.proto.common.Message.Status;
import com.huawei.wienerchain.proto.common.NetConf;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.Transaction;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.TxPayload;
import com.huawei.wienerchain.proto.nodeservice.ContractOuterClass.Invocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class ShardEndorserFlow extends Flow implements Endorser {
    /**
     * Both flows share the stub and chain: endorser receives only the first endorser, and
     * shardEndorser receives the rest of the list.
     */
    private EndorserFlow endorser;
    private EndorserFlow shardEndorser;

    /**
     * A size above one in either list makes isMultiEndorsers true and enables the second stage.
     */
    private List<String> orgs = new ArrayList<>();
    private List<String> endorsers = new ArrayList<>();

    protected ShardEndorserFlow(Stub stub, String chain) {
        super(stub);
        endorser = new EndorserFlow(stub, chain);
        shardEndorser = new EndorserFlow(stub, chain);
    }

    /**
     * The same propose target is applied to both flows, so both stages send to one target.
     */
    public ShardEndorserFlow setProposerTarget(NetConf.ProposeTarget proposeTarget) {
        endorser.setProposeTarget(proposeTarget);
        shardEndorser.setProposeTarget(proposeTarget);
        return this;
    }

    /**
     * With the list [a, b, c], flow endorser gets [a] and flow shardEndorser gets [b, c]; with [a]
     * only, shardEndorser keeps its own list.
     */
    public ShardEndorserFlow setEndorserList(List<String> endorsers) {
        // An empty list is ignored and leaves the earlier configuration unchanged.
        if (endorsers.isEmpty()) {
            return this;
        }
        this.endorsers = endorsers;
        // When orgs is non-empty, the list is stored for the multi-endorser check, but neither
        // flow's endorser list is changed.
        if (!this.orgs.isEmpty()) {
            return this;
        }
        endorser.setEndorserList(Collections.singletonList(endorsers.get(0)));
        if (endorsers.size() > 1) {
            shardEndorser.setEndorserList(endorsers.stream().skip(1).collect(Collectors.toList()));
        }
        return this;
    }

    @Override
    public FutureResult<TxRawMsgWithReturnVal> endorseWithProxy(List<RawMessage> msgs) {
        // msgs.get(0) below needs at least one message.
        if (msgs.isEmpty()) {
            return FutureResult.failure("no message to endorse");
        }
        // Only the first message goes to the first stage; with a single endorser, any further
        // messages are never sent.
        return endorser.endorseRawWithProxy(Collections.singletonList(msgs.get(0)))
                .flatMap(resps -> {
                    // The second stage reads resps.get(0), so the first stage must return at least
                    // one response.
                    if (!isMultiEndorsers()) {
                        return FutureResult.success(resps);
                    }
                    // The first approval fixes the transaction header that every shard endorsement
                    // must share.
                    Result<RawMessage> res = buildInvokeRawMsg(msgs.get(0), resps.get(0));
                    if (!res.ok()) {
                        return FutureResult.failure(res.exception());
                    }
                    // With three messages, messages two and three are rebuilt with the sealed
                    // invocation's payload and signature and sent together.
                    List<RawMessage> others = updateInvokeRawMessages(msgs.subList(1, msgs.size()), res.value());
                    return shardEndorser.endorseRawWithProxy(others)
                            .map(list -> {
                                // The second-stage responses are appended after the first, so the
                                // first approval stays at index 0.
                                resps.addAll(list);
                                return resps;
                            });
                })
                .mapResult(endorser::assemble);
    }

    @Override
    public FutureResult<TxRawMsgWithReturnVal> endorse(RawMessage msg) {
        // The single-message variant works the same way, but the second stage re-sends a copy of
        // msg itself.
        return endorser.endorseRaw(msg)
                .flatMap(resps -> {
                    if (!isMultiEndorsers()) {
                        return FutureResult.success(resps);
                    }
                    Result<RawMessage> res = buildInvokeRawMsg(msg, resps.get(0));
                    if (!res.ok()) {
                        return FutureResult.failure(res.exception());
                    }
                    // The copy keeps msg's other fields and swaps in only the re-sealed payload
                    // and signature.
                    RawMessage other = updateInvokeRawMessage(msg, res.value());
                    return shardEndorser.endorseRaw(other)
                            .map(list -> {
                                resps.addAll(list);
                                return resps;
                            });
                })
                .mapResult(endorser::assemble);
    }

    /**
     * A failure status in the approval, a protobuf parse error or a sealing FlowException is
     * returned as a failed Result instead of being thrown.
     */
    private Result<RawMessage> buildInvokeRawMsg(RawMessage invoke, RawMessage approval) {
        try {
            // The approval payload is unwrapped in layers: Response, then Transaction, then
            // TxPayload.
            Response response = Response.parseFrom(approval.getPayload());
            if (response.getStatus() != Status.SUCCESS) {
                return Result.failure(response.getStatus(), String.format(
                        Locale.ENGLISH,
                        "approval is invalid, status = %s, message = %s",
                        response.getStatus(),
                        response.getStatusInfo()));
            }
            // The original invocation keeps every field and takes only the header from the
            // endorsed TxPayload.
            Transaction transaction = Transaction.parseFrom(response.getPayload());
            TxPayload payload = TxPayload.parseFrom(transaction.getPayload());
            Invocation invocation = Invocation.parseFrom(invoke.getPayload());
            Invocation newInvocation = invocation.toBuilder()
                    .setHeader(payload.getHeader())
                    .build();
            // Re-sealing gives a new signature over the changed invocation.
            return Result.success(stub.seal(newInvocation));
        } catch (InvalidProtocolBufferException | FlowException e) {
            return Result.failure(e);
        }
    }

    private List<RawMessage> updateInvokeRawMessages(List<RawMessage> msgs, RawMessage newMsg) {
        return msgs.stream().map(msg -> updateInvokeRawMessage(msg, newMsg)).collect(Collectors.toList());
    }

    /**
     * The argument msg is not modified; protobuf builders return a new message.
     */
    private RawMessage updateInvokeRawMessage(RawMessage msg, RawMessage newMsg) {
        return msg.toBuilder()
                .setPayload(newMsg.getPayload())
                .setSignature(newMsg.getSignature())
                .build();
    }

    /**
     * Either more than one org or more than one endorser enables the second stage.
     */
    private boolean isMultiEndorsers() {
        if (orgs.size() > 1) {
            return true;
        }
        return endorsers.size() > 1;
    }

    /**
     * TxRawMsg with return value.
     */
    public static class TxRawMsgWithReturnVal {
        /**
         * Holds the assembled raw transaction together with the bytes returned by the invoked
         * contract.
         */
        Builder.TxRawMsg tx;
        byte[] returnValue;

        /**
         * Construct TxRawMsgWithReturnVal
         *
         * @param tx the tx raw msg
         * @param returnValue the return value of the tx
         */
        public TxRawMsgWithReturnVal(Builder.TxRawMsg tx, byte[] returnValue) {
            this.tx = tx;
            this.returnValue = returnValue;
        }
    }
}
