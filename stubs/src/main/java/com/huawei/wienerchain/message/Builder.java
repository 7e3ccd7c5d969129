package com.huawei.wienerchain.message;

import com.google.protobuf.ByteString;
import com.huawei.wienerchain.crypto.Identity;
import com.huawei.wienerchain.exception.CryptoException;
import com.huawei.wienerchain.proto.common.Message;
import com.huawei.wienerchain.proto.common.TransactionOuterClass;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;

/**
 * Stand-in SDK (stubs/): the base of the raw-message builders. It signs payloads with the
 * client's identity and builds transaction headers.
 */
public class Builder {
    private static final SecureRandom RANDOM = new SecureRandom();

    protected final Identity identity;

    protected Builder(Identity identity) {
        this.identity = identity;
    }

    /**
     * Wraps the bytes in a raw message signed by this identity, with its certificate attached.
     */
    public Message.RawMessage getRawMessage(ByteString payload) throws CryptoException {
        return Message.RawMessage.newBuilder()
                .setPayload(payload)
                .setSignature(ByteString.copyFrom(identity.sign(payload.toByteArray())))
                .setCertificate(ByteString.copyFrom(identity.certPem()))
                .build();
    }

    protected TransactionOuterClass.TxHeader header(TransactionOuterClass.TxType type, String chainId,
                                                    long latestBlock, List<String> domains) {
        byte[] nonce = new byte[16];
        RANDOM.nextBytes(nonce);
        return TransactionOuterClass.TxHeader.newBuilder()
                .setType(type)
                .setChainId(chainId)
                .setTimestamp(System.currentTimeMillis())
                .setNonce(ByteString.copyFrom(nonce))
                .setLatestBlock(Math.max(latestBlock, 0L))
                .addAllDomains(domains)
                .setCreator(ByteString.copyFrom(identity.certPem()))
                .build();
    }

    /**
     * A transaction with no approvals, signed by this identity, and its hash.
     */
    protected TxRawMsg transaction(TransactionOuterClass.TxHeader header, ByteString data) throws CryptoException {
        ByteString payload = TransactionOuterClass.TxPayload.newBuilder().setHeader(header).setData(data).build()
                .toByteString();
        TransactionOuterClass.Transaction tx = TransactionOuterClass.Transaction.newBuilder().setPayload(payload).build();
        return new TxRawMsg(getRawMessage(tx.toByteString()), hash(payload));
    }

    /**
     * The transaction hash: SHA-256 of its serialized TxPayload.
     */
    public static byte[] hash(ByteString payload) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(payload.toByteArray());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A signed transaction message and the hash it is known by.
     */
    public static final class TxRawMsg {
        public final Message.RawMessage msg;
        public final byte[] hash;

        public TxRawMsg(Message.RawMessage msg, byte[] hash) {
            this.msg = msg;
            this.hash = hash;
        }
    }
}
