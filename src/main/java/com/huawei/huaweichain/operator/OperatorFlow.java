/*
 * Entry point for operator tasks: each call returns a new config, lifecycle or shard flow built on
 * this flow's stub, and config and lifecycle are also bound to the named chain.
 */
package com.huawei.huaweichain.operator;

import com.huawei.huaweichain.RoleFlow;
import com.huawei.huaweichain.Stub;
import com.huawei.huaweichain.shard.ConfigFlow;
import com.huawei.huaweichain.shard.ShardFlow;

public class OperatorFlow extends RoleFlow {
    public OperatorFlow(final Stub stub) {
        super(stub);
    }

    public ConfigFlow config(final String chain) {
        return new ConfigFlow(stub, chain);
    }

    public LifecycleFlow lifecycle(final String chain) {
        return new LifecycleFlow(stub, chain);
    }

    public ShardFlow shard() {
        return new ShardFlow(stub);
    }
}
