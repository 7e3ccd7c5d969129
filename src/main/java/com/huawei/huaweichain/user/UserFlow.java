package com.huawei.huaweichain.user;

import com.huawei.huaweichain.RoleFlow;
import com.huawei.huaweichain.Stub;
import com.huawei.huaweichain.observer.ObserverFlow;
import com.huawei.huaweichain.user.ContractFlow.XmartFlow;

/**
 * This is the entry point for user-side flows. Each factory returns a new flow that shares this
 * stub.
 */
public class UserFlow extends RoleFlow {
    /**
     * Construct UserFlow
     *
     * @param stub the request stub
     */
    public UserFlow(Stub stub) {
        super(stub);
    }

    /**
     * Deprecated API
     *
     * @param contractName name of the contract
     * @return contract flow
     * @deprecated please use {@link #contract(String, String)}
     */
    @Deprecated
    public ContractFlow contract(String contractName) {
        // Built from the contract name alone, with no chain ID.
        return new ContractFlow(stub, contractName);
    }

    /**
     * construct a ContractFlow
     *
     * @param chainID    id of the chain
     * @param contractID name of the contract
     * @return contract flow
     */
    public ContractFlow contract(String chainID, String contractID) {
        return new ContractFlow(stub, chainID, contractID);
    }

    /**
     * construct an EventFlow
     *
     * @return event flow
     */
    public EventFlow event() {
        return new EventFlow(stub);
    }

    /**
     * Deprecated API
     *
     * @return {@link XmartFlow}
     * @deprecated please use {@link #xmart(String)}
     */
    @Deprecated
    public XmartFlow xmart() {
        // Built without a chain ID.
        return new XmartFlow(stub);
    }

    /**
     * construct an XmartFlow
     *
     * @param chainID id of the chain
     * @return {@link XmartFlow}
     */
    public XmartFlow xmart(String chainID) {
        return new XmartFlow(stub, chainID);
    }

    /**
     * Returns a new OtpContractFlow bound to the given chain on this stub.
     */
    public OtpContractFlow otp(String chainId) {
        return new OtpContractFlow(stub, chainId);
    }

    /**
     * construct an ObserverFlow
     *
     * @return {@link ObserverFlow}
     */
    public ObserverFlow observer() {
        return new ObserverFlow(stub);
    }
}
