/*
 * Wraps an SdkClient and forwards most calls to it unchanged: identity and TLS setup, raw message
 * builders, chain node handles, transaction id and hash, database managers, senders, appliers and
 * block number suppliers, and organisation and key helpers. It also keeps its own table of nodes
 * registered through addChainNode, which getNodes reads. It holds the Flow it was created with,
 * which setFlow can replace and flow() returns. seal is the one method that combines steps: it
 * serialises a protobuf message and wraps it as a contract raw message.
 */
package com.huawei.huaweichain;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.huawei.huaweichain.delegate.ChainNode;
import com.huawei.huaweichain.delegate.ChainNodeDelegate;
import com.huawei.wienerchain.SdkClient;
import com.huawei.wienerchain.WienerChainNode;
import com.huawei.wienerchain.exception.ConfigException;
import com.huawei.wienerchain.exception.CryptoException;
import com.huawei.wienerchain.exception.EventException;
import com.huawei.wienerchain.exception.InvalidParameterException;
import com.huawei.wienerchain.exception.SupplierException;
import com.huawei.wienerchain.message.build.ArchiveRawMessage;
import com.huawei.wienerchain.message.build.ChainRawMessage;
import com.huawei.wienerchain.message.build.ConfigRawMessage;
import com.huawei.wienerchain.message.build.ContractRawMessage;
import com.huawei.wienerchain.message.build.LifecycleRawMessage;
import com.huawei.wienerchain.message.build.QueryRawMessage;
import com.huawei.wienerchain.proto.common.Message;
import com.huawei.wienerchain.proto.common.TransactionOuterClass;
import com.huawei.wienerchain.sender.AsyncSender;
import com.huawei.wienerchain.sender.BlockNumSupplier;
import com.huawei.wienerchain.sender.Sender;
import com.huawei.wienerchain.sender.Target;
import com.huawei.wienerchain.sql.DbManager;
import com.huawei.wienerchain.sql.DriverManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * The communication endpoint of calling gateway.
 */
public class Stub {
    /**
     * Node records keyed by node name, filled by addChainNode. It is used to refuse duplicate
     * names and to answer getNodes.
     */
    private final Map<String, Node> nodeTable;
    /**
     * SDK client that receives nearly every call of this class; each constructor sets it once.
     */
    private SdkClient client;
    /**
     * Flow this stub belongs to; it can be replaced through setFlow and is read back through
     * flow().
     */
    private Flow flow;

    public Stub(Flow flow) {
        this.flow = flow;
        this.client = new SdkClient();
        this.nodeTable = new HashMap<>();
    }

    /**
     * Package-private constructor that lets the caller supply the SdkClient instead of creating a
     * fresh one.
     */
    Stub(Flow flow, SdkClient client) {
        this.flow = flow;
        this.client = client;
        this.nodeTable = new HashMap<>();
    }

    public void addChainNode(Node node) throws FlowException {
        // A repeated name is refused before the client is touched, so the first registration under
        // that name stays in force.
        if (nodeTable.containsKey(node.name())) {
            throw new FlowException("");
        }

        try {
            client.addChainNode(node.name(), node.ip(), node.host(), node.port());
        } catch (InvalidParameterException e) {
            // The SDK's parameter error is rethrown as FlowException with its cause, and the node
            // is not put in the table.
            throw new FlowException("", e);
        }

        // Stored only after the client call returned, so the table never lists a node the client
        // rejected.
        nodeTable.put(node.name(), node);
    }

    public void addChainNodeForTesting(String name, WienerChainNode node) {
        // Hands a ready WienerChainNode straight to the client, skipping the duplicate check and
        // the local table, so getNodes will not list it.
        client.addChainNode(name, node);
    }

    public List<String> getNodes() {
        // Returns the registered names in natural string order: "n2", "n1", "n10" come out as
        // "n1", "n10", "n2". The list is empty when no node was added.
        return nodeTable.keySet().stream().sorted().collect(Collectors.toList());
    }

    public void setIdentity(String type, byte[] priKey, byte[] cert) throws ConfigException, CryptoException {
        client.setIdentity(type, priKey, cert);
    }

    public void setTls(byte[] tlsKey, byte[] tlsCert, byte[][] tlsCaCerts) throws CryptoException {
        client.setTls(tlsKey, tlsCert, tlsCaCerts);
    }

    public ChainRawMessage getChainRawMessage() throws CryptoException {
        return client.getChainRawMessage();
    }

    public ContractRawMessage getContractRawMessage() throws CryptoException {
        return client.getContractRawMessage();
    }

    public ConfigRawMessage getConfigRawMessage() throws CryptoException {
        return client.getConfigRawMessage();
    }

    public ArchiveRawMessage getArchiveRawMessage() throws CryptoException {
        return client.getArchiveRawMessage();
    }

    public LifecycleRawMessage getLifecycleRawMessage() throws CryptoException {
        return client.getLifecycleRawMessage();
    }

    public QueryRawMessage getQueryRawMessage() throws CryptoException {
        return client.getQueryRawMessage();
    }

    public ChainNode getChainNode(String nodeName) throws InvalidParameterException {
        // Lookup failures surface as InvalidParameterException from the client. Each call wraps
        // the node in a new ChainNodeDelegate.
        final WienerChainNode node = client.getWienerChainNode(nodeName);
        return new ChainNodeDelegate(node);
    }

    public List<ChainNode> getChainNodes(String[] nodeNames) throws InvalidParameterException {
        // Every node the client returns is wrapped the same way, in the client's order.
        return client.getWienerChainNodes(nodeNames)
                .stream()
                .map(ChainNodeDelegate::new)
                .collect(Collectors.toList());
    }

    public String getTxId(TransactionOuterClass.Transaction tx) throws InvalidProtocolBufferException {
        return client.getTxId(tx);
    }

    public byte[] getTxHash(TransactionOuterClass.Transaction tx) throws InvalidProtocolBufferException {
        return client.getTxHash(tx);
    }

    public DbManager getDbManager() throws CryptoException {
        return client.getDbManager();
    }

    public DriverManager getDriverManager() throws CryptoException {
        return client.getDriverManager();
    }

    public Sender getSender(Target peer) throws InvalidParameterException, SupplierException {
        return client.getSender(peer);
    }

    public Sender getSender(Target peer, int timeoutMs) throws InvalidParameterException, SupplierException {
        return client.getSender(peer, timeoutMs);
    }

    public AsyncSender getAsyncSender(Target peer) throws InvalidParameterException, SupplierException {
        return client.getAsyncSender(peer);
    }

    public AsyncSender getAsyncSender(Target peer, AsyncSender.AsyncSenderParams params)
            throws InvalidParameterException, SupplierException {
        return client.getAsyncSender(peer, params);
    }

    @Deprecated
    public Supplier<Long> getSingleApplier(String peer, String chainId) {
        // Deprecated passthrough to the client's single applier; the overload below adds a
        // timeout.
        return client.getSingleApplier(peer, chainId);
    }

    @Deprecated
    public Supplier<Long> getSingleApplier(String peer, String chainId, long timeoutMs) {
        return client.getSingleApplier(peer, chainId, timeoutMs);
    }

    public ExecutorService initStreamApplier(String peer, String chainId, long timeoutMs)
            throws CryptoException, EventException {
        // Starts the client's stream applier for one peer and chain and returns the
        // ExecutorService the client reports for it.
        return client.initStreamApplier(peer, chainId, timeoutMs);
    }

    public Supplier<Long> getStreamApplier() {
        return client.getStreamApplier();
    }

    public BlockNumSupplier getSingleBlockNumSupplier(String nodeName, String chainID) throws SupplierException {
        return client.getSingleBlockNumSupplier(nodeName, chainID);
    }

    public BlockNumSupplier getSingleBlockNumSupplier(String nodeName, String chainID, int timeout) throws SupplierException {
        return client.getSingleBlockNumSupplier(nodeName, chainID, timeout);
    }

    public BlockNumSupplier getStreamBlockNumSupplier(String nodeName, String chainID) throws SupplierException {
        return client.getStreamBlockNumSupplier(nodeName, chainID);
    }

    public String getOrg() throws CryptoException {
        return client.getOrg();
    }

    public String getPriKeyPem() throws CryptoException {
        return client.getPriKeyPem();
    }

    public String getOrgFromCert(String cert) throws ConfigException, CryptoException {
        return client.getOrgFromCert(cert);
    }

    /**
     * The getter of flow
     *
     * @return the flow
     */
    public Flow flow() {
        return flow;
    }

    /**
     * The setter of flow
     *
     * @param flow the flow to set
     */
    public Stub setFlow(Flow flow) {
        // Returns the stub itself so the call can be chained.
        this.flow = flow;
        return this;
    }

    public Message.RawMessage seal(MessageLite message) throws FlowException {
        try {
            // Serialises the message to bytes and wraps them with the contract raw message
            // builder, so any MessageLite can be sent as a RawMessage.
            return client.getContractRawMessage().getRawMessage(message.toByteString());
        } catch (CryptoException e) {
            // A CryptoException from getting the builder or from wrapping is rethrown as
            // FlowException.
            throw new FlowException(e);
        }
    }
}
