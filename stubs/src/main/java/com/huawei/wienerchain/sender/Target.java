package com.huawei.wienerchain.sender;

/**
 * Stand-in SDK (stubs/): where a sender's transactions go: the chain, the endorsing nodes, the
 * ordering node and, optionally, an agent node that relays to all of them.
 */
public class Target {
    private final String chainId;
    private final String[] endorsers;
    private final String consenter;
    private final String agent;

    /**
     * @param agent the relaying node, or null to reach the endorsers and consenter directly
     */
    public Target(String chainId, String[] endorsers, String consenter, String agent) {
        this.chainId = chainId;
        this.endorsers = endorsers.clone();
        this.consenter = consenter;
        this.agent = agent;
    }

    public String getChainId() {
        return chainId;
    }

    public String[] getEndorsers() {
        return endorsers.clone();
    }

    public String getConsenter() {
        return consenter;
    }

    public String getAgent() {
        return agent;
    }
}
