/*
 * Starts two local NodeServer instances that share one World, builds a Flow with an ECDSA identity
 * routed to both, and drives a full chain and contract cycle through it: create the chain on
 * node1, join it from node2, list node2's chains and height, install and vote the contract, invoke
 * put and query get. Every step blocks on res(). Results without a value are checked by done, and
 * results with a value by orElseThrow, so the first failure throws. The finally block closes the
 * flow and then shuts both servers down, even when a step throws.
 */
package example;

import com.huawei.huaweichain.Crypto;
import com.huawei.huaweichain.Flow;
import com.huawei.huaweichain.FlowException;
import com.huawei.huaweichain.Node;
import com.huawei.huaweichain.Result;
import com.huawei.huaweichain.operator.LifecycleFlow;
import com.huawei.huaweichain.user.ContractFlow;
import com.huawei.wienerchain.proto.common.ChainConfigOuterClass;

import standin.Certs;
import standin.NodeServer;
import standin.World;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The library's example, run against two stand-in nodes that it starts on free loopback ports:
 * it connects with an identity it makes, creates a chain from the genesis file it ships, lets the
 * second node join, installs and votes a contract, invokes it and queries it, and prints what the
 * nodes report.
 */
public final class Example {
    /**
     * Public so tests can create chains from the same file; the path is relative, so it resolves
     * against the working directory.
     */
    public static final String GENESIS = "src/example/genesis.properties";

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        World world = new World();
        // Port 0 lets the server pick a free port; node() reads the bound port back through
        // getPort.
        NodeServer node1 = NodeServer.start(world, "node1", 0);
        NodeServer node2 = NodeServer.start(world, "node2", 0);
        Certs org1 = Certs.issue("org1", false);
        Flow flow = Flow.makeFlow()
                .identity().keyPair(Crypto.ECDSA, org1.key, org1.cert).then()
                .router().addNode(node("node1", node1), node("node2", node2)).then();
        try {
            done(flow.admin().chain("node1").setGenesis(GENESIS).create("demo").res());
            // Must follow the create on node1, because node2 joins "demo" by naming node1 as the
            // node that already holds it.
            done(flow.admin().chain("node2").join("demo", "node1").res());
            // chains() yields the chain configs node2 holds; orElseThrow raises FlowException if
            // the request failed.
            for (ChainConfigOuterClass.ConfigInfo info : flow.admin().chain("node2").chains().res().orElseThrow()) {
                System.out.println("node2 holds chain " + info.getConfig().getChainId() + " (consensus "
                        + info.getConfig().getConsensus() + ", orgs " + info.getConfig().getOrgsList() + ")");
            }
            System.out.println("height of demo on node2: "
                    + flow.user().observer().setTarget("demo", "node2").height().res().orElseThrow());

            // The contract is defined from a package file, and its lifecycle steps are ordered
            // through node1.
            LifecycleFlow lifecycle = flow.operator().lifecycle("demo").define("kv", "1.0", "src/example/kv.pkg")
                    .setConsenter("node1");
            done(lifecycle.install(Arrays.asList("node1", "node2")).res());
            System.out.println("vote: " + lifecycle.vote("key-value store", "org1").res().orElseThrow().message());
            ContractFlow kv = flow.user().contract("demo", "kv").setEndorser("node1", "node2").setConsenter("node1");
            // The receipt carries the status, the transaction hash and the contract's return
            // bytes, decoded here as UTF-8.
            ContractFlow.Receipt receipt = kv.invoke("put", "greeting", "hello").res().orElseThrow();
            System.out.println("put: " + receipt.status() + " tx " + receipt.txHash() + " returned "
                    + new String(receipt.returnValue(), StandardCharsets.UTF_8));
            System.out.println("get: " + new String(kv.query("get", "greeting").res().orElseThrow(),
                    StandardCharsets.UTF_8));
        } finally {
            // The flow is closed before the servers that its connections point at are shut down.
            flow.close();
            node1.shutdown();
            node2.shutdown();
        }
    }

    /**
     * Shared with the tests: a Node on loopback at whatever port the server actually bound.
     */
    public static Node node(String name, NodeServer server) {
        return new Node(name).setIp("127.0.0.1").setPort(server.getPort());
    }

    /**
     * Throws the failure of a result that carries no value.
     */
    private static void done(Result<?> result) throws FlowException {
        // Only for results that carry no value; a failed one is raised through throwException as a
        // FlowException.
        if (!result.ok()) {
            result.throwException();
        }
    }
}
