package standin;

import com.google.protobuf.ByteString;
import com.huawei.wienerchain.proto.common.BlockOuterClass.Block;
import com.huawei.wienerchain.proto.common.BlockOuterClass.BlockAndResult;
import com.huawei.wienerchain.proto.common.ChainConfigOuterClass.ChainConfig;
import com.huawei.wienerchain.proto.common.ChainConfigOuterClass.Sharding;
import com.huawei.wienerchain.proto.common.Ledger.Event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Node stand-in (stubs/): one chain's ledger, or one shard's when the config enables sharding:
 * its config, its blocks with their results and events, and its key-value state. Guarded by the
 * world's lock.
 */
final class Ledger {
    final String id;
    final ChainConfig config;
    /**
     * The chain this ledger belongs to: its own id, or the sharded chain's id for a shard.
     */
    final String parent;
    final Sharding sharding;
    final List<BlockAndResult> blocks = new ArrayList<>();
    final List<List<Event>> events = new ArrayList<>();
    final Map<ByteString, Long> txIndex = new HashMap<>();
    final Map<String, ByteString> state = new TreeMap<>();
    final TreeSet<Long> onChainCheckPoints = new TreeSet<>();
    final TreeSet<Long> offChainCheckPoints = new TreeSet<>();
    final List<String> tasks = new ArrayList<>();

    Ledger(String id, ChainConfig config, Sharding sharding, BlockAndResult genesis) {
        this.id = id;
        this.config = config;
        this.sharding = sharding;
        this.parent = sharding == null ? id : id.substring(0, id.lastIndexOf('.'));
        blocks.add(genesis);
        events.add(new ArrayList<>());
    }

    long height() {
        return blocks.size();
    }

    Block block(long number) {
        return blocks.get((int) number).getBlock();
    }
}
