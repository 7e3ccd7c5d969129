package com.huawei.huaweichain.shard;

import com.huawei.huaweichain.Stub;

/**
 * This is main shard flow.
 * <p>
 * The shard flow provided following sub flow:
 * 1. shard config flow
 * 2. shard event flow
 * 3. shard observer flow
 */
public class ShardFlow {
    private final Stub stub;

    /**
     * Each accessor returns a new flow that shares this stub; each flow keeps its own targets and
     * state.
     */
    public ShardFlow(Stub stub) {
        this.stub = stub;
    }

    public ObserverFlow observer() {
        return new ObserverFlow(this.stub);
    }

    public ConfigFlow config(String chain) {
        return new ConfigFlow(this.stub, chain);
    }

    public EventFlow event() {
        return new EventFlow(this.stub);
    }
}
