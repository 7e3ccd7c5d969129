package com.huawei.wienerchain.sql;

import com.huawei.wienerchain.crypto.Identity;

/**
 * Stand-in SDK (stubs/): the client's SQL driver registry. The project only hands it on and calls none of its
 * members, so it holds nothing but the identity it was made for.
 */
public class DriverManager {
    private final Identity identity;

    public DriverManager(Identity identity) {
        this.identity = identity;
    }
}
