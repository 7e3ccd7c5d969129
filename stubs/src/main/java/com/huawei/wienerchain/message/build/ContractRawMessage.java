package com.huawei.wienerchain.message.build;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.huawei.wienerchain.crypto.Identity;
import com.huawei.wienerchain.exception.CryptoException;
import com.huawei.wienerchain.exception.SupplierException;
import com.huawei.wienerchain.exception.TransactionException;
import com.huawei.wienerchain.exception.TransactionException.TransactionExceptionType;
import com.huawei.wienerchain.message.Builder;
import com.huawei.wienerchain.proto.common.Message;
import com.huawei.wienerchain.proto.common.NetConf;
import com.huawei.wienerchain.proto.common.TransactionOuterClass;
import com.huawei.wienerchain.proto.nodeservice.ContractOuterClass;
import com.huawei.wienerchain.sender.BlockNumSupplier;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in SDK (stubs/): builds contract invocations, assembles endorsements into transactions
 * and reads results out of approvals.
 */
public class ContractRawMessage extends Builder {
    /**
     * Extension of an invocation sent through an agent: the endorser it is meant for.
     */
    public static final String ENDORSE_TARGET = "EndorseTarget";

    /**
     * Extension of a transaction sent through an agent: the node that orders it.
     */
    public static final String PROPOSE_TARGET = "ProposeTarget";

    public ContractRawMessage(Identity identity) {
        super(identity);
    }

    public static TransactionOuterClass.ContractInvocation buildContractInvocation(String contract, String method,
                                                                                   String... args) {
        TransactionOuterClass.ContractInvocation.Builder builder = TransactionOuterClass.ContractInvocation.newBuilder()
                .setContractName(contract)
                .setFuncName(method);
        for (String arg : args) {
            builder.addArgs(ByteString.copyFrom(arg, StandardCharsets.UTF_8));
        }
        return builder.build();
    }

    /**
     * The return value that an endorser computed, read from its approval.
     */
    public static byte[] getResult(Message.RawMessage approval)
            throws InvalidProtocolBufferException, TransactionException {
        return data(endorsed(approval)).getResponse().getPayload().toByteArray();
    }

    /**
     * The transaction that an approval endorses; a refused endorsement throws its status.
     */
    private static TransactionOuterClass.Transaction endorsed(Message.RawMessage approval)
            throws InvalidProtocolBufferException, TransactionException {
        Message.Response response = Message.Response.parseFrom(approval.getPayload());
        if (response.getStatus() != Message.Status.SUCCESS) {
            throw new TransactionException("endorsement refused: " + response.getStatusInfo(), response.getStatus(),
                    TransactionExceptionType.STATUS);
        }
        return TransactionOuterClass.Transaction.parseFrom(response.getPayload());
    }

    private static TransactionOuterClass.CommonTxData data(TransactionOuterClass.Transaction tx)
            throws InvalidProtocolBufferException {
        return TransactionOuterClass.CommonTxData.parseFrom(
                TransactionOuterClass.TxPayload.parseFrom(tx.getPayload()).getData());
    }

    /**
     * A query: the invocation signed, with no block number.
     */
    public Message.RawMessage buildInvokeRawMsg(String chain, TransactionOuterClass.ContractInvocation invocation,
                                                List<String> domains) throws CryptoException {
        return invocation(chain, invocation, domains, 0L);
    }

    public Message.RawMessage buildInvokeRawMsg(String chain, TransactionOuterClass.ContractInvocation invocation,
            List<String> domains, BlockNumSupplier supplier) throws CryptoException, SupplierException {
        return invocation(chain, invocation, domains, supplier.getBlockNum());
    }

    /**
     * One copy of the invocation per endorse target, each naming its endorser for the agent.
     */
    public List<Message.RawMessage> buildInvokeRawMsg(String chain, TransactionOuterClass.ContractInvocation invocation,
            List<String> domains, List<NetConf.EndorseTarget> targets, BlockNumSupplier supplier)
            throws CryptoException, SupplierException {
        Message.RawMessage msg = buildInvokeRawMsg(chain, invocation, domains, supplier);
        List<Message.RawMessage> msgs = new ArrayList<>();
        for (NetConf.EndorseTarget target : targets) {
            msgs.add(msg.toBuilder().putExtensions(ENDORSE_TARGET, ByteString.copyFromUtf8(target.getEndorser())).build());
        }
        return msgs;
    }

    private Message.RawMessage invocation(String chain, TransactionOuterClass.ContractInvocation invocation,
                                          List<String> domains, long latestBlock) throws CryptoException {
        ContractOuterClass.Invocation request = ContractOuterClass.Invocation.newBuilder()
                .setHeader(header(TransactionOuterClass.TxType.COMMON_TRANSACTION, chain, latestBlock, domains))
                .setContractInvocation(invocation.toByteString())
                .build();
        return getRawMessage(request.toByteString());
    }

    /**
     * One transaction from the approvals: they must all carry the same payload, and each adds its
     * endorser's signature.
     */
    public TxRawMsg buildTxRawMsg(Message.RawMessage[] approvals) throws TransactionException, CryptoException {
        if (approvals.length == 0) {
            throw new TransactionException("no approvals", Message.Status.BAD_REQUEST, TransactionExceptionType.STATUS);
        }
        TransactionOuterClass.Transaction.Builder tx = TransactionOuterClass.Transaction.newBuilder();
        for (Message.RawMessage approval : approvals) {
            try {
                TransactionOuterClass.Transaction endorsed = endorsed(approval);
                data(endorsed);
                if (tx.getApprovalsCount() > 0 && !tx.getPayload().equals(endorsed.getPayload())) {
                    throw new TransactionException("approvals do not carry the same transaction",
                            Message.Status.BAD_REQUEST, TransactionExceptionType.HASH);
                }
                tx.setPayload(endorsed.getPayload()).addAllApprovals(endorsed.getApprovalsList());
            } catch (InvalidProtocolBufferException e) {
                throw new TransactionException("unreadable approval: " + e.getMessage(), Message.Status.BAD_REQUEST,
                        TransactionExceptionType.STATUS);
            }
        }
        return new TxRawMsg(getRawMessage(tx.build().toByteString()), hash(tx.getPayload()));
    }

    public TxRawMsg buildTxRawMsg(Message.RawMessage[] approvals, NetConf.ProposeTarget target)
            throws TransactionException, CryptoException {
        TxRawMsg tx = buildTxRawMsg(approvals);
        return new TxRawMsg(tx.msg.toBuilder()
                .putExtensions(PROPOSE_TARGET, ByteString.copyFromUtf8(target.getProposer())).build(), tx.hash);
    }

    /**
     * A transaction the client signs alone, for nodes that execute on ordering.
     */
    public TxRawMsg buildSignedTxRawMsg(String chain, Long latestBlock, List<String> domains, ByteString data)
            throws CryptoException {
        return transaction(header(TransactionOuterClass.TxType.COMMON_TRANSACTION, chain, latestBlock, domains), data);
    }
}
