/*
 * Collects event-query criteria through chained setters and turns them into the protobuf
 * Events.EventFilter sent by the event flow. Blocks are chosen either by a block hash or by a
 * height range. When a hash is present it wins, both in setBlockRange and in toProto. Topics are
 * polymorphic: each Topic subclass decides how its string becomes bytes, and toProto asks each
 * topic in turn.
 */
package com.huawei.huaweichain.user;

import com.google.common.base.Strings;
import com.google.protobuf.ByteString;
import com.huawei.wienerchain.proto.nodeservice.Events;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.util.encoders.Hex;

public class EventFilter {
    private String blockHash;
    private String contractName;
    private String eventName;
    private String address;
    private List<Topic> topics = new ArrayList<>();
    private long fromHeight;
    private long toHeight;

    public EventFilter setBlockHash(String blockHash) {
        this.blockHash = blockHash;
        return this;
    }

    public EventFilter setContractName(String contractName) {
        this.contractName = contractName;
        return this;
    }

    public EventFilter setEventName(String eventName) {
        this.eventName = eventName;
        return this;
    }

    public EventFilter setAddress(String address) {
        this.address = address;
        return this;
    }

    public EventFilter setTopics(List<Topic> topics) {
        // Appends rather than replaces, so calling setTopics twice sends both lists in call order.
        this.topics.addAll(topics);
        return this;
    }

    public EventFilter setBlockRange(long fromHeight, long toHeight) {
        // Call order matters: once a non-empty block hash is set, this call changes nothing and
        // both heights keep their earlier values (0 by default).
        if (!Strings.isNullOrEmpty(blockHash)) {
            return this;
        }
        // A from height of 0 is raised to 1, so setBlockRange(0, 10) stores heights 1 to 10.
        if (fromHeight == 0) {
            this.fromHeight = 1;
        } else {
            this.fromHeight = fromHeight;
        }
        this.toHeight = toHeight;
        return this;
    }

    public Events.EventFilter toProto(String chainID) {
        Events.EventFilter.Builder builder = Events.EventFilter.newBuilder();
        if (!Strings.isNullOrEmpty(chainID)) {
            builder.setChainId(chainID);
        }
        if (!Strings.isNullOrEmpty(contractName)) {
            builder.setContractName(contractName);
        }
        if (!Strings.isNullOrEmpty(eventName)) {
            builder.setEventName(eventName);
        }
        if (!Strings.isNullOrEmpty(address)) {
            // The address is given as hex text and sent as raw bytes; non-hex input makes
            // Hex.decode throw.
            builder.setAddress(ByteString.copyFrom(Hex.decode(address)));
        }
        for (Topic topic : topics) {
            // A null or empty topic still adds an empty entry instead of being skipped, so every
            // later topic keeps its index in the list.
            if (topic != null && !topic.isEmpty()) {
                builder.addTopics(ByteString.copyFrom(topic.getBytes()));
            } else {
                builder.addTopics(ByteString.EMPTY);
            }
        }
        // Only one block selector is written: the decoded hash if set, otherwise the stored height
        // range.
        if (!Strings.isNullOrEmpty(this.blockHash)) {
            return builder.setBlockHash(ByteString.copyFrom(Hex.decode(this.blockHash))).build();
        } else {
            return builder.setFromHeight(this.fromHeight).setToHeight(this.toHeight).build();
        }
    }

    public abstract static class Topic {
        protected final String topic;

        protected Topic(String topic) {
            this.topic = topic;
        }

        boolean isEmpty() {
            return Strings.isNullOrEmpty(this.topic);
        }

        abstract byte[] getBytes();
    }

    public static Topic customTopic(String topic) {
        return new CustomTopic(topic);
    }

    public static Topic evmTopic(String topic) {
        return new EvmTopic(topic);
    }

    public static Topic xmartTopic(String topic) {
        return new XmartTopic(topic);
    }

    final static class CustomTopic extends Topic {
        CustomTopic(String topic) {
            super(topic);
        }

        @Override
        byte[] getBytes() {
            // Custom topics are sent as their UTF-8 text bytes, with no decoding.
            return this.topic.getBytes(StandardCharsets.UTF_8);
        }
    }

    static class EvmTopic extends Topic {
        EvmTopic(String topic) {
            super(topic);
        }

        @Override
        byte[] getBytes() {
            // A leading "0x" is optional: "0xab12" and "ab12" both decode to the two bytes 0xAB
            // and 0x12.
            String topic = StringUtils.removeStart(this.topic, "0x");
            return Hex.decode(topic);
        }
    }

    final static class XmartTopic extends EvmTopic {
        XmartTopic(String topic) {
            super(topic);
        }

        @Override
        byte[] getBytes() {
            // Encodes exactly as EvmTopic does.
            return super.getBytes();
        }
    }
}
