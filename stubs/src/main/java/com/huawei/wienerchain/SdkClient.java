package com.huawei.wienerchain;

import com.google.common.base.Strings;
import com.google.protobuf.InvalidProtocolBufferException;
import com.huawei.wienerchain.crypto.Identity;
import com.huawei.wienerchain.exception.ConfigException;
import com.huawei.wienerchain.exception.CryptoException;
import com.huawei.wienerchain.exception.EventException;
import com.huawei.wienerchain.exception.InvalidParameterException;
import com.huawei.wienerchain.exception.SupplierException;
import com.huawei.wienerchain.message.Builder;
import com.huawei.wienerchain.message.build.ArchiveRawMessage;
import com.huawei.wienerchain.message.build.ChainRawMessage;
import com.huawei.wienerchain.message.build.ConfigRawMessage;
import com.huawei.wienerchain.message.build.ContractRawMessage;
import com.huawei.wienerchain.message.build.LifecycleRawMessage;
import com.huawei.wienerchain.message.build.QueryRawMessage;
import com.huawei.wienerchain.proto.common.Message;
import com.huawei.wienerchain.proto.common.TransactionOuterClass;
import com.huawei.wienerchain.proto.nodeservice.ChainServiceOuterClass;
import com.huawei.wienerchain.sender.AsyncSender;
import com.huawei.wienerchain.sender.BlockNumSupplier;
import com.huawei.wienerchain.sender.Sender;
import com.huawei.wienerchain.sender.Target;
import com.huawei.wienerchain.sql.DbManager;
import com.huawei.wienerchain.sql.DriverManager;

import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContext;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContextBuilder;

import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import javax.net.ssl.SSLException;

/**
 * Stand-in SDK (stubs/): the client that holds the named nodes, the signing identity and the TLS
 * settings, and hands out builders, senders and block-number suppliers.
 */
public class SdkClient {
    private static final int DEFAULT_TIMEOUT_MS = 60_000;

    private final Map<String, WienerChainNode> nodes = new ConcurrentHashMap<>();
    private volatile Identity identity;
    private volatile SslContext tls;
    private volatile Supplier<Long> streamApplier;

    /**
     * The channel goes to the ip when one is given, else to the host.
     */
    public void addChainNode(String name, String ip, String host, int port) throws InvalidParameterException {
        String address = Strings.isNullOrEmpty(ip) ? host : ip;
        if (Strings.isNullOrEmpty(name) || Strings.isNullOrEmpty(address) || port <= 0 || port > 65535) {
            throw new InvalidParameterException("a node needs a name, an address and a port, got " + name + " at "
                    + address + ":" + port);
        }
        nodes.put(name, new WienerChainNode(name, address, port, this));
    }

    public void addChainNode(String name, WienerChainNode node) {
        nodes.put(name, node);
    }

    public void setIdentity(String alg, byte[] priKey, byte[] cert) throws ConfigException, CryptoException {
        identity = Identity.of(alg, priKey, cert);
    }

    /**
     * Channels opened after this trust the given roots and present the key pair when one is given.
     */
    public void setTls(byte[] tlsKey, byte[] tlsCert, byte[][] tlsCaCerts) throws CryptoException {
        try {
            SslContextBuilder builder = GrpcSslContexts.forClient();
            if (tlsCaCerts != null && tlsCaCerts.length > 0) {
                ByteArrayOutputStream roots = new ByteArrayOutputStream();
                for (byte[] ca : tlsCaCerts) {
                    roots.write(ca, 0, ca.length);
                    roots.write('\n');
                }
                builder.trustManager(new ByteArrayInputStream(roots.toByteArray()));
            }
            if (tlsKey != null && tlsCert != null) {
                builder.keyManager(new ByteArrayInputStream(tlsCert), new ByteArrayInputStream(tlsKey));
            }
            tls = builder.build();
        } catch (SSLException | IllegalArgumentException e) {
            throw new CryptoException("unusable TLS settings: " + e.getMessage(), e);
        }
    }

    SslContext tls() {
        return tls;
    }

    private Identity identity() throws CryptoException {
        if (identity == null) {
            throw new CryptoException("no identity set");
        }
        return identity;
    }

    public ChainRawMessage getChainRawMessage() throws CryptoException {
        return new ChainRawMessage(identity());
    }

    public ContractRawMessage getContractRawMessage() throws CryptoException {
        return new ContractRawMessage(identity());
    }

    public ConfigRawMessage getConfigRawMessage() throws CryptoException {
        return new ConfigRawMessage(identity());
    }

    public ArchiveRawMessage getArchiveRawMessage() throws CryptoException {
        return new ArchiveRawMessage(identity());
    }

    public LifecycleRawMessage getLifecycleRawMessage() throws CryptoException {
        return new LifecycleRawMessage(identity());
    }

    public QueryRawMessage getQueryRawMessage() throws CryptoException {
        return new QueryRawMessage(identity());
    }

    public WienerChainNode getWienerChainNode(String name) throws InvalidParameterException {
        WienerChainNode node = name == null ? null : nodes.get(name);
        if (node == null) {
            throw new InvalidParameterException("unknown node: " + name);
        }
        return node;
    }

    public List<WienerChainNode> getWienerChainNodes(String[] names) throws InvalidParameterException {
        List<WienerChainNode> found = new ArrayList<>();
        for (String name : names) {
            found.add(getWienerChainNode(name));
        }
        return found;
    }

    /**
     * The lowercase hex of the transaction hash.
     */
    public String getTxId(TransactionOuterClass.Transaction tx) throws InvalidProtocolBufferException {
        return Hex.toHexString(getTxHash(tx));
    }

    /**
     * SHA-256 of the transaction's payload, which must be a TxPayload.
     */
    public byte[] getTxHash(TransactionOuterClass.Transaction tx) throws InvalidProtocolBufferException {
        TransactionOuterClass.TxPayload.parseFrom(tx.getPayload());
        return Builder.hash(tx.getPayload());
    }

    public DbManager getDbManager() throws CryptoException {
        return new DbManager(identity());
    }

    public DriverManager getDriverManager() throws CryptoException {
        return new DriverManager(identity());
    }

    public Sender getSender(Target target) throws InvalidParameterException {
        return getSender(target, DEFAULT_TIMEOUT_MS);
    }

    public Sender getSender(Target target, int timeoutMs) throws InvalidParameterException {
        checkTarget(target);
        return new Sender(this, target, timeoutMs);
    }

    public AsyncSender getAsyncSender(Target target) throws InvalidParameterException {
        return getAsyncSender(target, new AsyncSender.AsyncSenderParams(4, DEFAULT_TIMEOUT_MS));
    }

    public AsyncSender getAsyncSender(Target target, AsyncSender.AsyncSenderParams params)
            throws InvalidParameterException {
        checkTarget(target);
        return new AsyncSender(this, target, params);
    }

    private void checkTarget(Target target) throws InvalidParameterException {
        if (target == null || Strings.isNullOrEmpty(target.getChainId())) {
            throw new InvalidParameterException("a target needs a chain");
        }
        getWienerChainNode(target.getConsenter());
        getWienerChainNodes(target.getEndorsers());
        if (!Strings.isNullOrEmpty(target.getAgent())) {
            getWienerChainNode(target.getAgent());
        }
    }

    @Deprecated
    public Supplier<Long> getSingleApplier(String peer, String chainId) {
        return getSingleApplier(peer, chainId, DEFAULT_TIMEOUT_MS);
    }

    /**
     * Asks the node on every get; a failure is thrown as IllegalStateException.
     */
    @Deprecated
    public Supplier<Long> getSingleApplier(String peer, String chainId, long timeoutMs) {
        return () -> {
            try {
                return getSingleBlockNumSupplier(peer, chainId, (int) timeoutMs).getBlockNum();
            } catch (SupplierException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    /**
     * Follows the chain's blocks on a thread of the returned executor; getStreamApplier() reads
     * the latest number seen.
     */
    public ExecutorService initStreamApplier(String peer, String chainId, long timeoutMs)
            throws CryptoException, EventException {
        identity();
        ExecutorService executor = daemon("block-number-applier-" + chainId);
        try {
            streamApplier = followBlocks(peer, chainId, executor, timeoutMs)::latest;
        } catch (SupplierException e) {
            executor.shutdownNow();
            throw new EventException(e.getMessage(), e);
        }
        return executor;
    }

    public Supplier<Long> getStreamApplier() {
        return streamApplier;
    }

    public BlockNumSupplier getSingleBlockNumSupplier(String nodeName, String chainID) throws SupplierException {
        return getSingleBlockNumSupplier(nodeName, chainID, DEFAULT_TIMEOUT_MS);
    }

    /**
     * Asks the node for the chain's height on every call; the latest block is one below it. The
     * parent of a sharded chain has no height of its own and gives 0.
     */
    public BlockNumSupplier getSingleBlockNumSupplier(String nodeName, String chainID, int timeout)
            throws SupplierException {
        WienerChainNode node = supplierNode(nodeName);
        return () -> {
            try {
                Message.RawMessage reply = node.getQueryAction().queryLatestChainState(
                        getQueryRawMessage().buildLatestChainStateRawMessage(chainID)).get(timeout, TimeUnit.MILLISECONDS);
                if (reply.getExtensionsMap().containsKey("SourceShard")) {
                    return 0L;
                }
                Message.Response response = Message.Response.parseFrom(reply.getPayload());
                if (response.getStatus() != Message.Status.SUCCESS) {
                    throw new SupplierException("no block number: " + response.getStatusInfo());
                }
                return ChainServiceOuterClass.LatestChainState.parseFrom(response.getPayload()).getHeight() - 1L;
            } catch (SupplierException e) {
                throw e;
            } catch (Exception e) {
                throw new SupplierException("no block number from " + nodeName, e);
            }
        };
    }

    public BlockNumSupplier getStreamBlockNumSupplier(String nodeName, String chainID) throws SupplierException {
        return followBlocks(nodeName, chainID, daemon("block-number-" + chainID), DEFAULT_TIMEOUT_MS)::latest;
    }

    private static ExecutorService daemon(String name) {
        return Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    private WienerChainNode supplierNode(String nodeName) throws SupplierException {
        try {
            return getWienerChainNode(nodeName);
        } catch (InvalidParameterException e) {
            throw new SupplierException(e.getMessage(), e);
        }
    }

    private BlockFollower followBlocks(String nodeName, String chainID, ExecutorService executor, long timeoutMs)
            throws SupplierException {
        try {
            Iterator<Long> numbers = supplierNode(nodeName).getAyncEventAction().getBlockEventService(chainID)
                    .registerBlockNumEvent();
            BlockFollower follower = new BlockFollower(timeoutMs);
            executor.execute(() -> {
                while (numbers.hasNext()) {
                    follower.seen(numbers.next());
                }
            });
            return follower;
        } catch (EventException e) {
            throw new SupplierException(e.getMessage(), e);
        }
    }

    /**
     * The latest block number seen on a block stream.
     */
    private static final class BlockFollower {
        private final AtomicLong number = new AtomicLong(-1L);
        private final CountDownLatch first = new CountDownLatch(1);
        private final long timeoutMs;

        BlockFollower(long timeoutMs) {
            this.timeoutMs = timeoutMs;
        }

        void seen(long blockNumber) {
            number.set(blockNumber);
            first.countDown();
        }

        long latest() {
            try {
                first.await(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return number.get();
        }
    }

    public String getOrg() throws CryptoException {
        return Identity.org(identity().certPem());
    }

    public String getPriKeyPem() throws CryptoException {
        return identity().keyPem();
    }

    public String getOrgFromCert(String cert) throws ConfigException, CryptoException {
        if (Strings.isNullOrEmpty(cert)) {
            throw new ConfigException("no certificate given");
        }
        return Identity.org(cert.getBytes(StandardCharsets.UTF_8));
    }
}
