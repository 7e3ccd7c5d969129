/*
 * Admin role flow whose chain(nodeID) opens a ChainFlow that manages chains on that node.
 */
package com.huawei.huaweichain.admin;

import com.huawei.huaweichain.RoleFlow;
import com.huawei.huaweichain.Stub;

/**
 * AdminFlow
 *
 */
public class AdminFlow extends RoleFlow {
    public AdminFlow(Stub stub) {
        super(stub);
    }

    public ChainFlow chain(String nodeID) {
        return new ChainFlow(stub, nodeID);
    }
}
