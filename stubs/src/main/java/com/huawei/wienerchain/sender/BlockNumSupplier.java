package com.huawei.wienerchain.sender;

import com.huawei.wienerchain.exception.SupplierException;

/**
 * Stand-in SDK (stubs/): supplies the latest block number that a new transaction refers to.
 */
@FunctionalInterface
public interface BlockNumSupplier {
    long getBlockNum() throws SupplierException;
}
