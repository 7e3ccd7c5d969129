package com.huawei.wienerchain;

import com.huawei.wienerchain.message.action.ArchiveAction;
import com.huawei.wienerchain.message.action.ChainAction;
import com.huawei.wienerchain.message.action.ContractAction;
import com.huawei.wienerchain.message.action.EventAction;
import com.huawei.wienerchain.message.action.QueryAction;

import io.grpc.ManagedChannel;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;

/**
 * Stand-in SDK (stubs/): one chain node as a client sees it. The gRPC channel is opened on first
 * use, with the TLS settings that the client holds then.
 */
public class WienerChainNode {
    private final String name;
    private final String address;
    private final int port;
    private final SdkClient client;
    private ManagedChannel channel;

    WienerChainNode(String name, String address, int port, SdkClient client) {
        this.name = name;
        this.address = address;
        this.port = port;
        this.client = client;
    }

    public String getName() {
        return name;
    }

    private synchronized ManagedChannel channel() {
        if (channel == null) {
            NettyChannelBuilder builder = NettyChannelBuilder.forAddress(address, port);
            if (client.tls() == null) {
                builder.usePlaintext();
            } else {
                builder.sslContext(client.tls());
            }
            channel = builder.build();
        }
        return channel;
    }

    public ChainAction getChainAction() {
        return new ChainAction(channel());
    }

    public ContractAction getContractAction() {
        return new ContractAction(channel());
    }

    public EventAction getAyncEventAction() {
        return new EventAction(channel(), client);
    }

    public QueryAction getQueryAction() {
        return new QueryAction(channel());
    }

    public ArchiveAction getArchiveAction() {
        return new ArchiveAction(channel());
    }

    /**
     * Closes the channel: at once when forced, else after the calls in flight.
     */
    public void shutdown(boolean force) {
        ManagedChannel open = channel();
        if (force) {
            open.shutdownNow();
        } else {
            open.shutdown();
        }
    }
}
