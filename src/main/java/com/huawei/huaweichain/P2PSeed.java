package com.huawei.huaweichain;

/**
 * A P2P seed node of a shard chain, given by host and port.
 */
public class P2PSeed {
    private final String host;
    private final int port;

    public P2PSeed(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
