package com.huawei.huaweichain;

import com.huawei.huaweichain.admin.ChainFlow;
import com.huawei.huaweichain.operator.LifecycleFlow;

import example.Example;

import io.grpc.stub.StreamObserver;

import standin.Certs;
import standin.NodeServer;
import standin.World;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Test helper: stand-in nodes on free loopback ports sharing one world, and flows connected to
 * them with an identity of an org.
 */
public final class StandIn implements AutoCloseable {
    public final World world = new World();
    public final Map<String, NodeServer> nodes = new LinkedHashMap<>();
    private final List<Flow> flows = new ArrayList<>();

    public StandIn(String... names) {
        try {
            for (String name : names) {
                nodes.put(name, NodeServer.start(world, name, 0));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Node node(String name) {
        return Example.node(name, nodes.get(name));
    }

    /**
     * A flow with an ECDSA identity of the org and every node added.
     */
    public Flow flow(String org) throws FlowException {
        Certs id = Certs.issue(org, false);
        List<Node> all = new ArrayList<>();
        nodes.keySet().forEach(name -> all.add(node(name)));
        Flow flow = Flow.makeFlow().identity().keyPair(Crypto.ECDSA, id.key, id.cert).then().router().addNodes(all).then();
        flows.add(flow);
        return flow;
    }

    /**
     * Creates the chain from the example's genesis file on the first node; the others join it.
     */
    public Flow chain(Flow flow, String chain) {
        String[] names = nodes.keySet().toArray(new String[0]);
        ok(flow.admin().chain(names[0]).setGenesis(Example.GENESIS).create(chain).res());
        for (int i = 1; i < names.length; i++) {
            ok(flow.admin().chain(names[i]).join(chain, names[0]).res());
        }
        return flow;
    }

    /**
     * A chain of the given number of shards: each is created on the first node from a genesis
     * file of its own, and the other nodes join it with the first node as P2P seed.
     */
    public Flow shardedChain(Flow flow, String chain, int shards) {
        String[] names = nodes.keySet().toArray(new String[0]);
        for (int i = 0; i < shards; i++) {
            String genesis = file("genesis", String.format("consensus = raft%norgs = org1%nsharding.enable = true%n"
                    + "sharding.shard_num = %d%nsharding.shard_id = %d%nsharding.policy = hash%n", shards, i));
            ok(flow.admin().chain(names[0]).setGenesis(genesis).create(chain).res());
            for (int n = 1; n < names.length; n++) {
                ChainFlow join = flow.admin().chain(names[n]).setShardID(i);
                join.setP2pSeeds(Collections.singletonList(new P2PSeed("127.0.0.1", nodes.get(names[0]).getPort())));
                ok(join.join(chain, names[0]).res());
            }
        }
        return flow;
    }

    /**
     * Installs the contract on every node and votes it in, ordered by the first node.
     */
    public LifecycleFlow contract(Flow flow, String chain, String name) {
        String[] names = nodes.keySet().toArray(new String[0]);
        LifecycleFlow lifecycle = flow.operator().lifecycle(chain).define(name, "1.0", contractPackage(name))
                .setConsenter(names[0]);
        ok(lifecycle.install(Arrays.asList(names)).res());
        ok(lifecycle.vote("", "").res());
        return lifecycle;
    }

    public static String contractPackage(String name) {
        return file(name, name);
    }

    private static String file(String name, String content) {
        try {
            Path file = Files.createTempFile(name, ".tmp");
            file.toFile().deleteOnExit();
            return Files.write(file, content.getBytes(StandardCharsets.UTF_8)).toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * An observer that puts each successful item into the queue.
     */
    public static <T> StreamObserver<Result<T>> into(Queue<T> queue) {
        return new StreamObserver<Result<T>>() {
            @Override
            public void onNext(Result<T> item) {
                queue.add(ok(item));
            }

            @Override
            public void onError(Throwable t) {
            }

            @Override
            public void onCompleted() {
            }
        };
    }

    public static <T> T ok(Result<T> result) {
        if (!result.ok()) {
            throw new AssertionError(result.err(), result.exception());
        }
        return result.value();
    }

    @Override
    public void close() throws FlowException {
        for (Flow flow : flows) {
            flow.close();
        }
        nodes.values().forEach(NodeServer::shutdown);
    }
}
