/*
 * Builds, endorses, submits and queries smart-contract transactions from the client side. When a
 * Target is set, invoke hands the whole request to a Sender obtained from the stub. Otherwise it
 * runs through the flow's own endorser or shard endorser and its consenter sub-flows: it either
 * signs the transaction locally (oe mode) or collects endorsements, then sends the signed
 * transaction to a consenter. The result wrappers turn a sender's TxResult into a Receipt; when
 * the transaction payload is empty, they take the return value from the first successful
 * endorsement. XmartFlow applies this to the xmart native contracts, encoding arguments and
 * decoding results with contract metadata. Setter order matters, because once a target is recorded
 * the routing setters are ignored.
 */
package com.huawei.huaweichain.user;

import com.google.common.base.Strings;
import com.google.protobuf.InvalidProtocolBufferException;
import com.huawei.huaweichain.AbstractFutureResult;
import com.huawei.huaweichain.Flow;
import com.huawei.huaweichain.FlowException;
import com.huawei.huaweichain.FlowFutureResult;
import com.huawei.huaweichain.FutureResult;
import com.huawei.huaweichain.Result;
import com.huawei.huaweichain.Stub;
import com.huawei.huaweichain.performer.ConsenterFlow;
import com.huawei.huaweichain.performer.EndorserFlow;
import com.huawei.huaweichain.user.ShardEndorserFlow.TxRawMsgWithReturnVal;
import com.huawei.wienerchain.codec.XmartCodec;
import com.huawei.wienerchain.exception.CryptoException;
import com.huawei.wienerchain.exception.InvalidParameterException;
import com.huawei.wienerchain.exception.SdkException;
import com.huawei.wienerchain.exception.SupplierException;
import com.huawei.wienerchain.exception.TransactionException;
import com.huawei.wienerchain.message.Builder.TxRawMsg;
import com.huawei.wienerchain.message.action.event.TxEventService;
import com.huawei.wienerchain.message.build.ContractRawMessage;
import com.huawei.wienerchain.proto.common.Message.RawMessage;
import com.huawei.wienerchain.proto.common.Message.Response;
import com.huawei.wienerchain.proto.common.Message.Status;
import com.huawei.wienerchain.proto.common.NetConf.EndorseTarget;
import com.huawei.wienerchain.proto.common.NetConf.ProposeTarget;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.CommonTxData;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.ContractInvocation;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.InvocationResponse;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.Transaction;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.TxPayload;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.TxResult;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.TxStatus;
import com.huawei.wienerchain.sender.BlockNumSupplier;
import com.huawei.wienerchain.sender.Sender;
import com.huawei.wienerchain.sender.Target;
import com.huawei.wienerchain.sender.TxRequest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import org.bouncycastle.util.encoders.Hex;

/**
 * A client-side flow to manage contract.
 */
public class ContractFlow extends Flow {
    /** identifier of chain. */
    protected String chainID;
    /**
     * Contract name placed in every invocation built by invoke and by the public query.
     */
    private final String name;
    /**
     * The deprecated constructor leaves the three sub-flows unassigned; only setTarget creates
     * them on that path.
     */
    private EndorserFlow endorser;
    private ShardEndorserFlow shardEndorser;
    private ConsenterFlow consenter;

    /** domain infos. */
    protected List<String> domains;

    /** Target of single client. */
    protected Target target;

    /** endorser list of endorse target. */
    private List<EndorseTarget> endorseTargets;

    /**
     * Selects local signing in constructTx instead of remote endorsement; XmartFlow keeps its own
     * separate flag.
     */
    private boolean oeMode;

    ContractFlow(Stub stub, String chainID, String contractName) {
        super(stub);
        this.chainID = chainID;
        this.name = contractName;
        this.endorser = new EndorserFlow(stub, chainID);
        this.shardEndorser = new ShardEndorserFlow(stub, chainID);
        this.consenter = new ConsenterFlow(stub, chainID);
        this.domains = Collections.singletonList("/**");
        this.endorseTargets = new ArrayList<>();
    }

    /**
     * constructor of {@code ContractFlow}.
     *
     * @param stub         {@link Stub}
     * @param contractName contract name
     */
    @Deprecated
    ContractFlow(Stub stub, String contractName) {
        // Leaves chainID and all sub-flows null; setChainID or setTarget must supply them before
        // use.
        super(stub);
        this.name = contractName;
        this.domains = Collections.singletonList("/**");
        this.endorseTargets = new ArrayList<>();
    }

    /**
     * chain's identifier to be used by the flow.
     *
     * @param chainID the identifier of the chain
     * @return current flow to build a chain through
     */
    @Deprecated
    public ContractFlow setChainID(String chainID) {
        this.chainID = chainID;
        return this;
    }

    /**
     * source used by consenter flow.
     *
     * @param source source used by consenter flow
     * @return the instance
     */
    public ContractFlow setEventSource(TxEventService.SourceType source) {
        // Applies only to the current consenter; a later setTarget replaces the consenter and
        // drops this setting.
        this.consenter.setSource(source);
        return this;
    }

    /**
     * domains used by endorser.
     *
     * @param domains domains used by endorser
     * @return the instance
     */
    public ContractFlow setDomains(List<String> domains) {
        // Every raw message built by endorse, oe signing and query carries this list.
        this.domains = domains;
        return this;
    }

    /**
     * whether use oe feature.
     *
     * @param isOeMode whether use oe feature
     * @return the instance
     */
    public ContractFlow setOeMode(boolean isOeMode) {
        this.oeMode = isOeMode;
        return this;
    }

    /**
     * endorse proxy infos for client-side chaincode uses "endorse proxy" feature.
     *
     * @param targets proxy infos for endorser
     * @return the instance
     */
    public ContractFlow setEndorseTargets(List<EndorseTarget> targets) {
        // Once a target is recorded, proxy settings are frozen, and the call returns the instance
        // unchanged without reporting it.
        if (hasTarget()) {
            return this;
        }

        this.endorseTargets = targets;
        return this;
    }

    /**
     * proposer info for client-side chaincode uses "endorse proxy" feature.
     *
     * @param target proposer info for endorser proxy
     * @return the instance
     */
    public ContractFlow setProposeTarget(ProposeTarget target) {
        if (hasTarget()) {
            return this;
        }

        // Both endorser kinds get the same proposer, so sharded and non-sharded chains route the
        // same way.
        this.endorser.setProposeTarget(target);
        this.shardEndorser.setProposerTarget(target);
        return this;
    }

    /**
     * consenter target for receiving tx.
     *
     * @param node consenter target node
     * @return the instance
     */
    public ContractFlow setConsenter(String... node) {
        if (hasTarget()) {
            return this;
        }

        // The varargs become a fixed-size list; calling with no arguments passes an empty list.
        this.consenter.setConsenterList(Arrays.asList(node));
        return this;
    }

    /**
     * endorser target for sending propose.
     *
     * @param node endorser target node
     * @return the instance
     */
    public ContractFlow setEndorser(String... node) {
        if (hasTarget()) {
            return this;
        }

        this.endorser.setEndorserList(Arrays.asList(node));
        // The same nodes serve both endorser kinds, because endorse only picks between them after
        // it learns whether the chain is sharded.
        this.shardEndorser.setEndorserList(Arrays.asList(node));
        return this;
    }

    /**
     * listener target for listening tx execute result.
     *
     * @param node listener target node
     * @return the instance
     */
    public ContractFlow setListener(String node) {
        if (hasTarget()) {
            return this;
        }

        this.consenter.setListener(node);
        return this;
    }

    /**
     * Guard used by every routing setter to keep a target's routing from being overwritten.
     */
    private boolean hasTarget() {
        return target != null;
    }

    /**
     * set target for client-side chaincode uses send tx.
     *
     * @param target infos to send tx
     * @return the instance
     */
    public ContractFlow setTarget(Target target) {
        // Replaces all three sub-flows, so consenter source, endorser lists and propose targets
        // set earlier are discarded. The target must not be null. It is recorded last, so that the
        // routing setters below still apply the agent's settings.
        // The chain identifier now comes from the target and overrides any earlier value.
        this.chainID = target.getChainId();
        this.endorser = new EndorserFlow(stub, chainID);
        this.shardEndorser = new ShardEndorserFlow(stub, chainID);
        this.consenter = new ConsenterFlow(stub, chainID);

        // With no agent, the target is stored as it is and none of the routing setters run.
        String agent = target.getAgent();
        if (Strings.isNullOrEmpty(agent)) {
            this.target = target;
            return this;
        }

        // One proxy target per real endorser, in the same order; for example, endorsers [e1, e2]
        // give two targets that name e1 and e2.
        List<EndorseTarget> ets = Arrays.stream(target.getEndorsers())
            .map(e -> EndorseTarget.newBuilder().setEndorser(e).build())
            .collect(Collectors.toList());

        // Every endorser slot is replaced by the agent so that the list matches ets in length; for
        // example, [e1, e2] with agent A gives [A, A].
        String[] agentEndorsers = Arrays.stream(target.getEndorsers())
            .map(e -> agent)
            .toArray(String[]::new);

        // The target's consenter becomes the proposer that the agent forwards proposals to.
        ProposeTarget pt = ProposeTarget.newBuilder().setProposer(target.getConsenter()).build();

        // The agent also becomes the consenter and the listener, so all traffic goes through it.
        this.setEndorser(agentEndorsers)
            .setConsenter(agent)
            .setListener(agent)
            .setEndorseTargets(ets)
            .setProposeTarget(pt);

        this.target = target;
        return this;
    }

    /**
     * invoke invokes smart contract.
     *
     * @param method method
     * @param args   arguments
     * @return hash of transaction wrapped in Future
     */
    public FutureResult<Receipt> invoke(String method, String... args) {
        // A recorded target bypasses the endorse and consent path entirely and uses a per-call
        // sender.
        if (this.target != null) {
            return invokeBySender(method, Arrays.asList(args));
        }

        ContractInvocation invocation = ContractRawMessage.buildContractInvocation(name, method, args);

        // The transaction is built first (signed locally or endorsed) and then sent to the
        // consenter, and the receipt is mapped once it arrives.
        return constructTx(invocation).flatMap(tx -> consenter.send(tx.tx).map(receipt -> {
            // A return value reported by the consenter takes priority; otherwise the value
            // captured at endorsement or local signing is used.
            if (receipt.returnValue().length != 0) {
                return receipt;
            }

            return receipt.setReturnValue(tx.returnValue);
        }));
    }

    /**
     * Wraps the serialized invocation in CommonTxData and signs it with the given block number and
     * domains, with no endorser involved.
     */
    public TxRawMsg constructOeTx(ContractRawMessage contract,
                                  Long latestBlkNum,
                                  String chainId,
                                  List<String> domains,
                                  ContractInvocation msg)
        throws CryptoException, SupplierException {
        CommonTxData commonTxData = CommonTxData.newBuilder()
            .setContractInvocation(msg.toByteString())
            .build();

        return contract.buildSignedTxRawMsg(chainId, latestBlkNum, domains, commonTxData.toByteString());
    }

    private FutureResult<TxRawMsgWithReturnVal> endorse(ContractInvocation invocation) {
        // Asks the endorser for the latest block number and whether the chain is sharded before
        // building the proposal.
        return endorser.latestBlockNumWithShard().flatMap(bns -> {
            if (bns.isShard()) {
                // On a sharded chain the block-number supplier always returns 0 and the shard
                // endorser handles the proposal.
                return endorseWithShard(invocation, () -> 0L, shardEndorser);
            }

            return endorseWithShard(invocation, bns::blockNum, endorser);
        });
    }

    private FutureResult<TxRawMsgWithReturnVal> constructOeTx(ContractInvocation invocation) {
        // Takes the block number from the same query as endorse, but never uses the shard
        // endorser.
        return endorser.latestBlockNumWithShard().flatMap(bns -> {
            try {
                TxRawMsg txMsg = this.constructOeTx(stub.getContractRawMessage(), bns.blockNum(), chainID, domains, invocation);
                // The return value is read back from the signed message through getResult; a
                // payload that fails to parse becomes a failed result.
                return FutureResult.success(new TxRawMsgWithReturnVal(txMsg, getResult(txMsg.msg).getPayload().toByteArray()));
            } catch (CryptoException | SupplierException | InvalidProtocolBufferException e) {
                return FutureResult.failure("failed to build oe invocation", e);
            }
        });
    }

    private FutureResult<TxRawMsgWithReturnVal> constructTx(ContractInvocation invocation) {
        // The flow-level oeMode decides which path builds the transaction; XmartFlow's own flag
        // does not affect it.
        if (oeMode) {
            return this.constructOeTx(invocation);
        }

        return this.endorse(invocation);
    }

    /**
     * The endorser parameter hides the field, so the caller decides between the shard endorser and
     * the plain one.
     */
    private FutureResult<TxRawMsgWithReturnVal> endorseWithShard(ContractInvocation invocation,
                                                                 BlockNumSupplier supplier, Endorser endorser) {
        try {
            // With no proxy targets, a single proposal goes straight to the endorser.
            if (endorseTargets.isEmpty()) {
                RawMessage msg = stub.getContractRawMessage().buildInvokeRawMsg(chainID, invocation, domains, supplier);
                return endorser.endorse(msg);
            }

            // With proxy targets, one raw message is built per target and all of them are sent
            // together.
            List<RawMessage> msgs = stub.getContractRawMessage().buildInvokeRawMsg(chainID, invocation, domains, endorseTargets, supplier);
            return endorser.endorseWithProxy(msgs);
        } catch (CryptoException | SupplierException e) {
            return FutureResult.failure("failed to endorse invocation", e);
        }
    }

    /**
     * Gets a new sender on each call; the returned FlowTxFutureResult takes ownership and closes
     * it in cleanUp.
     */
    private FutureResult<Receipt> invokeBySender(String method, List<String> args) {
        Sender sender;
        try {
            sender = this.stub.getSender(target);
        } catch (InvalidParameterException | SupplierException e) {
            // No sender exists yet, so there is nothing to close.
            return FutureResult.failure(e);
        }

        try {
            TxRequest request = new TxRequest(this.name, method, args.toArray(new String[0]));
            // The send callback fills this list, and extract reads it later if the transaction
            // payload is empty.
            List<RawMessage> endorsements = new ArrayList<>();
            Future<TxResult> result = sender.sendFuture(request, endorsements::addAll);
            return new FlowTxFutureResult(result, endorsements, sender);
        } catch (SdkException e) {
            // No result object has taken the sender, so it is closed here before the failure is
            // returned.
            sender.close();
            return FutureResult.failure("failed to execute transaction", e);
        }
    }

    /**
     * query queries smart contract.
     *
     * @param method method
     * @param args   arguments
     * @return result of query wrapped in Future
     */
    public FutureResult<byte[]> query(String method, String... args) {
        return query(name, method, args);
    }

    /**
     * Builds the raw message without a block-number supplier and sends it only to the endorser
     * through call; no consenter or target is involved, even when one is set.
     */
    protected FutureResult<byte[]> query(String contractName, String method, String[] args) {
        try {
            ContractInvocation invocation = ContractRawMessage.buildContractInvocation(contractName, method, args);
            RawMessage req = stub.getContractRawMessage().buildInvokeRawMsg(chainID, invocation, domains);
            return endorser.call(req);
        } catch (CryptoException e) {
            return FutureResult.failure("failed to execute query", e);
        }
    }

    /**
     * future result for send method.
     */
    public static class FlowTxFutureResult extends AbstractFutureResult<TxResult, Receipt> {
        /**
         * Endorsement messages added by the sender's callback; read by extract.
         */
        protected final List<RawMessage> endorsements;
        /**
         * The per-call sender this result owns.
         */
        protected final Sender sender;

        FlowTxFutureResult(Future<TxResult> future, List<RawMessage> endorsements, Sender sender) {
            super(future);
            this.endorsements = endorsements;
            this.sender = sender;
        }

        /**
         * Releases the sender obtained for this one transaction.
         */
        @Override
        protected void cleanUp() {
            this.sender.close();
        }

        /**
         * Checks are made in order: a non-empty transaction payload is returned first, then a
         * status other than VALID, then the first endorsement whose response status is SUCCESS
         * supplies the value. For example, a VALID transaction with an empty payload and
         * endorsements [FAILED, SUCCESS] takes its value from the second one.
         */
        @Override
        protected Result<Receipt> extract(TxResult result) {
            Receipt receipt = new Receipt(Hex.toHexString(result.getTxHash().toByteArray()), result.getStatus())
                .setReturnValue(result.getPayload().toByteArray());

            if (receipt.returnValue().length != 0) {
                return Result.success(receipt);
            }

            // A transaction that is not VALID still yields a successful Result; callers must check
            // the receipt's status.
            if (result.getStatus() != TxStatus.VALID) {
                return Result.success(receipt);
            }

            // Endorsements that did not succeed are skipped; the first successful one ends the
            // search.
            for (RawMessage endorsement : this.endorsements) {
                try {
                    Response response = Response.parseFrom(endorsement.getPayload());
                    if (response.getStatus() != Status.SUCCESS) {
                        continue;
                    }

                    byte[] value = ContractRawMessage.getResult(endorsement);

                    return Result.success(receipt.setReturnValue(value));
                } catch (InvalidProtocolBufferException e) {
                    // A payload that fails to parse ends the search at once, without trying later
                    // endorsements.
                    return Result.failure(e);
                } catch (TransactionException e) {
                    // Carries the transaction exception's status into the failure.
                    return Result.failure(e.status(), e);
                }
            }

            // Reached when the list is empty or no endorsement succeeded.
            return Result.failure("endorsements are invalid");
        }
    }

    /**
     * send transaction receipt including info valid or not valid.
     */
    public static final class Receipt {
        private final String txHash;
        private final TxStatus status;
        /**
         * Empty, not null, until setMessage is called.
         */
        private String message = "";
        /**
         * Null until setReturnValue runs, so returnValue() can return null for a receipt that
         * never set it.
         */
        private byte[] returnValue;

        /**
         * Starts as an empty mutable list; setShardIDs replaces the reference.
         */
        private List<Integer> shardIDs = new ArrayList<>();

        /**
         * get shard id list.
         *
         * @return shard ID list
         */
        public List<Integer> shardIDs() {
            return shardIDs;
        }

        /**
         * set shard ID list.
         *
         * @param shardIDs shard ID list
         * @return Receipt
         */
        public Receipt setShardIDs(List<Integer> shardIDs) {
            // Stores the caller's list itself, so later changes to it show through shardIDs().
            this.shardIDs = shardIDs;
            return this;
        }

        /**
         * Receipt construct.
         *
         * @param txHash tx hash
         * @param status tx status
         */
        public Receipt(String txHash, TxStatus status) {
            this.txHash = txHash;
            this.status = status;
        }

        /**
         * get tx hash.
         *
         * @return tx hash
         */
        public String txHash() {
            return txHash;
        }

        /**
         * get tx status.
         *
         * @return tx status
         */
        public TxStatus status() {
            return status;
        }

        /**
         * get tx message.
         *
         * @return tx message
         */
        public String message() {
            return message;
        }

        /**
         * set message.
         *
         * @param message message
         * @return Receipt
         */
        public Receipt setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * get return value.
         *
         * @return return
         */
        public byte[] returnValue() {
            return returnValue;
        }

        /**
         * set return value.
         *
         * @param returnValue return string
         * @return return
         */
        public Receipt setReturnValue(byte[] returnValue) {
            // Keeps the caller's array reference without copying it.
            this.returnValue = returnValue;
            return this;
        }
    }

    /**
     * contract flow for xmart contract.
     */
    public static final class XmartFlow extends ContractFlow {
        private byte[] metadata;
        private byte[] wasmCode;
        private String contractAddress;

        /**
         * Names of the native contracts that XmartFlow requests address.
         */
        private static final String xmartName = "NATIVE_CUSTOM_XMART";
        private static final String lifecycleContract = "NATIVE_CUSTOM_LIFECYCLE";
        private static final String metadataContract = "NATIVE_CUSTOM_METADATA";

        /**
         * Invoke types; genInvokeArgs accepts only these two and rejects any other.
         */
        private static final String deploy = "deploy";
        private static final String call = "call";

        private static final String account = "account";

        private static final String metadataFunc = "metadata";
        private static final String upgrade = "upgrade";
        private static final String freeze = "freeze";
        private static final String unfreeze = "unfreeze";
        private static final String destroy = "destroy";

        private static final String xmartType = "xmart";

        /**
         * Separate from ContractFlow's flag; only XmartFlow.invoke reads it and passes it to the
         * sender.
         */
        private boolean oeMode;

        /**
         * Uses the deprecated parent constructor, so chainID and the sub-flows stay null until
         * setTarget.
         */
        XmartFlow(Stub stub) {
            super(stub, xmartName);
        }

        XmartFlow(Stub stub, String chainID) {
            super(stub, chainID, xmartName);
        }

        /**
         * set metadata, required if user wants deploy or transact contract.
         *
         * @param metadata xmart metadata
         * @return XmartFlow
         */
        public XmartFlow setMetadata(byte[] metadata) {
            this.metadata = metadata;
            return this;
        }

        /**
         * set wasm code, required if user wants deploy or upgrade contract.
         *
         * @param wasmCode xmart wasm code
         * @return XmartFlow
         */
        public XmartFlow setWasmCode(byte[] wasmCode) {
            this.wasmCode = wasmCode;
            return this;
        }

        /**
         * set contract address, required if user wants xmart related functions.
         *
         * @param contractAddress xmart address
         * @return XmartFlow
         */
        public XmartFlow setContractAddress(String contractAddress) {
            // Whitespace is trimmed before storing, and a null address throws
            // NullPointerException.
            this.contractAddress = contractAddress.trim();
            return this;
        }

        @Override
        public XmartFlow setOeMode(boolean isOeMode) {
            // Sets only this class's flag, so the inherited constructTx path keeps its own
            // setting.
            this.oeMode = isOeMode;
            return this;
        }

        /**
         * set target for client-side chaincode uses send tx.
         *
         * @param target infos to send tx
         * @return XmartFlow
         */
        @Override
        public XmartFlow setTarget(Target target) {
            // The cast holds because the parent's setTarget returns this instance.
            return (XmartFlow) super.setTarget(target);
        }

        /**
         * set endorsers for client-side chaincode.
         *
         * @param endorsers endorsers
         * @return XmartFlow
         */
        public XmartFlow setEndorserList(List<String> endorsers) {
            // Has no effect once a target is recorded, like the other routing setters.
            return (XmartFlow) super.setEndorser(endorsers.toArray(new String[0]));
        }

        /**
         * set chain ID.
         *
         * @param chain chain ID, not used
         * @return XmartFlow
         */
        @Deprecated
        public XmartFlow setChain(String chain) {
            // The argument is ignored; the chain comes from the constructor or from setTarget.
            return this;
        }

        /**
         * deploys a new xmart contract.
         *
         * @param method method
         * @param args   arguments
         * @return FlowXmartTxFutureResult
         * @throws FlowException flow exception
         */
        public FlowXmartTxFutureResult deploy(String method, List<String> args) throws FlowException {
            // Deploy needs metadata and wasm code but no address, since the request builds its
            // arguments from the wasm code, metadata and encoded input.
            if (this.metadata == null || this.metadata.length == 0) {
                throw new FlowException("xmart metadata not set, please set metadata first");
            }
            if (this.wasmCode == null || this.wasmCode.length == 0) {
                throw new FlowException("wasm code is nil, can not deploy contract");
            }
            // The deploy type makes genInvokeArgs produce the three-part deploy argument list.
            return this.invoke(method, args, deploy);
        }

        /**
         * executes an existing xmart contract.
         *
         * @param method method
         * @param args   arguments
         * @return FlowXmartTxFutureResult
         * @throws FlowException flow exception
         */
        public FlowXmartTxFutureResult transact(String method, List<String> args) throws FlowException {
            // Metadata is needed to encode the input and decode the result, and the address picks
            // the contract.
            this.checkMetaAndAddr();
            return this.invoke(method, args, call);
        }

        /**
         * upgrades a deployed xmart contract.
         *
         * @param wasmCode wasm code
         * @return FlowTxFutureResult
         * @throws FlowException flow exception
         */
        public FlowTxFutureResult upgrade(byte[] wasmCode) throws FlowException {
            // Upgrade always goes through a sender, so a target is required.
            if (target == null) {
                throw new FlowException("target not found");
            }

            this.checkMetaAndAddr();

            // The new wasm code comes from the parameter, not from setWasmCode.
            if (wasmCode == null || wasmCode.length == 0) {
                throw new FlowException("wasm code is nil, can not upgrade contract");
            }

            Sender sender;
            try {
                sender = this.stub.getSender(target);
            } catch (InvalidParameterException | SupplierException e) {
                throw new FlowException(e);
            }

            try {
                // Arguments are the address, the hex of the new wasm code and the hex of the
                // metadata already stored on this flow.
                TxRequest request = new TxRequest(
                    xmartName, upgrade,
                    new String[] {contractAddress, Hex.toHexString(wasmCode), Hex.toHexString(this.metadata)});

                List<RawMessage> endorsements = new ArrayList<>();
                // Unlike invoke, no oe flag is passed to the sender.
                Future<TxResult> result = sender.sendFuture(request, endorsements::addAll);
                return new FlowTxFutureResult(result, endorsements, sender);
            } catch (SdkException e) {
                sender.close();
                throw new FlowException("failed to execute transaction", e);
            }
        }

        /**
         * freezes contract.
         *
         * @return FlowTxFutureResult
         * @throws FlowException flow exception
         */
        public FlowTxFutureResult freeze() throws FlowException {
            return this.manageLifecycle(freeze);
        }

        /**
         * unfreezes contract.
         *
         * @return FlowTxFutureResult
         * @throws FlowException flow exception
         */
        public FlowTxFutureResult unfreeze() throws FlowException {
            return this.manageLifecycle(unfreeze);
        }

        /**
         * destroys contract.
         *
         * @return FlowTxFutureResult
         * @throws FlowException flow exception
         */
        public FlowTxFutureResult destroy() throws FlowException {
            return this.manageLifecycle(destroy);
        }

        /**
         * queries information for an existing xmart contract.
         *
         * @param method method
         * @param args   arguments
         * @return FutureResult
         * @throws FlowException flow exception
         */
        public FutureResult<byte[]> call(String method, List<String> args) throws FlowException {
            // Runs as an endorser query rather than through a sender, so it works without a
            // target.
            this.checkMetaAndAddr();

            return super.query(xmartName, call, this.genInvokeArgs(call, method, args))
                .mapResult(val -> {
                    try {
                        // The raw query result is decoded with the metadata for the named method
                        // and returned as UTF-8 bytes.
                        String decodedRes = XmartCodec.decodeXmartRes(this.metadata, val, method);
                        return Result.success(decodedRes.getBytes(StandardCharsets.UTF_8));
                    } catch (InvalidParameterException e) {
                        return Result.failure(e);
                    }
                });
        }

        /**
         * get account contract address.
         *
         * @return FutureResult
         * @throws FlowException flow exception
         */
        public FutureResult<byte[]> account() throws FlowException {
            // Queries the xmart contract's account function with no arguments; neither metadata
            // nor an address is needed.
            return super.query(xmartName, account, new String[0]);
        }

        /**
         * get metadata.
         *
         * @return FutureResult
         */
        public FutureResult<byte[]> getMetadata() {
            if (Strings.isNullOrEmpty(contractAddress)) {
                return FutureResult.failure("xmart address not set, please set address first");
            }

            // When metadata is already set locally, it is returned without a network call; running
            // the FutureTask right away makes the future already complete.
            if (this.metadata != null && this.metadata.length > 0) {
                FutureTask<RawMessage> future = new FutureTask<>(RawMessage::getDefaultInstance);
                future.run();
                return new FlowFutureResult<>(future, msg -> Result.success(this.metadata));
            }

            // Otherwise the metadata contract is asked for the entry stored under the xmart type
            // and this address.
            return super.query(metadataContract, metadataFunc, new String[] {xmartType, contractAddress});
        }

        /**
         * Shared precondition for transact, call and upgrade: both metadata and address must be
         * non-empty.
         */
        private void checkMetaAndAddr() throws FlowException {
            if (this.metadata == null || this.metadata.length == 0) {
                throw new FlowException("xmart metadata not set, please set metadata first");
            }
            if (Strings.isNullOrEmpty(contractAddress)) {
                throw new FlowException("xmart address not set, please set address first");
            }
        }

        /**
         * All requests go through a new sender and require a target; the flow's own oe flag is
         * passed to the sender.
         */
        private FlowXmartTxFutureResult invoke(String method, List<String> args, String invokeType) throws FlowException {
            if (target == null) {
                throw new FlowException("target not found");
            }

            Sender sender;
            try {
                sender = stub.getSender(target);
            } catch (InvalidParameterException | SupplierException e) {
                throw new FlowException(e);
            }

            try {
                TxRequest request = new TxRequest(
                    xmartName, invokeType, genInvokeArgs(invokeType, method, args));
                List<RawMessage> endorsements = new ArrayList<>();
                Future<TxResult> result = sender.sendFuture(request, this.oeMode, endorsements::addAll);
                return new FlowXmartTxFutureResult(result, endorsements, sender, invokeType, method, this.metadata);
            } catch (FlowException | SdkException e) {
                sender.close();
                throw new FlowException("failed to execute transaction", e);
            }
        }

        /**
         * The input is always encoded with the metadata first, so an unknown type is only rejected
         * after encoding succeeds.
         */
        private String[] genInvokeArgs(String invokeType, String method, List<String> args) throws FlowException {
            byte[] encodedBytes;
            try {
                encodedBytes = XmartCodec.encodeXmartInput(this.metadata, method, args);
            } catch (InvalidParameterException e) {
                throw new FlowException("encode xmart invoke param error", e);
            }

            String encodeHex = Hex.toHexString(encodedBytes);
            switch (invokeType) {
                case deploy:
                    // For example, deploy gives three arguments: the hex wasm code, the hex
                    // metadata and the hex-encoded input.
                    return new String[] {Hex.toHexString(this.wasmCode), Hex.toHexString(this.metadata), encodeHex};
                case call:
                    // A call gives two arguments: the contract address and the hex-encoded input.
                    return new String[] {contractAddress, encodeHex};
                default:
                    throw new FlowException(String.format("invalid xmart invoke type %s", invokeType));
            }
        }

        /**
         * Freeze, unfreeze and destroy need a target and an address but no metadata; the request
         * goes to the lifecycle contract with the xmart type and the address.
         */
        private FlowTxFutureResult manageLifecycle(String op) throws FlowException {
            if (target == null) {
                throw new FlowException("target not found");
            }

            if (Strings.isNullOrEmpty(contractAddress)) {
                throw new FlowException("xmart address not set, please set address first");
            }

            Sender sender;
            try {
                sender = stub.getSender(target);
            } catch (InvalidParameterException | SupplierException e) {
                throw new FlowException(e);
            }

            try {
                TxRequest request = new TxRequest(
                    lifecycleContract, op, new String[]{xmartType, contractAddress});
                List<RawMessage> endorsements = new ArrayList<>();
                Future<TxResult> result = sender.sendFuture(request, endorsements::addAll);
                return new FlowTxFutureResult(result, endorsements, sender);
            } catch (SdkException e) {
                sender.close();
                throw new FlowException("failed to execute transaction", e);
            }
        }
    }

    /**
     * future result for xmart.
     */
    public static final class FlowXmartTxFutureResult extends FlowTxFutureResult {
        /**
         * Invoke type that decides whether the return value is decoded.
         */
        private final String invokeType;
        /**
         * Method name used to decode the result.
         */
        private final String invokeFunc;
        /**
         * Metadata captured when the request was sent; later setMetadata calls on the flow do not
         * affect it.
         */
        private final byte[] metadata;

        FlowXmartTxFutureResult(Future<TxResult> future, List<RawMessage> endorsements, Sender sender,
                                String invokeType, String invokeFunc, byte[] meta) {
            super(future, endorsements, sender);
            this.invokeType = invokeType;
            this.invokeFunc = invokeFunc;
            this.metadata = meta;
        }

        @Override
        protected void cleanUp() {
            this.sender.close();
        }

        /**
         * Only the call type is decoded into UTF-8 text through the metadata; deploy results are
         * returned as raw bytes.
         */
        Result<Receipt> decodeXmartResult(Receipt receipt, byte[] returnValue) throws InvalidParameterException {
            if (invokeType.equals(XmartFlow.call)) {
                String decodedRes = XmartCodec.decodeXmartRes(this.metadata, returnValue, invokeFunc);
                return Result.success(receipt.setReturnValue(decodedRes.getBytes(StandardCharsets.UTF_8)));
            }

            return Result.success(receipt.setReturnValue(returnValue));
        }

        @Override
        protected Result<Receipt> extract(TxResult result) {
            Receipt receipt = new Receipt(Hex.toHexString(result.getTxHash().toByteArray()), result.getStatus())
                .setReturnValue(result.getPayload().toByteArray());

            try {
                if (result.getStatus() != TxStatus.VALID) {
                    return Result.success(receipt);
                }

                if (receipt.returnValue().length != 0) {
                    return decodeXmartResult(receipt, receipt.returnValue());
                }

                // Falls back to the first endorsement with a SUCCESS response, just as the parent
                // does.
                for (RawMessage endorsement : endorsements) {
                    Response response =  Response.parseFrom(endorsement.getPayload());
                    if (response.getStatus() != Status.SUCCESS) {
                        continue;
                    }

                    byte[] value = ContractRawMessage.getResult(endorsement);
                    return decodeXmartResult(receipt, value);
                }

                // Reached when there are no endorsements or none succeeded.
                return Result.failure("endorsements are invalid");
            } catch (InvalidProtocolBufferException | InvalidParameterException e) {
                return Result.failure(e);
            } catch (TransactionException e) {
                return Result.failure(e.status(), e);
            }
        }
    }

    /**
     * get result from {@link RawMessage}.
     *
     * @param txMsg tx raw msg
     * @return invocation response
     * @throws InvalidProtocolBufferException protobuf exception
     */
    public static InvocationResponse getResult(RawMessage txMsg) throws InvalidProtocolBufferException {
        // Unwraps three nested protobuf layers, from Transaction to TxPayload to CommonTxData, and
        // returns the embedded invocation response; a malformed layer throws
        // InvalidProtocolBufferException.
        Transaction transaction = Transaction.parseFrom(txMsg.getPayload());
        TxPayload txPayload = TxPayload.parseFrom(transaction.getPayload());
        CommonTxData commonTxData = CommonTxData.parseFrom(txPayload.getData());
        return commonTxData.getResponse();
    }
}
