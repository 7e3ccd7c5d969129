package com.huawei.wienerchain.config;

import com.huawei.wienerchain.exception.ConfigException;
import com.huawei.wienerchain.proto.common.ChainConfigOuterClass;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;

/**
 * Stand-in SDK (stubs/): a genesis config file. The format is a plain properties file, described
 * in stubs/README.md: consensus, orgs (comma separated), and the sharding.* keys.
 */
public final class GenesisConfig {
    private final Configuration config;

    private GenesisConfig(Configuration config) {
        this.config = config;
    }

    /**
     * Reads the file, passes its bytes through decrypt and parses the result.
     */
    public static GenesisConfig createGenesisConfig(String path, Function<byte[], byte[]> decrypt)
            throws ConfigException, IOException {
        if (path == null) {
            throw new ConfigException("no genesis config file given");
        }
        Properties props = new Properties();
        props.load(new StringReader(new String(decrypt.apply(Files.readAllBytes(Paths.get(path))),
                StandardCharsets.UTF_8)));
        String consensus = props.getProperty("consensus", "").trim();
        List<String> orgs = new ArrayList<>();
        for (String org : props.getProperty("orgs", "").split(",")) {
            if (!org.trim().isEmpty()) {
                orgs.add(org.trim());
            }
        }
        if (consensus.isEmpty() || orgs.isEmpty()) {
            throw new ConfigException("a genesis config needs consensus and orgs: " + path);
        }
        boolean enable = Boolean.parseBoolean(props.getProperty("sharding.enable", "false").trim());
        int shardNum = number(props, "sharding.shard_num", 1);
        int shardID = number(props, "sharding.shard_id", 0);
        if (enable && (shardNum < 1 || shardID < 0 || shardID >= shardNum)) {
            throw new ConfigException("sharding.shard_id must lie in [0, sharding.shard_num)");
        }
        Configuration.Sharding sharding = new Configuration.Sharding(enable, shardNum, shardID,
                props.getProperty("sharding.policy", "hash").trim());
        return new GenesisConfig(new Configuration(new Configuration.GenesisBlock(consensus, orgs, sharding)));
    }

    private static int number(Properties props, String key, int orElse) throws ConfigException {
        try {
            return Integer.parseInt(props.getProperty(key, String.valueOf(orElse)).trim());
        } catch (NumberFormatException e) {
            throw new ConfigException(key + " must be a number", e);
        }
    }

    public Configuration getConfig() {
        return config;
    }

    /**
     * The chain config that a genesis block for this chain carries.
     */
    public ChainConfigOuterClass.ChainConfig getChainConfig(String chain) throws ConfigException {
        if (chain == null || chain.isEmpty()) {
            throw new ConfigException("no chain name given");
        }
        Configuration.GenesisBlock genesis = config.getGenesisBlock();
        ChainConfigOuterClass.ChainConfig.Builder builder = ChainConfigOuterClass.ChainConfig.newBuilder()
                .setChainId(chain)
                .setConsensus(genesis.getConsensus())
                .addAllOrgs(genesis.getOrgs());
        if (genesis.getSharding().isEnable()) {
            builder.setShardCfg(ChainConfigOuterClass.Sharding.newBuilder()
                    .setShardNum(genesis.getSharding().getShardNum())
                    .setPolicy(genesis.getSharding().getPolicy())
                    .build().toByteString());
        }
        return builder.build();
    }
}
