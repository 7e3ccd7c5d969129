/*
 * Collects chain node descriptions and prebuilt test nodes, then registers them with the shared
 * stub when build runs through then().
 */
package com.huawei.huaweichain;

import com.huawei.wienerchain.WienerChainNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Router Flow
 */
public class RouterFlow extends AbstractBaseFlow {
    private final List<Node> nodes;
    private final List<WienerChainNode> testNodes;

    RouterFlow(Stub stub) {
        super(stub);
        nodes = new ArrayList<>();
        testNodes = new ArrayList<>();
    }


    @Override
    void build() throws FlowException {
        // Regular nodes are registered before test nodes, each in insertion order; duplicates are
        // passed on as given.
        for (Node n : nodes) {
            stub.addChainNode(n);
        }
        for (WienerChainNode n : testNodes) {
            // Test nodes are keyed by their own getName value.
            stub.addChainNodeForTesting(n.getName(), n);
        }
    }

    /**
     * Add a node to router
     * @param node node information
     * @return flow router
     */
    public RouterFlow addNode(Node... node) {
        // The varargs array is copied into the list by addAll, so later changes to the array have
        // no effect.
        return this.addNodes(Arrays.asList(node));
    }

    /**
     * Add nodes to router
     * @param nodes nodes information
     * @return flow router
     */
    public RouterFlow addNodes(List<Node> nodes) {
        this.nodes.addAll(nodes);
        return this;
    }

    public RouterFlow addTestNode(WienerChainNode... node) {
        return this.addTestNodes(Arrays.asList(node));
    }

    public RouterFlow addTestNodes(List<WienerChainNode> nodes) {
        this.testNodes.addAll(nodes);
        return this;
    }

}
