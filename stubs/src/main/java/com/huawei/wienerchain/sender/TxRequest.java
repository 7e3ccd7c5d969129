package com.huawei.wienerchain.sender;

/**
 * Stand-in SDK (stubs/): one contract call for a sender.
 */
public class TxRequest {
    final String contract;
    final String method;
    final String[] args;

    public TxRequest(String contract, String method, String[] args) {
        this.contract = contract;
        this.method = method;
        this.args = args.clone();
    }
}
