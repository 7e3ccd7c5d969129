package com.huawei.huaweichain.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.huaweichain.Result;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.CommonTxData;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.ShardStateUpdates;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.Transaction;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.TxHeader;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.TxPayload;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.TxType;

import com.google.protobuf.ByteString;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;

class UtilsTest {
    @Test
    void chainOrShardNameAddsOnlyRealShards() {
        assertEquals("c", Utils.chainOrShardName("c", -1));
        assertEquals("c.0", Utils.chainOrShardName("c", 0));
        assertEquals("c.3", Utils.chainOrShardName("c", 3));
        assertEquals("c", Utils.getParentChainID("c.3"));
    }

    @Test
    void splitShardChainIDAcceptsOneSeparatorAndACanonicalNumber() {
        Result<Utils.ChainWithShard> ok = Utils.splitShardChainID("chain.12");
        assertEquals("chain", ok.value().getChain());
        assertEquals(12, ok.value().getShard());
        assertEquals(0, Utils.splitShardChainID("c.0").value().getShard());
        for (String bad : Arrays.asList("c", "c.1.2", "c.", "c.03", "c.x", "c.99999999999")) {
            assertFalse(Utils.splitShardChainID(bad).ok(), bad);
        }
    }

    @Test
    void getShardsReadsStateUpdatesOrTheHeaderChain() {
        CommonTxData data = CommonTxData.newBuilder()
                .addShardStateUpdates(ShardStateUpdates.newBuilder().setShardId(2))
                .addShardStateUpdates(ShardStateUpdates.newBuilder().setShardId(0))
                .build();
        assertEquals(Arrays.asList(2, 0), Utils.getShards(tx(TxType.COMMON_TRANSACTION, "c", data.toByteString())).value());
        assertEquals(Collections.singletonList(1), Utils.getShards(tx(TxType.LIFECYCLE_TRANSACTION, "c.1", ByteString.EMPTY)).value());
        assertEquals(Collections.emptyList(), Utils.getShards(tx(TxType.LIFECYCLE_TRANSACTION, "c", ByteString.EMPTY)).value());
        assertFalse(Utils.getShards(Transaction.newBuilder().setPayload(ByteString.copyFromUtf8("\u0001")).build()).ok());
        assertTrue(Utils.getShards(tx(TxType.COMMON_TRANSACTION, "c", ByteString.EMPTY)).value().isEmpty());
    }

    private static Transaction tx(TxType type, String chain, ByteString data) {
        TxPayload payload = TxPayload.newBuilder()
                .setHeader(TxHeader.newBuilder().setType(type).setChainId(chain))
                .setData(data)
                .build();
        return Transaction.newBuilder().setPayload(payload.toByteString()).build();
    }
}
