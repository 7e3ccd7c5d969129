package standin;

import com.google.protobuf.ByteString;
import com.huawei.wienerchain.crypto.Identity;
import com.huawei.wienerchain.message.Builder;
import com.huawei.wienerchain.proto.common.BlockOuterClass.Block;
import com.huawei.wienerchain.proto.common.BlockOuterClass.BlockAndResult;
import com.huawei.wienerchain.proto.common.Ledger.Event;
import com.huawei.wienerchain.proto.common.NetConf.Entrypoint;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.BlockResult;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.Transaction;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.TxResult;
import com.huawei.wienerchain.proto.nodeservice.VoteOuterClass;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Node stand-in (stubs/): the state that every stand-in node of one process shares: the ledgers,
 * the nodes with the chains they joined and the contracts they imported, and each chain's
 * contracts and votes. Every method holds the world's lock; commits wake the waiters.
 */
public final class World {
    final Map<String, Ledger> ledgers = new TreeMap<>();
    final Map<String, Peer> peers = new TreeMap<>();
    /**
     * Per chain (the parent of its shards): contract name to its definition.
     */
    final Map<String, Map<String, VoteOuterClass.ContractInfo>> contracts = new TreeMap<>();
    final Map<String, List<VoteOuterClass.Vote>> votes = new TreeMap<>();

    synchronized Peer peer(String name) {
        return peers.get(name);
    }

    synchronized void addPeer(Peer peer) {
        if (peers.containsKey(peer.name)) {
            throw new IllegalArgumentException("a node named " + peer.name + " is already running");
        }
        peers.put(peer.name, peer);
    }

    /**
     * The ledgers that a chain ID names for a node: its own ledger when the node holds it, else
     * the shards of that chain that the node holds. Empty when there are none.
     */
    synchronized List<Ledger> ledgersOf(Peer peer, String chain) {
        if (peer.chains.containsKey(chain)) {
            List<Ledger> own = new ArrayList<>();
            own.add(ledgers.get(chain));
            return own;
        }
        return ledgers.values().stream()
                .filter(l -> l.sharding != null && l.parent.equals(chain) && peer.chains.containsKey(l.id))
                .collect(Collectors.toList());
    }

    /**
     * Appends a block with one transaction and its result, and wakes everyone waiting for one.
     */
    synchronized Block commit(Ledger ledger, Transaction tx, TxResult result, List<Event> events) {
        Block previous = ledger.block(ledger.height() - 1);
        long number = ledger.height();
        Block block = Block.newBuilder()
                .setNumber(number)
                .setPrevHash(previous.getHash())
                .setTimestamp(System.currentTimeMillis())
                .addTxs(tx)
                .build();
        block = block.toBuilder().setHash(ByteString.copyFrom(Builder.hash(block.toByteString()))).build();
        ledger.blocks.add(BlockAndResult.newBuilder()
                .setBlock(block)
                .setResult(BlockResult.newBuilder().setBlockNumber(number).addTxResults(result))
                .build());
        List<Event> stamped = new ArrayList<>();
        for (Event event : events) {
            stamped.add(event.toBuilder().setChainId(ledger.id).setBlockNumber(number).setTxHash(result.getTxHash())
                    .build());
        }
        ledger.events.add(stamped);
        ledger.txIndex.put(result.getTxHash(), number);
        notifyAll();
        return block;
    }

    /**
     * A stand-in node: its name and signing identity, the ledgers it holds (with the entrypoint
     * and shard info it joined them with) and the contract packages it imported, by chain and
     * name.
     */
    static final class Peer {
        final String name;
        final Identity identity;
        final Map<String, Membership> chains = new TreeMap<>();
        final Map<String, VoteOuterClass.ImportRequest> imports = new TreeMap<>();

        Peer(String name, Identity identity) {
            this.name = name;
            this.identity = identity;
        }
    }

    /**
     * How a node joined a ledger.
     */
    public static final class Membership {
        public final Entrypoint entrypoint;
        public final ByteString shardInfo;

        Membership(Entrypoint entrypoint, ByteString shardInfo) {
            this.entrypoint = entrypoint;
            this.shardInfo = shardInfo;
        }
    }

    /**
     * What a node received when it joined a ledger, or null when it holds none by that name.
     */
    public synchronized Membership membership(String node, String ledger) {
        Peer peer = peers.get(node);
        return peer == null ? null : peer.chains.get(ledger);
    }
}
