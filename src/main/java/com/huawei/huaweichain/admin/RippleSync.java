/*
 * Builds the NetConf entrypoint for a zone in one of three roles and stores it on a ChainFlow.
 * peer(), coordinator() or master() creates a role, remembers it and returns it so seeds or
 * linkers can be added. entrypoint(), on this object or on the role, then builds the entrypoint
 * from the collected nodes, sets it on the flow and returns the flow for further chaining.
 */
package com.huawei.huaweichain.admin;

import com.huawei.wienerchain.proto.common.NetConf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * RippleSync
 *
 */
public final class RippleSync {
    private final String zone;
    private final ChainFlow chainFlow;
    /**
     * The last role created; it is null until one of the three role methods runs, and entrypoint()
     * needs it set.
     */
    private Role role;

    RippleSync(String zone, ChainFlow chainFlow) {
        this.zone = zone;
        this.chainFlow = chainFlow;
    }

    public Peer peer() {
        // Each call makes a new role and replaces the remembered one, so nodes added to an earlier
        // role are not used by entrypoint().
        final Peer peer = new Peer(chainFlow);
        role = peer;
        return peer;
    }

    public Coordinator coordinator() {
        final Coordinator coordinator = new Coordinator(chainFlow);
        role = coordinator;
        return coordinator;
    }

    public Master master() {
        final Master master = new Master(chainFlow);
        role = master;
        return master;
    }

    public ChainFlow entrypoint() {
        // For example, master().addLinker("a") and then entrypoint() gives an entrypoint in this
        // zone with coordinator and initial master set and "a" as linker.
        return chainFlow.setEntrypoint(role.entrypoint(zone));
    }

    /**
     * Role
     *
     */
    public abstract class Role {
        /**
         * Seeds or linkers, depending on the role, kept in the order added; duplicates are kept.
         */
        List<String> nodeList = new ArrayList<>();
        ChainFlow chainFlow;

        Role(ChainFlow chainFlow) {
            this.chainFlow = chainFlow;
        }

        Role addNode(String... node) {
            return addNodes(Arrays.asList(node));
        }

        Role addNodes(List<String> nodes) {
            nodeList.addAll(nodes);
            return this;
        }

        abstract NetConf.Entrypoint entrypoint(String zone);

        /**
         * Set entrypoint of NetConf
         *
         * @return ChainFlow
         */
        public ChainFlow entrypoint() {
            // Reads the enclosing RippleSync's zone, since Role is an inner class.
            return chainFlow.setEntrypoint(entrypoint(zone));
        }
    }

    /**
     * Master
     *
     */
    public final class Master extends Role {
        private List<String> linkerList;

        Master(ChainFlow chainFlow) {
            super(chainFlow);
        }

        public Master addLinker(String... linker) {
            // Linkers go into the shared nodeList, which entrypoint writes out as linkers.
            return (Master) addNode(linker);
        }

        public Master addLinkers(List<String> linkers) {
            return (Master) addNodes(linkers);
        }

        @Override
        NetConf.Entrypoint entrypoint(String zone) {
            // Coordinator and initial master are both true, and the nodes become linkers rather
            // than seeds.
            return NetConf.Entrypoint.newBuilder()
                    .setZoneId(zone)
                    .setCoordinator(true)
                    .setInitialMaster(true)
                    .addAllLinkers(nodeList)
                    .build();
        }
    }

    /**
     * Coordinator
     *
     */
    public final class Coordinator extends Peer {
        Coordinator(ChainFlow chainFlow) {
            // Inherits addSeed and addSeeds from Peer; they return the object typed as Peer.
            super(chainFlow);
        }

        @Override
        NetConf.Entrypoint entrypoint(String zone) {
            // Coordinator but not initial master, with the nodes listed as seeds.
            return NetConf.Entrypoint.newBuilder()
                    .setZoneId(zone)
                    .setCoordinator(true)
                    .setInitialMaster(false)
                    .addAllSeeds(nodeList)
                    .build();
        }
    }

    /**
     * Peer
     *
     */
    public class Peer extends Role {
        Peer(ChainFlow chainFlow) {
            super(chainFlow);
        }

        public Peer addSeed(String... seed) {
            return (Peer) addNode(seed);
        }

        public Peer addSeeds(List<String> seeds) {
            return (Peer) addNodes(seeds);
        }

        @Override
        NetConf.Entrypoint entrypoint(String zone) {
            // Neither coordinator nor initial master. For example, seeds "s1" and "s2" in zone "z"
            // give zone z, both flags false, and seeds s1 and s2.
            return NetConf.Entrypoint.newBuilder()
                    .setZoneId(zone)
                    .setCoordinator(false)
                    .setInitialMaster(false)
                    .addAllSeeds(nodeList)
                    .build();
        }
    }
}
