package com.huawei.wienerchain.message.build;

import com.google.protobuf.ByteString;
import com.huawei.wienerchain.crypto.Identity;
import com.huawei.wienerchain.exception.CryptoException;
import com.huawei.wienerchain.message.Builder;
import com.huawei.wienerchain.proto.common.Message;
import com.huawei.wienerchain.proto.nodeservice.ChainServiceOuterClass.ChainQuery;
import com.huawei.wienerchain.proto.nodeservice.VoteOuterClass;

/**
 * Stand-in SDK (stubs/): builds the ledger and lifecycle queries of the query action.
 */
public class QueryRawMessage extends Builder {
    public QueryRawMessage(Identity identity) {
        super(identity);
    }

    public Message.RawMessage buildQueryLifecycleVote(String chain, String contract, String subject)
            throws CryptoException {
        VoteOuterClass.Vote vote = VoteOuterClass.Vote.newBuilder()
                .setContract(LifecycleRawMessage.getContract(chain, contract, ""))
                .setSubject(subject)
                .build();
        return getRawMessage(vote.toByteString());
    }

    public Message.RawMessage buildLatestChainStateRawMessage(String chain) throws CryptoException {
        return getRawMessage(ChainQuery.newBuilder().setChainId(chain).build().toByteString());
    }

    /**
     * For the block, block-and-result and state queries of one block number.
     */
    public Message.RawMessage buildBlockRawMessage(String chain, long number) throws CryptoException {
        return getRawMessage(ChainQuery.newBuilder().setChainId(chain).setNumber(number).build().toByteString());
    }

    /**
     * For the queries of one transaction hash: the transaction, its block and its result.
     */
    public Message.RawMessage buildTxRawMessage(String chain, byte[] txHash) throws CryptoException {
        return getRawMessage(ChainQuery.newBuilder().setChainId(chain).setTxHash(ByteString.copyFrom(txHash)).build()
                .toByteString());
    }

    public Message.RawMessage buildContractInfoRawMessage(String chain, String contract) throws CryptoException {
        return getRawMessage(ChainQuery.newBuilder().setChainId(chain).setContractName(contract).build().toByteString());
    }
}
