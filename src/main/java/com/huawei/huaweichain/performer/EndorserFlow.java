/*
 * Collects endorsements for a contract transaction from the nodes in endorserList and assembles
 * them into a transaction message together with the contract's return value. endorserGroup turns
 * each endorser name into a gRPC contract stub, in list order. EndorserGroup.endorse sends message
 * i to stub i in parallel and combines the responses. assemble then builds the TxRawMsg, using the
 * propose target when one is set. call sends a query to one endorser picked through
 * Utils.randomNode, and the block-number methods ask the first endorser for the chain height.
 */
package com.huawei.huaweichain.performer;

import com.google.protobuf.InvalidProtocolBufferException;
import com.huawei.huaweichain.Flow;
import com.huawei.huaweichain.FlowException;
import com.huawei.huaweichain.FlowFutureResult;
import com.huawei.huaweichain.FutureResult;
import com.huawei.huaweichain.Result;
import com.huawei.huaweichain.Stub;
import com.huawei.huaweichain.delegate.ChainNode;
import com.huawei.huaweichain.user.Endorser;
import com.huawei.huaweichain.user.ShardEndorserFlow;
import com.huawei.huaweichain.utils.Utils;
import com.huawei.wienerchain.exception.CryptoException;
import com.huawei.wienerchain.exception.InvalidParameterException;
import com.huawei.wienerchain.exception.TransactionException;
import com.huawei.wienerchain.message.Builder;
import com.huawei.wienerchain.message.build.ContractRawMessage;
import com.huawei.wienerchain.proto.common.Message;
import com.huawei.wienerchain.proto.common.NetConf;
import com.huawei.wienerchain.proto.nodeservice.ChainServiceOuterClass;
import com.huawei.wienerchain.proto.nodeservice.ChainServiceV2Grpc;
import com.huawei.wienerchain.proto.nodeservice.ContractGrpc;

import io.grpc.ManagedChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class EndorserFlow extends Flow implements Endorser {
    private final String chain;
    protected List<String> endorserList;

    /**
     * Optional; when it is null, assemble builds the transaction without a propose target.
     */
    private NetConf.ProposeTarget target;

    public EndorserFlow(final Stub stub, final String chain) {
        super(stub);
        this.chain = chain;
        endorserList = new ArrayList<>();
    }

    public EndorserFlow setProposeTarget(final NetConf.ProposeTarget target) {
        this.target = target;
        return this;
    }

    public EndorserFlow setEndorserList(List<String> endorserList) {
        // Stored by reference as passed in; endorserGroup, pickup and the block-number methods
        // read it at call time.
        this.endorserList = endorserList;
        return this;
    }

    @Override
    public FutureResult<ShardEndorserFlow.TxRawMsgWithReturnVal> endorseWithProxy(
            final List<Message.RawMessage> msgs) {
        // Expects one message per endorser, matched by position. A count mismatch fails in
        // EndorserGroup.endorse, for example three endorsers with two messages.
        return FutureResult.unwrap(endorserGroup().map(group -> endorse(group, msgs)));
    }

    /**
     * Shared by both endorse entry points: the group collects the responses and assemble turns
     * them into the transaction.
     */
    private FutureResult<ShardEndorserFlow.TxRawMsgWithReturnVal> endorse(EndorserGroup group,
            final List<Message.RawMessage> msgs) {
        return group.endorse(msgs).mapResult(this::assemble);
    }

    @Override
    public FutureResult<ShardEndorserFlow.TxRawMsgWithReturnVal> endorse(
            final Message.RawMessage msg) {
        return FutureResult.unwrap(endorserGroup().map(group -> {
            // Repeats the same message once per endorser, so three endorsers give [msg, msg, msg]
            // and the size check in EndorserGroup.endorse passes.
            final List<Message.RawMessage> list = IntStream
                    .range(0, group.number()).mapToObj(i -> msg)
                    .collect(Collectors.toList());
            return endorse(group, list);
        }));
    }

    public Result<EndorserGroup> endorserGroup() {
        // Each node is looked up by name and its channel is wrapped in a future stub. A lookup
        // error is kept as a failed entry rather than thrown.
        final List<Result<ContractGrpc.ContractFutureStub>> results = endorserList.stream().map(e -> {
            try {
                final ManagedChannel channel = stub.getChainNode(e).channel();
                return Result.success(ContractGrpc.newFutureStub(channel));
            } catch (FlowException | InvalidParameterException ex) {
                return Result.<ContractGrpc.ContractFutureStub>failure(ex);
            }
        }).collect(Collectors.toList());
        // Result.flip merges the per-node results. When the merged result is not ok, no group is
        // built and its exception is returned.
        final Result<List<ContractGrpc.ContractFutureStub>> result = Result.flip(results);
        if (!result.ok()) {
            return Result.failure(result.exception());
        }
        return Result.success(new EndorserGroup(result.value()));
    }

    private Result<ChainNode> endorser() {
        try {
            return Result
                    .success(stub.getChainNode(Utils.randomNode(endorserList)));
        } catch (InvalidParameterException | FlowException e) {
            return Result.failure(e);
        }
    }

    private Result<List<ChainNode>> endorsers(final int num) {
        if (num < endorserList.size()) {
            return Result.failure("endorser list is empty");
        }
        final List<String> nodes = new ArrayList<>(endorserList);
        Collections.shuffle(nodes);
        final List<Result<ChainNode>> results = nodes.subList(0, num).stream()
                .map(n -> {
                    try {
                        return Result.success(stub.getChainNode(n));
                    } catch (InvalidParameterException e) {
                        return Result.<ChainNode>failure(e);
                    }
                }).collect(Collectors.toList());
        return Result.flip(results);
    }

    /**
     * Same as endorseWithProxy, but returns the raw endorsement responses without assembling a
     * transaction.
     */
    public FutureResult<List<Message.RawMessage>> endorseRawWithProxy(final List<Message.RawMessage> msgs) {
        return FutureResult.unwrap(this.endorserGroup().map(group -> group.endorse(msgs)));
    }

    /**
     * Raw counterpart of endorse(msg): the message is repeated once per endorser and the responses
     * come back unassembled.
     */
    public FutureResult<List<Message.RawMessage>> endorseRaw(final Message.RawMessage msg) {
        return FutureResult.unwrap(this.endorserGroup().map(group -> {
            final List<Message.RawMessage> list = IntStream.range(0, group.number()).mapToObj(i -> msg).collect(Collectors.toList());
            return group.endorse(list);
        }));
    }

    /**
     * The transaction is built from every approval, but the return value comes from the first
     * approval that yields one.
     */
    public Result<ShardEndorserFlow.TxRawMsgWithReturnVal> assemble(final List<Message.RawMessage> approvals) {
        final Builder.TxRawMsg tx;
        try {
            if (target != null) {
                tx = stub.getContractRawMessage().
                        buildTxRawMsg(approvals.toArray(new Message.RawMessage[0]), target);
            } else {
                tx = stub.getContractRawMessage().
                        buildTxRawMsg(approvals.toArray(new Message.RawMessage[0]));
            }
        } catch (TransactionException | CryptoException e) {
            return Result.failure(e);
        }
        for (final Message.RawMessage approval : approvals) {
            try {
                final byte[] result = ContractRawMessage.getResult(approval);
                return Result.success(new ShardEndorserFlow.TxRawMsgWithReturnVal(tx, result));
            } catch (TransactionException e) {
                // A HASH-type error moves on to the next approval, while any other type fails at
                // once with its status. With approvals [A, B], if A raises HASH and B parses, the
                // result is B's. If every approval raises HASH, the loop ends in the failure
                // below.
                if (!TransactionException.TransactionExceptionType.HASH.equals(e.getType())) {
                    return Result.failure(e.status(), e);
                }
            } catch (InvalidProtocolBufferException e) {
                return Result.failure(e);
            }
        }
        return Result.failure("no available return value");
    }

    /**
     * Sends the query to a single endorser chosen by pickup and extracts the contract result from
     * the response. A TransactionException keeps its status in the failure.
     */
    public FutureResult<byte[]> call(final Message.RawMessage req) {
        return FutureResult.unwrap(this.pickup().map(n -> {
            try {
                return new FlowFutureResult<>(n.getContractAction().query(req), msg -> {
                    try {
                        return Result.success(ContractRawMessage.getResult(msg));
                    } catch (InvalidProtocolBufferException e) {
                        return Result.failure(e);
                    } catch (TransactionException e) {
                        return Result.failure(e.status(), e);
                    }
                });
            } catch (InvalidParameterException e) {
                return FutureResult.failure("failed to execute query", e);
            }
        }));
    }

    private Result<ChainNode> pickup() {
        // Checked before Utils.randomNode, so an empty list yields an explicit failure message.
        if (this.endorserList.isEmpty()) {
            return Result.failure("no available endorser");
        }
        try {
            return Result.success(this.stub.getChainNode(Utils.randomNode(this.endorserList)));
        } catch (InvalidParameterException | FlowException e) {
            return Result.failure(e);
        }
    }

    public static class EndorserGroup {
        /**
         * Order matches endorserList, because the stream in endorserGroup keeps encounter order.
         * endorse relies on that to pair message i with node i.
         */
        private List<ContractGrpc.ContractFutureStub> clients;

        public EndorserGroup(final List<ContractGrpc.ContractFutureStub> clients) {
            this.clients = clients;
        }

        public FutureResult<List<Message.RawMessage>> endorse(final List<Message.RawMessage> msgs) {
            if (msgs.size() != this.clients.size()) {
                return FutureResult.failure("message count should equal to client count");
            }
            List<ClientWithMsg> cs = new ArrayList<>(this.clients.size());
            for (int i = 0; i < this.clients.size(); i++) {
                cs.add(new ClientWithMsg(this.clients.get(i), msgs.get(i)));
            }
            // collect keeps encounter order even in a parallel stream, so the futures handed to
            // FutureResult.flip line up with the clients and messages.
            final List<FutureResult<Message.RawMessage>> results = cs.stream().parallel()
                    .<FutureResult<Message.RawMessage>>map(c -> new FutureResult.NoResultFuture<>(c.stub.invoke(c.msg)))
                    .collect(Collectors.toList());
            return FutureResult.flip(results);
        }

        /**
         * Used to size the repeated message list in endorse(msg) and endorseRaw.
         */
        public int number() {
            return this.clients.size();
        }
    }

    public FutureResult<Long> latestBlockNum() {
        // Subtracts one from the height reported through the user's observer for the first
        // endorser, so a height of 10 gives block 9.
        return this.user().observer().setTarget(this.chain, this.endorserList.get(0)).height().map(h -> h - 1L);
    }

    public FutureResult<BlockNumOrShard> latestBlockNumWithShard() {
        // Guarded here because the request goes to the first endorser.
        if (this.endorserList.isEmpty()) {
            return FutureResult.failure("no available endorser");
        }
        try {
            final Message.RawMessage req = this.stub.getQueryRawMessage().buildLatestChainStateRawMessage(this.chain);
            final ManagedChannel channel = this.stub.getChainNode(this.endorserList.get(0)).channel();
            return new FlowFutureResult<>(ChainServiceV2Grpc.newFutureStub(channel).getLatestChainState(req), msg -> {
                // A response carrying the SourceShard extension is treated as sharded: no payload
                // is parsed, and the result is (0, true).
                if (msg.getExtensionsMap().containsKey("SourceShard")) {
                    return Result.success(new BlockNumOrShard(0L, true));
                }
                try {
                    final Message.Response res = Message.Response.parseFrom(msg.getPayload());
                    // A non-SUCCESS status fails with both the status and the status info in the
                    // message.
                    if (res.getStatus() != Message.Status.SUCCESS) {
                        return Result.failure(res.getStatus(), String.format(Locale.ENGLISH, "failed to handle the request, status = %s, message = %s", res.getStatus(), res.getStatusInfo()));
                    }
                    // The height is returned as reported, without the minus one that
                    // latestBlockNum applies.
                    final long height = ChainServiceOuterClass.LatestChainState.parseFrom(res.getPayload()).getHeight();
                    return Result.success(new BlockNumOrShard(height, false));
                } catch (InvalidProtocolBufferException e) {
                    return Result.failure("failed to handle block number response from no shard chain", e);
                }
            });
        } catch (FlowException | InvalidParameterException | CryptoException e) {
            return FutureResult.failure("failed to fetch block height", e);
        }
    }

    /**
     * Pairs a stub with the message it must endorse, so the parallel stream carries both together.
     */
    static class ClientWithMsg {
        ContractGrpc.ContractFutureStub stub;
        Message.RawMessage msg;

        public ClientWithMsg(final ContractGrpc.ContractFutureStub stub, final Message.RawMessage msg) {
            this.stub = stub;
            this.msg = msg;
        }
    }

    /**
     * Result of latestBlockNumWithShard: when isShard is false, blockNum is the height from the
     * response, and when isShard is true, blockNum is 0.
     */
    public static class BlockNumOrShard {
        private final long blockNum;
        // 是否是分片查询
        private final boolean isShard;

        public BlockNumOrShard(final long blockNum, final boolean isShard) {
            this.blockNum = blockNum;
            this.isShard = isShard;
        }

        public long blockNum() {
            return this.blockNum;
        }

        public boolean isShard() {
            return this.isShard;
        }
    }
}
