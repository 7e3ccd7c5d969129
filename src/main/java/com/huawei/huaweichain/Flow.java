/*
 * Entry point of the fluent configuration: every sub-flow it returns shares one Stub, so identity,
 * TLS, router and role flows all act on the same state. It starts empty through makeFlow or around
 * an existing SdkClient through loadFlow, and close shuts down each registered chain node.
 */
package com.huawei.huaweichain;

import com.huawei.huaweichain.admin.AdminFlow;
import com.huawei.huaweichain.operator.OperatorFlow;
import com.huawei.huaweichain.user.UserFlow;
import com.huawei.wienerchain.SdkClient;
import com.huawei.wienerchain.exception.InvalidParameterException;

import java.util.concurrent.TimeUnit;

public class Flow {
    protected Stub stub;
    protected long timeout;
    protected TimeUnit unit;

    private Flow() {
        this.stub = new Stub(this);
        this.timeout = FutureResult.DEFAULT_TIMEOUT;
        this.unit = TimeUnit.SECONDS;
    }

    /**
     * For role subclasses: registers this flow with the shared stub through setFlow and keeps the
     * stub it returns.
     */
    protected Flow(Stub stub) {
        this.stub = stub.setFlow(this);
        this.timeout = FutureResult.DEFAULT_TIMEOUT;
        this.unit = TimeUnit.SECONDS;
    }

    private Flow(SdkClient client) {
        this.stub = new Stub(this, client);
        this.timeout = FutureResult.DEFAULT_TIMEOUT;
        this.unit = TimeUnit.SECONDS;
    }

    public IdentityFlow identity() {
        return new IdentityFlow(stub);
    }

    public TlsFlow tls() {
        return new TlsFlow(stub);
    }

    public RouterFlow router() {
        return new RouterFlow(stub);
    }

    public Flow setTimeout(long timeout, TimeUnit unit) {
        this.timeout = timeout;
        this.unit = unit;
        return this;
    }

    /**
     * Changes only the amount; the unit stays as last set, SECONDS by default.
     */
    public Flow setTimeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    public AdminFlow admin() {
        return new AdminFlow(stub);
    }

    public OperatorFlow operator() {
        return new OperatorFlow(stub);
    }

    public UserFlow user() {
        return new UserFlow(stub);
    }

    public static Flow makeFlow() {
        return new Flow();
    }

    public static Flow loadFlow(SdkClient client) {
        return new Flow(client);
    }

    /**
     * Stops at the first node name whose lookup fails, wrapping the error in an empty-message
     * FlowException; later nodes are not shut down.
     */
    public void close() throws FlowException {
        for(String node : stub.getNodes()) {
            try {
                stub.getChainNode(node).shutdown( true);
            } catch (InvalidParameterException e) {
                throw new FlowException("", e);
            }
        }
    }

}
