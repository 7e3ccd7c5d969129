package com.huawei.huaweichain;

abstract class AbstractBaseFlow {
    protected final Stub stub;

    AbstractBaseFlow(Stub stub) {
        this.stub = stub;
    }

    /**
     * Build the final flow entity
     */
    abstract void build() throws FlowException;

    /**
     * Following finish actions
     *
     * @return Flow entity for client
     */
    public Flow then() throws FlowException {
        // Nodes or identity only reach the stub here, so setup errors surface as FlowException
        // before any flow is returned.
        build();
        return stub.flow();
    }
}
