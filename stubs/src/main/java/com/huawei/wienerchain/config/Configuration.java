package com.huawei.wienerchain.config;

import java.util.List;

/**
 * Stand-in SDK (stubs/): the settings read from a genesis config file.
 */
public final class Configuration {
    private final GenesisBlock genesisBlock;

    Configuration(GenesisBlock genesisBlock) {
        this.genesisBlock = genesisBlock;
    }

    public GenesisBlock getGenesisBlock() {
        return genesisBlock;
    }

    /**
     * What goes into a new chain's first block.
     */
    public static final class GenesisBlock {
        private final String consensus;
        private final List<String> orgs;
        private final Sharding sharding;

        GenesisBlock(String consensus, List<String> orgs, Sharding sharding) {
            this.consensus = consensus;
            this.orgs = orgs;
            this.sharding = sharding;
        }

        public String getConsensus() {
            return consensus;
        }

        public List<String> getOrgs() {
            return orgs;
        }

        public Sharding getSharding() {
            return sharding;
        }
    }

    /**
     * The sharding section: how many shards, which of them this config creates, and how keys are
     * placed on shards.
     */
    public static final class Sharding {
        private final boolean enable;
        private final int shardNum;
        private final int shardID;
        private final String policy;

        Sharding(boolean enable, int shardNum, int shardID, String policy) {
            this.enable = enable;
            this.shardNum = shardNum;
            this.shardID = shardID;
            this.policy = policy;
        }

        public boolean isEnable() {
            return enable;
        }

        public int getShardNum() {
            return shardNum;
        }

        public int getShardID() {
            return shardID;
        }

        public String getPolicy() {
            return policy;
        }
    }
}
