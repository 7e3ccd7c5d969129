package com.huawei.huaweichain;

/**
 * Only name is fixed; host and ip stay null, and ports stay 0, until their setters are called.
 */
public class Node {
    private final String name;

    public Node(String name) {
        this.name = name;
    }

    public String name() {
        return this.name;
    }

    /**
     * `node.host` is host name or ip address used to connect the node
     */
    private String host;

    public String host() {
        return this.host;
    }

    public Node setHost(String host) {
        this.host = host;
        return this;
    }

    /**
     * node ip address definition
     */
    private String ip;

    public String ip() {
        return this.ip;
    }

    public Node setIp(String ip) {
        this.ip = ip;
        return this;
    }

    /**
     * gRPC port for this node
     */
    private int port;

    public int port() {
        return this.port;
    }

    public Node setPort(int port) {
        this.port = port;
        return this;
    }

    /**
     * rest port for this node
     */
    private int restPost;

    public int restPost() {
        return this.restPost;
    }

    public Node setRestPost(int restPost) {
        this.restPost = restPost;
        return this;
    }

    /**
     * grpc use compress or not
     */
    private boolean rpcCompress;

    public boolean rpcCompress() {
        return this.rpcCompress;
    }

    /**
     * Setters return this so calls can be chained.
     */
    public Node setRpcCompress(boolean rpcCompress) {
        this.rpcCompress = rpcCompress;
        return this;
    }
}
