/*
 * Checks how EventFilter builds the Events.EventFilter message for a chain id. A block range
 * starting below 1 is raised to 1. A hex block hash replaces the range, and topics keep their
 * order and are encoded by kind.
 */
package com.huawei.huaweichain.user;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.huawei.wienerchain.proto.nodeservice.Events;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

class EventFilterTest {
    @Test
    void blockRangeStartsAtOne() {
        Events.EventFilter range = new EventFilter().setBlockRange(0, 5).toProto("c");
        assertEquals("c", range.getChainId());
        // A start of 0 comes out as 1 and the end stays 5, while a start of 2 (the next assert) is
        // kept unchanged.
        assertEquals(1, range.getFromHeight());
        assertEquals(5, range.getToHeight());
        assertTrue(range.getBlockHash().isEmpty());
        assertEquals(2, new EventFilter().setBlockRange(2, 3).toProto("c").getFromHeight());
    }

    @Test
    void aBlockHashIsSentInsteadOfARange() {
        // The range is set after the hash, yet both heights come out 0 and the hash 0a0b is sent
        // as the bytes 10 and 11.
        Events.EventFilter hash = new EventFilter().setBlockHash("0a0b").setBlockRange(2, 3).toProto("c");
        assertArrayEquals(new byte[] {10, 11}, hash.getBlockHash().toByteArray());
        assertEquals(0, hash.getFromHeight());
        assertEquals(0, hash.getToHeight());
    }

    @Test
    void topicsKeepTheirPlaceAndTheirKind() {
        Events.EventFilter proto = new EventFilter()
                .setContractName("kv")
                .setEventName("put")
                .setAddress("0a0b")
                .setTopics(Arrays.asList(EventFilter.customTopic("key"), EventFilter.customTopic(""),
                        EventFilter.evmTopic("0x01ff"), EventFilter.xmartTopic("02")))
                .toProto("");
        // toProto passes an empty chain id through unchanged.
        assertEquals("", proto.getChainId());
        assertEquals("kv", proto.getContractName());
        assertEquals("put", proto.getEventName());
        assertArrayEquals(new byte[] {10, 11}, proto.getAddress().toByteArray());
        // customTopic text goes in as UTF-8, and an empty one becomes ByteString.EMPTY. evmTopic
        // drops the 0x and decodes 01ff to the bytes 1 and 255. xmartTopic decodes 02 to the byte
        // 2.
        assertEquals(Arrays.asList(ByteString.copyFrom("key", StandardCharsets.UTF_8), ByteString.EMPTY,
                ByteString.copyFrom(new byte[] {1, (byte) 0xff}), ByteString.copyFrom(new byte[] {2})),
                proto.getTopicsList());
    }
}
