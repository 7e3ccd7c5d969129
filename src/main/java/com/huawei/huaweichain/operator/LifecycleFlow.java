/*
 * Drives a contract's lifecycle on one chain. Builder-style setters store the name, version,
 * package path, type and flags. install and uninstall then talk directly to named nodes, while
 * vote, freeze, unfreeze and remove build transactions that go through ConsenterFlow.send and
 * resolve to a receipt once the commit event arrives. define must run before these calls, since
 * they read the stored name and version. The nested reader queries contract state and vote records
 * on one node through the outer flow's stub.
 */
package com.huawei.huaweichain.operator;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.InvalidProtocolBufferException;
import com.huawei.huaweichain.FlowFutureResult;
import com.huawei.huaweichain.FutureResult;
import com.huawei.huaweichain.Result;
import com.huawei.huaweichain.Stub;
import com.huawei.huaweichain.performer.ConsenterFlow;
import com.huawei.huaweichain.user.ContractFlow;
import com.huawei.huaweichain.utils.Utils;
import com.huawei.wienerchain.exception.ConfigException;
import com.huawei.wienerchain.exception.CryptoException;
import com.huawei.wienerchain.exception.InvalidParameterException;
import com.huawei.wienerchain.exception.SdkException;
import com.huawei.wienerchain.message.Builder;
import com.huawei.wienerchain.message.build.LifecycleRawMessage;
import com.huawei.wienerchain.proto.common.Message;
import com.huawei.wienerchain.proto.nodeservice.VoteOuterClass;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;

public class LifecycleFlow extends ConsenterFlow {

    /**
     * Chooses the import path in install: FABRIC uses the Fabric import builder and every other
     * type uses the generic one. The sandbox and language sent with the package also come from
     * this value.
     */
    private ContractType type = ContractType.DOCKER_GO;

    /**
     * Together with version, identifies the contract in install, uninstall and vote; manage sends
     * only the name, without the version.
     */
    private String name;

    private String version;

    private byte[] pkg;

    /**
     * Read only by install, which passes this path to the import builder.
     */
    private String packagePath;

    /**
     * Passed with history to buildVoteRawMessage; vote is the only reader of either flag, and
     * disableInit is the only way to turn this one off.
     */
    private boolean init = true;

    private boolean history = false;

    private String schema;

    /**
     * Package-private: instances come from OperatorFlow.lifecycle, which supplies the stub and
     * chain.
     */
    LifecycleFlow(final Stub stub, final String chain) {
        super(stub, chain);
    }

    public LifecycleFlow setConsenter(final String... consenter) {
        // Arrays.asList gives a fixed-size list backed by the varargs array, and that list becomes
        // the consenter list that send picks nodes from.
        this.setConsenterList(Arrays.asList(consenter));
        return this;
    }

    /**
     * Sets the identity and package that install, uninstall and vote read, so it has to be called
     * before those methods.
     */
    public LifecycleFlow define(final String name, final String version, final String pkgPath) {
        this.name = name;
        this.version = version;
        this.packagePath = pkgPath;
        return this;
    }

    public LifecycleFlow setType(final ContractType type) {
        this.type = type;
        return this;
    }

    public LifecycleFlow disableInit() {
        this.init = false;
        return this;
    }

    public LifecycleFlow enableHistory() {
        this.history = true;
        return this;
    }

    /**
     * Imports the package into the one node named by the caller. The response carries no payload,
     * so success only signals completion. Builder and I/O errors come back as a failed
     * FutureResult rather than being thrown.
     */
    public FutureResult<Void> install(final String node) {
        try {
            final LifecycleRawMessage builder = stub.getLifecycleRawMessage();
            final Message.RawMessage req;
            if (type == ContractType.FABRIC) {
                req = builder.buildImportFabricRawMessage(LifecycleRawMessage.getContract(chain, name, version), packagePath, type.sandbox(), type.language());
            } else {
                req = builder.buildImportRawMessage(LifecycleRawMessage.getContract(chain, name, version), packagePath, type.sandbox(), type.language());
            }
            final ListenableFuture<Message.RawMessage> future = stub.getChainNode(node).getContractAction().contractImport(req);
            return FlowFutureResult.buildFutureResultNoPayload(future);
        } catch (CryptoException | IOException | InvalidParameterException e) {
            return FutureResult.failure(e);
        }
    }

    // 并行安装到各节点, 结果依次串联
    public FutureResult<Void> install(final List<String> node) {
        // Each install starts while the stream maps it, so nodes are contacted concurrently. Each
        // fold step reads both sides and keeps the first failure, so the fold yields success only
        // if every install succeeds. An empty list gives FutureResult.success(). The fold is
        // associative, so parallel reduce keeps list order.
        return node.stream().parallel().map(this::install).reduce(FutureResult.success(),
                (acc, i) -> FutureResult.wrap(() -> FutureResult.unwrap(Arrays.asList(acc, i)).map(l -> (Void) null)));
    }

    /**
     * Asks one node to drop the contract identified by chain, name and version; neither the type
     * nor the package path is used.
     */
    public FutureResult<Void> uninstall(final String node) {
        try {
            final Message.RawMessage req = stub.getLifecycleRawMessage().buildUnImportRawMessage(LifecycleRawMessage.getContract(chain, name, version));
            final ListenableFuture<Message.RawMessage> future = stub.getChainNode(node).getContractAction().contractUnImport(req);
            return FlowFutureResult.buildFutureResultNoPayload(future);
        } catch (CryptoException | InvalidParameterException e) {
            return FutureResult.failure(e);
        }
    }

    /**
     * FREEZE.toString() yields its op string "freeze", which manage sends as the management
     * option.
     */
    public FutureResult<ContractFlow.Receipt> freeze() {
        return this.manage(Lifecycle.FREEZE.toString());
    }

    public FutureResult<ContractFlow.Receipt> unfreeze() {
        return this.manage(Lifecycle.UNFREEZE.toString());
    }

    /**
     * Builds a vote transaction carrying the history and init flags set earlier, then submits it
     * through send, so the receipt resolves only after the commit event for its hash arrives.
     */
    public FutureResult<ContractFlow.Receipt> vote(final String description, final String policy) {
        try {
            Builder.TxRawMsg txRawMsg = stub.getLifecycleRawMessage().buildVoteRawMessage(LifecycleRawMessage.getContract(chain, name, version),
                    description, policy, history, init);
            return send(txRawMsg);
        } catch(SdkException e) {
            return FutureResult.failure(e);
        }
    }

    public FutureResult<ContractFlow.Receipt> remove() {
        return this.manage(Lifecycle.REMOVE.toString());
    }

    /**
     * Shared by freeze, unfreeze and remove. The message names only the chain and the contract,
     * without a version, and goes through the same send path as vote. Builder failures become a
     * failed FutureResult.
     */
    private FutureResult<ContractFlow.Receipt> manage(final String option) {
        try {
            final Builder.TxRawMsg tx = stub.getLifecycleRawMessage().buildManageRawMessage(chain, name, option);
            return this.send(tx);
        } catch (SdkException e) {
            return FutureResult.failure(e);
        }
    }

    public enum Lifecycle {
        // 投票, 启用初始化("start")
        VOTE("start"),
        // 删除
        REMOVE("destroy"),
        // 冻结
        FREEZE("freeze"),
        // 解冻
        UNFREEZE("unfreeze");

        private final String op;

        Lifecycle(final String op) {
            this.op = op;
        }

        /**
         * Reverse of op(): scans the values in declaration order and matches exactly, so "freeze"
         * gives FREEZE, while "Freeze" or null throws IllegalArgumentException.
         */
        public static Lifecycle fromOp(final String op) {
            for (final Lifecycle l : Lifecycle.values()) {
                if (l.op().equals(op)) {
                    return l;
                }
            }
            throw new IllegalArgumentException("invalid op string: " + op);
        }

        public String op() {
            return this.op;
        }

        /**
         * Returns the op string rather than the constant name, so freeze() sends "freeze" and
         * voteState sends "start" for VOTE.
         */
        @Override
        public String toString() {
            return op;
        }
    }

    /**
     * The reader is bound to this flow's chain and the given node. It uses the outer stub, so it
     * can only be created from a LifecycleFlow instance.
     */
    public LifecycleReaderFlow reader(final String node) {
        return new LifecycleReaderFlow(chain, node);
    }

    public final class LifecycleReaderFlow {
        private final String chain;

        private final String node;

        /**
         * Stays -1 until setShardID is called. Only voteState reads it, through
         * Utils.chainOrShardName, while contractState always queries the plain chain.
         */
        private int shardID = -1;

        public LifecycleReaderFlow(final String chain, final String node) {
            this.chain = chain;
            this.node = node;
        }

        public LifecycleReaderFlow setShardID(final int shardID) {
            this.shardID = shardID;
            return this;
        }

        /**
         * Resolves to the status info text of the node's response for the named contract.
         */
        public FutureResult<String> contractState(final String contractName) {
            try {
                Message.RawMessage req = stub.getLifecycleRawMessage().buildQueryStateRawMessage(this.chain, contractName);
                return FlowFutureResult.buildFutureResultByRawRes(
                        stub.getChainNode(node).getContractAction().queryState(req),
                        res -> Result.success(res.getStatusInfo()));
            } catch (SdkException e) {
                return FutureResult.failure(e);
            }
        }

        /**
         * Queries the votes recorded for one lifecycle subject, sent as its op string. The
         * response payload is parsed as a VoteQueryResponse, and a payload that cannot be parsed
         * yields a failed result instead of an exception.
         */
        public FutureResult<List<VoteOuterClass.Vote>> voteState(final String contractName, final Lifecycle subject) {
            String chainID = Utils.chainOrShardName(chain, shardID);
            try {
                final Message.RawMessage req = stub.getQueryRawMessage().buildQueryLifecycleVote(chainID, contractName, subject.toString());
                return FlowFutureResult.buildFutureResult(stub.getChainNode(node).getQueryAction().queryVote(req), res -> {
                    try {
                        return Result.success(VoteOuterClass.VoteQueryResponse.parseFrom(res).getVotesList());
                    } catch (InvalidProtocolBufferException e) {
                        return Result.failure(e);
                    }
                });
            } catch (ConfigException | CertificateException | IOException | InvalidParameterException | CryptoException e) {
                return FutureResult.failure(e);
            }
        }
    }
}
