/*
 * Serves the chain management, chain query, contract, event, shard and archive gRPC services from
 * in-memory state held in the shared World, reading and changing ledgers, memberships, imports and
 * check points only while synchronized on that world object. Most handlers go through unary or
 * stream, which check the request's signature, run the handler, turn a thrown Refusal into a
 * failed Response and sign the reply with this node's own identity. getLatestChainState does those
 * steps itself so that it can add an extension to the signed reply. joinChain records this node's
 * membership of a chain. A contract call changes state only when the transaction that endorse
 * returns comes back through transaction, where order checks the approvals and runs the call again
 * before committing it. The streaming handlers and waitTx poll, waiting on the world object for up
 * to 200 ms between checks.
 */
package standin;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.huawei.wienerchain.crypto.Identity;
import com.huawei.wienerchain.exception.SdkException;
import com.huawei.wienerchain.message.Builder;
import com.huawei.wienerchain.message.build.ContractRawMessage;
import com.huawei.wienerchain.proto.common.BlockOuterClass.Block;
import com.huawei.wienerchain.proto.common.BlockOuterClass.BlockAndResult;
import com.huawei.wienerchain.proto.common.ChainConfigOuterClass.ChainConfig;
import com.huawei.wienerchain.proto.common.ChainConfigOuterClass.ConfigInfo;
import com.huawei.wienerchain.proto.common.ChainConfigOuterClass.Sharding;
import com.huawei.wienerchain.proto.common.Ledger.Event;
import com.huawei.wienerchain.proto.common.Message.RawMessage;
import com.huawei.wienerchain.proto.common.Message.Response;
import com.huawei.wienerchain.proto.common.Message.Status;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.Approval;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.BlockResult;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.CommonTxData;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.ContractInvocation;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.InvocationResponse;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.ShardStateUpdates;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.Transaction;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.TxHeader;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.TxPayload;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.TxRecord;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.TxResult;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.TxType;
import com.huawei.wienerchain.proto.nodeservice.ArchiveGrpc;
import com.huawei.wienerchain.proto.nodeservice.ChainManagementGrpc;
import com.huawei.wienerchain.proto.nodeservice.ChainMgmt;
import com.huawei.wienerchain.proto.nodeservice.ChainServiceOuterClass.ArchiveInfo;
import com.huawei.wienerchain.proto.nodeservice.ChainServiceOuterClass.ChainQuery;
import com.huawei.wienerchain.proto.nodeservice.ChainServiceOuterClass.LatestChainState;
import com.huawei.wienerchain.proto.nodeservice.ChainServiceOuterClass.StateEntry;
import com.huawei.wienerchain.proto.nodeservice.ChainServiceV2Grpc;
import com.huawei.wienerchain.proto.nodeservice.ContractGrpc;
import com.huawei.wienerchain.proto.nodeservice.ContractOuterClass.Invocation;
import com.huawei.wienerchain.proto.nodeservice.EventServiceGrpc;
import com.huawei.wienerchain.proto.nodeservice.Events;
import com.huawei.wienerchain.proto.nodeservice.ShardServiceGrpc;
import com.huawei.wienerchain.proto.nodeservice.ShardServiceOuterClass;
import com.huawei.wienerchain.proto.nodeservice.VoteOuterClass;

import io.grpc.Context;
import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.ServerCallStreamObserver;
import io.grpc.stub.StreamObserver;

import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Node stand-in (stubs/): one named chain node, a gRPC server on loopback that answers the SDK
 * replacement's protocol from the world it shares with the other nodes of the process. It checks
 * every request's signature against the signer's certificate, and answers each request from the
 * request and the world. Run on its own: {@code NodeServer name:port [name:port ...]}.
 */
public final class NodeServer {
    private final World world;
    private final World.Peer peer;
    private final Server server;

    private NodeServer(World world, String name, int port, Certs tls) throws IOException {
        this.world = world;
        Certs own = Certs.issue(name, false);
        try {
            this.peer = new World.Peer(name, Identity.of(Identity.ECDSA, own.key, own.cert));
        } catch (SdkException e) {
            throw new IllegalStateException(e);
        }
        NettyServerBuilder builder = NettyServerBuilder.forAddress(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port))
                .addService(new ChainManagementService())
                .addService(new ChainService())
                .addService(new ContractService())
                .addService(new EventService())
                .addService(new ShardService())
                .addService(new ArchiveService());
        if (tls != null) {
            builder.sslContext(GrpcSslContexts.forServer(new ByteArrayInputStream(tls.cert),
                    new ByteArrayInputStream(tls.key)).build());
        }
        world.addPeer(peer);
        this.server = builder.build().start();
    }

    public static NodeServer start(World world, String name, int port) throws IOException {
        return new NodeServer(world, name, port, null);
    }

    /**
     * A node that speaks TLS with the given key pair; port 0 picks a free port.
     */
    public static NodeServer start(World world, String name, int port, Certs tls) throws IOException {
        return new NodeServer(world, name, port, tls);
    }

    public int getPort() {
        return server.getPort();
    }

    public void shutdown() {
        server.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        World world = new World();
        for (String arg : args) {
            String[] nameAndPort = arg.split(":");
            NodeServer node = start(world, nameAndPort[0], Integer.parseInt(nameAndPort[1]));
            System.out.println("stand-in node " + nameAndPort[0] + " listening on 127.0.0.1:" + node.getPort());
        }
        Thread.currentThread().join();
    }

    /**
     * A refused request: the status and message of the failed Response.
     */
    private static final class Refusal extends RuntimeException {
        final Status status;

        Refusal(Status status, String message) {
            super(message);
            this.status = status;
        }
    }

    @FunctionalInterface
    private interface Parser<T> {
        T parse(ByteString bytes) throws InvalidProtocolBufferException;
    }

    private static <T> T parse(Parser<T> parser, ByteString bytes) {
        try {
            return parser.parse(bytes);
        } catch (InvalidProtocolBufferException e) {
            throw new Refusal(Status.BAD_REQUEST, "unreadable request: " + e.getMessage());
        }
    }

    private static Response ok(MessageLite payload) {
        return ok(payload.toByteString());
    }

    private static Response ok(ByteString payload) {
        return Response.newBuilder().setStatus(Status.SUCCESS).setPayload(payload).build();
    }

    private static Response refused(Refusal refusal) {
        return Response.newBuilder().setStatus(refusal.status).setStatusInfo(refusal.getMessage()).build();
    }

    private RawMessage reply(Response response) {
        return sign(response.toByteString()).build();
    }

    private RawMessage.Builder sign(ByteString payload) {
        try {
            return RawMessage.newBuilder()
                    .setPayload(payload)
                    .setSignature(ByteString.copyFrom(peer.identity.sign(payload.toByteArray())))
                    .setCertificate(ByteString.copyFrom(peer.identity.certPem()));
        } catch (SdkException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void verify(RawMessage req) {
        if (!Identity.verify(req.getCertificate().toByteArray(), req.getPayload().toByteArray(),
                req.getSignature().toByteArray())) {
            throw new Refusal(Status.INVALID_SIGNATURE, "the request's signature does not match its certificate");
        }
    }

    private void unary(RawMessage req, StreamObserver<RawMessage> out, Function<RawMessage, Response> handler) {
        Response response;
        try {
            verify(req);
            response = handler.apply(req);
        } catch (Refusal e) {
            response = refused(e);
        }
        out.onNext(reply(response));
        out.onCompleted();
    }

    /**
     * Streams the handler's replies until it returns or the caller cancels; a refusal is sent as
     * the last reply.
     */
    private void stream(RawMessage req, StreamObserver<RawMessage> out, StreamHandler handler) {
        ServerCallStreamObserver<RawMessage> call = (ServerCallStreamObserver<RawMessage>) out;
        try {
            verify(req);
            handler.run(req, response -> out.onNext(reply(response)), call::isCancelled);
        } catch (Refusal e) {
            out.onNext(reply(refused(e)));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!call.isCancelled()) {
            out.onCompleted();
        }
    }

    @FunctionalInterface
    private interface StreamHandler {
        void run(RawMessage req, Consumer<Response> emit, BooleanSupplier cancelled)
                throws InterruptedException;
    }

    /**
     * The ledgers that a chain ID names on this node: its own, or the shards it holds.
     */
    private List<Ledger> ledgers(String chain) {
        return ledgers(peer, chain);
    }

    private List<Ledger> ledgers(World.Peer holder, String chain) {
        List<Ledger> ledgers = world.ledgersOf(holder, chain);
        if (ledgers.isEmpty()) {
            throw new Refusal(Status.NOT_FOUND, "node " + holder.name + " holds no chain " + chain);
        }
        return ledgers;
    }

    private Ledger ledger(String chain) {
        List<Ledger> ledgers = ledgers(chain);
        if (!ledgers.get(0).id.equals(chain)) {
            throw new Refusal(Status.BAD_REQUEST, chain + " is sharded: name one of its shards");
        }
        return ledgers.get(0);
    }

    private final class ChainManagementService extends ChainManagementGrpc.ChainManagementImplBase {
        @Override
        public void joinChain(RawMessage req, StreamObserver<RawMessage> out) {
            unary(req, out, r -> join(parse(ChainMgmt.CreateInfo::parseFrom, r.getPayload())));
        }

        @Override
        public void quitChain(RawMessage req, StreamObserver<RawMessage> out) {
            unary(req, out, r -> {
                String chain = parse(ChainMgmt.QueryInfoRequest::parseFrom, r.getPayload()).getChainId();
                synchronized (world) {
                    if (peer.chains.remove(chain) == null) {
                        throw new Refusal(Status.NOT_FOUND, "node " + peer.name + " holds no chain " + chain);
                    }
                }
                return ok(ByteString.EMPTY);
            });
        }

        @Override
        public void queryChain(RawMessage req, StreamObserver<RawMessage> out) {
            unary(req, out, r -> {
                Ledger ledger = ledger(parse(ChainMgmt.QueryInfoRequest::parseFrom, r.getPayload()).getChainId());
                return ok(ChainMgmt.QueryInfoResponse.newBuilder().setChainInfo(info(ledger)).build());
            });
        }

        @Override
        public void queryAllChains(RawMessage req, StreamObserver<RawMessage> out) {
            unary(req, out, r -> {
                ChainMgmt.QueryAllInfoResponse.Builder all = ChainMgmt.QueryAllInfoResponse.newBuilder();
                synchronized (world) {
                    for (String chain : peer.chains.keySet()) {
                        all.addChainInfos(info(world.ledgers.get(chain)));
                    }
                }
                return ok(all.build());
            });
        }

        private ChainMgmt.ChainInfo info(Ledger ledger) {
            synchronized (world) {
                return ChainMgmt.ChainInfo.newBuilder()
                        .setConfig(ConfigInfo.newBuilder().setConfig(ledger.config))
                        .setHeight(ledger.height())
                        .build();
            }
        }
    }

    /**
     * Creates a chain from its genesis block, or, when the request carries the chain's config,
     * joins the existing chain whose genesis block and config these are.
     */
    private Response join(ChainMgmt.CreateInfo info) {
        Block genesis = parse(Block::parseFrom, info.getGenesis());
        ByteString hash = ByteString.copyFrom(Builder.hash(genesis.toBuilder().clearHash().build().toByteString()));
        if (genesis.getNumber() != 0 || genesis.getTxsCount() != 1 || !hash.equals(genesis.getHash())) {
            throw new Refusal(Status.BAD_REQUEST, "not a genesis block");
        }
        TxPayload payload = parse(TxPayload::parseFrom, genesis.getTxs(0).getPayload());
        ChainConfig config = parse(ChainConfig::parseFrom, payload.getData());
        String chain = config.getChainId();
        if (payload.getHeader().getType() != TxType.CONFIG_TRANSACTION || chain.isEmpty()
                || !chain.equals(payload.getHeader().getChainId())) {
            throw new Refusal(Status.BAD_REQUEST, "the genesis block carries no config for its chain");
        }
        Sharding sharding = config.getShardCfg().isEmpty() ? null : parse(Sharding::parseFrom, config.getShardCfg());
        if (sharding != null && !chain.matches(".+\\.(0|[1-9][0-9]*)")) {
            throw new Refusal(Status.BAD_REQUEST, "a sharded chain is created one shard at a time, as <chain>.<shard>");
        }
        synchronized (world) {
            Ledger ledger = world.ledgers.get(chain);
            if (info.hasConfig()) {
                if (ledger == null || !ledger.block(0).equals(genesis) || !ledger.config.equals(info.getConfig().getConfig())) {
                    throw new Refusal(Status.NOT_FOUND, "no chain " + chain + " with that genesis block and config");
                }
            } else if (ledger != null) {
                throw new Refusal(Status.BAD_REQUEST, "chain " + chain + " already exists");
            } else {
                ledger = new Ledger(chain, config, sharding, BlockAndResult.newBuilder().setBlock(genesis)
                        .setResult(BlockResult.newBuilder().setBlockNumber(0L)).build());
                world.ledgers.put(chain, ledger);
            }
            if (peer.chains.containsKey(chain)) {
                throw new Refusal(Status.BAD_REQUEST, "node " + peer.name + " already holds chain " + chain);
            }
            peer.chains.put(chain, new World.Membership(info.getEntrypoint(), info.getShardInfo()));
        }
        return ok(ByteString.EMPTY);
    }

    private final class ChainService extends ChainServiceV2Grpc.ChainServiceV2ImplBase {
        /**
         * The parent of a sharded chain has no height of its own: the reply says so with the
         * SourceShard extension, which lists the shards this node holds.
         */
        @Override
        public void getLatestChainState(RawMessage req, StreamObserver<RawMessage> out) {
            RawMessage.Builder reply;
            try {
                verify(req);
                String chain = parse(ChainQuery::parseFrom, req.getPayload()).getChainId();
                List<Ledger> ledgers = ledgers(chain);
                if (ledgers.get(0).id.equals(chain)) {
                    synchronized (world) {
                        Ledger ledger = ledgers.get(0);
                        reply = sign(ok(LatestChainState.newBuilder().setHeight(ledger.height())
                                .setCurrentHash(ledger.block(ledger.height() - 1).getHash()).build()).toByteString());
                    }
                } else {
                    String shards = ledgers.stream().map(l -> l.id.substring(chain.length() + 1))
                            .collect(Collectors.joining(","));
                    reply = sign(ok(LatestChainState.getDefaultInstance()).toByteString())
                            .putExtensions("SourceShard", ByteString.copyFromUtf8(shards));
                }
            } catch (Refusal e) {
                reply = sign(refused(e).toByteString());
            }
            out.onNext(reply.build());
            out.onCompleted();
        }

        @Override
        public void queryBlockByNum(RawMessage req, StreamObserver<RawMessage> out) {
            unary(req, out, r -> ok(blockAndResult(r).getBlock()));
        }

        @Override
        public void queryBlockAndResultByNum(RawMessage req, StreamObserver<RawMessage> out) {
            unary(req, out, r -> ok(blockAndResult(r)));
        }

        private BlockAndResult blockAndResult(RawMessage req) {
            ChainQuery query = parse(ChainQuery::parseFrom, req.getPayload());
            Ledger ledger = ledger(query.getChainId());
            synchronized (world) {
                if (query.getNumber() >= ledger.height()) {
                    throw new Refusal(Status.NOT_FOUND, "no block " + query.getNumber() + " in " + ledger.id);
                }
                return ledger.blocks.get((int) query.getNumber());
            }
        }

        @Override
        public void queryBlockByTxHash(RawMessage req, StreamObserver<RawMessage> out) {
            unary(req, out, r -> ok(committed(r).getBlock()));
        }

        @Override
        public void queryTxByHash(RawMessage req, StreamObserver<RawMessage> out) {
            unary(req, out, r -> {
                BlockAndResult block = committed(r);
                return ok(TxRecord.newBuilder().setFull(block.getBlock().getTxs(0))
                        .setBlockNumber(block.getBlock().getNumber()).build());
            });
        }

        @Override
        public void queryTxResultByTxHash(RawMessage req, StreamObserver<RawMessage> out) {
            unary(req, out, r -> ok(committed(r).getResult().getTxResults(0)));
        }

        /**
         * The block that committed the transaction the query names, in any ledger of its chain.
         */
        private BlockAndResult committed(RawMessage req) {
            ChainQuery query = parse(ChainQuery::parseFrom, req.getPayload());
            BlockAndResult block = find(ledgers(query.getChainId()), query.getTxHash());
            if (block == null) {
                throw new Refusal(Status.NOT_FOUND, "no transaction " + Hex.toHexString(query.getTxHash().toByteArray())
                        + " in " + query.getChainId());
            }
            return block;
        }

        @Override
        public void queryContractInfo(RawMessage req, StreamObserver<RawMessage> out) {
            unary(req, out, r -> {
                ChainQuery query = parse(ChainQuery::parseFrom, r.getPayload());
                return ok(contract(query.getChainId(), query.getContractName()));
            });
        }

        @Override
        public void queryVote(RawMessage req, StreamObserver<RawMessage> out) {
            unary(req, out, r -> {
                VoteOuterClass.Vote query = parse(VoteOuterClass.Vote::parseFrom, r.getPayload());
                String parent = ledgers(query.getContract().getChainId()).get(0).parent;
                synchronized (world) {
                    return ok(VoteOuterClass.VoteQueryResponse.newBuilder().addAllVotes(
                            world.votes.getOrDefault(parent, Collections.emptyList()).stream()
                                    .filter(v -> v.getContract().getName().equals(query.getContract().getName())
                                            && v.getSubject().equals(query.getSubject()))
                                    .collect(Collectors.toList())).build());
                }
            });
        }

        @Override
        public void getStateOfChain(RawMessage req, StreamObserver<RawMessage> out) {
            stream(req, out, (r, emit, cancelled) -> {
                Ledger ledger = ledger(parse(ChainQuery::parseFrom, r.getPayload()).getChainId());
                List<StateEntry> entries = new ArrayList<>();
                synchronized (world) {
                    ledger.state.forEach((k, v) -> entries.add(StateEntry.newBuilder().setKey(k).setValue(v).build()));
                }
                entries.forEach(e -> emit.accept(ok(e)));
            });
        }
    }

    private BlockAndResult find(List<Ledger> ledgers, ByteString hash) {
        synchronized (world) {
            for (Ledger ledger : ledgers) {
                Long number = ledger.txIndex.get(hash);
                if (number != null) {
                    return ledger.blocks.get(number.intValue());
                }
            }
            return null;
        }
    }

    private VoteOuterClass.ContractInfo contract(String chain, String name) {
        String parent = ledgers(chain).get(0).parent;
        synchronized (world) {
            VoteOuterClass.ContractInfo info = world.contracts.getOrDefault(parent, Collections.emptyMap()).get(name);
            if (info == null) {
                throw new Refusal(Status.NOT_FOUND, "no contract " + name + " on " + chain);
            }
            return info;
        }
    }

    private final class ContractService extends ContractGrpc.ContractImplBase {
        @Override
        public void invoke(RawMessage req, StreamObserver<RawMessage> out) {
            unary(req, out, NodeServer.this::endorse);
        }

        @Override
        public void query(RawMessage req, StreamObserver<RawMessage> out) {
            unary(req, out, NodeServer.this::endorse);
        }

        @Override
        public void queryStream(RawMessage req, StreamObserver<RawMessage> out) {
            stream(req, out, (r, emit, cancelled) -> emit.accept(endorse(r)));
        }

        @Override
        public void import_(RawMessage req, StreamObserver<RawMessage> out) {
            unary(req, out, r -> {
                VoteOuterClass.ImportRequest request = parse(VoteOuterClass.ImportRequest::parseFrom, r.getPayload());
                String parent = ledgers(request.getContract().getChainId()).get(0).parent;
                if (request.getPackage().isEmpty() || request.getContract().getName().isEmpty()) {
                    throw new Refusal(Status.BAD_REQUEST, "an import needs a contract name and a package");
                }
                synchronized (world) {
                    peer.imports.put(parent + "/" + request.getContract().getName(), request);
                }
                return ok(ByteString.EMPTY);
            });
        }

        @Override
        public void unImport(RawMessage req, StreamObserver<RawMessage> out) {
            unary(req, out, r -> {
                VoteOuterClass.ContractId contract = parse(VoteOuterClass.ImportRequest::parseFrom, r.getPayload())
                        .getContract();
                String parent = ledgers(contract.getChainId()).get(0).parent;
                synchronized (world) {
                    if (peer.imports.remove(parent + "/" + contract.getName()) == null) {
                        throw new Refusal(Status.NOT_FOUND, "contract " + contract.getName() + " is not installed");
                    }
                }
                return ok(ByteString.EMPTY);
            });
        }

        /**
         * The state is the reply's status info.
         */
        @Override
        public void queryState(RawMessage req, StreamObserver<RawMessage> out) {
            unary(req, out, r -> {
                VoteOuterClass.ContractId id = parse(VoteOuterClass.ContractId::parseFrom, r.getPayload());
                VoteOuterClass.ContractInfo info = contract(id.getChainId(), id.getName());
                return ok(info).toBuilder().setStatusInfo(info.getState()).build();
            });
        }

        /**
         * This node's public key, as its PEM certificate.
         */
        @Override
        public void getTeePubKey(RawMessage req, StreamObserver<RawMessage> out) {
            unary(req, out, r -> ok(ByteString.copyFrom(peer.identity.certPem())));
        }

        @Override
        public void transaction(RawMessage req, StreamObserver<RawMessage> out) {
            unary(req, out, NodeServer.this::order);
        }
    }

    /**
     * Executes an invocation as this node, or as the endorser that an agent's request names, and
     * answers with the transaction it endorses.
     */
    private Response endorse(RawMessage req) {
        Invocation invocation = parse(Invocation::parseFrom, req.getPayload());
        TxHeader header = invocation.getHeader();
        if (!header.getCreator().equals(req.getCertificate())) {
            throw new Refusal(Status.INVALID_SIGNATURE, "the invocation is not signed by its creator");
        }
        World.Peer endorser = target(req, ContractRawMessage.ENDORSE_TARGET);
        ContractInvocation call = parse(ContractInvocation::parseFrom, invocation.getContractInvocation());
        synchronized (world) {
            List<Ledger> ledgers = ledgers(endorser, header.getChainId());
            Executor.Execution execution = Executor.run(world, endorser, header.getChainId(), ledgers, header, call);
            if (!execution.ok()) {
                throw new Refusal(execution.status, execution.message);
            }
            CommonTxData.Builder data = CommonTxData.newBuilder()
                    .setContractInvocation(invocation.getContractInvocation())
                    .setResponse(InvocationResponse.newBuilder().setPayload(execution.payload));
            if (execution.shard >= 0) {
                data.addShardStateUpdates(ShardStateUpdates.newBuilder().setShardId(execution.shard));
            }
            ByteString payload = TxPayload.newBuilder().setHeader(header).setData(data.build().toByteString()).build()
                    .toByteString();
            try {
                return ok(Transaction.newBuilder().setPayload(payload).addApprovals(Approval.newBuilder()
                        .setCertificate(ByteString.copyFrom(endorser.identity.certPem()))
                        .setSignature(ByteString.copyFrom(endorser.identity.sign(payload.toByteArray())))).build());
            } catch (SdkException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The node a relayed request is meant for: this one, or the one its extension names.
     */
    private World.Peer target(RawMessage req, String extension) {
        ByteString name = req.getExtensionsMap().get(extension);
        World.Peer target = name == null ? peer : world.peer(name.toStringUtf8());
        if (target == null) {
            throw new Refusal(Status.NOT_FOUND, "no node " + name.toStringUtf8());
        }
        return target;
    }

    /**
     * Orders a transaction as the next block of its ledger: the endorsers' signatures are checked
     * and the call runs again on the current state; a failed call is committed as not VALID.
     */
    private Response order(RawMessage req) {
        Transaction tx = parse(Transaction::parseFrom, req.getPayload());
        World.Peer orderer = target(req, ContractRawMessage.PROPOSE_TARGET);
        for (Approval approval : tx.getApprovalsList()) {
            if (!Identity.verify(approval.getCertificate().toByteArray(), tx.getPayload().toByteArray(),
                    approval.getSignature().toByteArray())) {
                throw new Refusal(Status.INVALID_SIGNATURE, "an approval's signature does not match the transaction");
            }
        }
        TxPayload payload = parse(TxPayload::parseFrom, tx.getPayload());
        TxHeader header = payload.getHeader();
        ByteString hash = ByteString.copyFrom(Builder.hash(tx.getPayload()));
        boolean common = header.getType() == TxType.COMMON_TRANSACTION;
        if (!common && header.getType() != TxType.LIFECYCLE_TRANSACTION) {
            throw new Refusal(Status.BAD_REQUEST, "only contract and lifecycle transactions can be ordered");
        }
        synchronized (world) {
            String chain = header.getChainId();
            CommonTxData data = common ? parse(CommonTxData::parseFrom, payload.getData()) : null;
            if (common && data.getShardStateUpdatesCount() > 0) {
                chain = chain + "." + data.getShardStateUpdates(0).getShardId();
            }
            List<Ledger> ledgers = ledgersToCommit(orderer, chain, hash);
            Executor.Execution execution = common
                    ? Executor.run(world, null, chain, ledgers, header,
                            parse(ContractInvocation::parseFrom, data.getContractInvocation()))
                    : Executor.lifecycle(world, ledgers.get(0), parse(VoteOuterClass.Vote::parseFrom, payload.getData()),
                            header.getCreator());
            TxResult.Builder result = TxResult.newBuilder().setTxHash(hash).setStatus(execution.txStatus())
                    .setMessage(execution.message);
            if (execution.ok()) {
                execution.apply();
                result.setPayload(execution.payload);
            } else {
                execution.events.clear();
            }
            world.commit(execution.target == null ? ledgers.get(0) : execution.target, tx, result.build(),
                    execution.events);
        }
        return ok(ByteString.EMPTY);
    }

    private List<Ledger> ledgersToCommit(World.Peer orderer, String chain, ByteString hash) {
        List<Ledger> ledgers = ledgers(orderer, chain);
        if (find(ledgers, hash) != null) {
            throw new Refusal(Status.BAD_REQUEST, "the transaction is already committed");
        }
        return ledgers;
    }

    private final class EventService extends EventServiceGrpc.EventServiceImplBase {
        @Override
        public void getEvent(RawMessage req, StreamObserver<RawMessage> out) {
            unary(req, out, r -> {
                Events.EventFilter filter = parse(Events.EventFilter::parseFrom, r.getPayload());
                List<Event> found = new ArrayList<>();
                for (Ledger ledger : ledgers(filter.getChainId())) {
                    found.addAll(events(ledger, filter, 0L));
                }
                return ok(Events.EventList.newBuilder().addAllEvents(found).build());
            });
        }

        @Override
        public void iterEvent(RawMessage req, StreamObserver<RawMessage> out) {
            stream(req, out, (r, emit, cancelled) -> {
                Events.EventFilter filter = parse(Events.EventFilter::parseFrom, r.getPayload());
                for (Ledger ledger : ledgers(filter.getChainId())) {
                    events(ledger, filter, 0L).forEach(e -> emit.accept(ok(Events.EventList.newBuilder().addEvents(e)
                            .build())));
                }
            });
        }

        /**
         * The matching events so far, then each new one as it is committed, until cancelled.
         */
        @Override
        public void registerEvent(RawMessage req, StreamObserver<RawMessage> out) {
            stream(req, out, (r, emit, cancelled) -> {
                Events.EventFilter filter = parse(Events.EventFilter::parseFrom, r.getPayload());
                List<Ledger> ledgers = ledgers(filter.getChainId());
                long[] next = new long[ledgers.size()];
                while (!cancelled.getAsBoolean()) {
                    List<Event> found = new ArrayList<>();
                    synchronized (world) {
                        for (int i = 0; i < ledgers.size(); i++) {
                            found.addAll(events(ledgers.get(i), filter, next[i]));
                            next[i] = ledgers.get(i).height();
                        }
                        if (found.isEmpty()) {
                            world.wait(200L);
                        }
                    }
                    found.forEach(e -> emit.accept(ok(Events.EventList.newBuilder().addEvents(e).build())));
                }
            });
        }

        /**
         * BlockAndResults from the requested block (or the latest) on, waiting for new ones.
         */
        @Override
        public void registerBlock(RawMessage req, StreamObserver<RawMessage> out) {
            stream(req, out, (r, emit, cancelled) -> {
                Events.BlockRequest request = parse(Events.BlockRequest::parseFrom, r.getPayload());
                Ledger ledger = ledger(request.getChainId());
                long next;
                synchronized (world) {
                    next = request.getStart() < 0 ? ledger.height() - 1 : request.getStart();
                }
                while (!cancelled.getAsBoolean()) {
                    List<BlockAndResult> fresh = new ArrayList<>();
                    synchronized (world) {
                        if (next >= ledger.height()) {
                            world.wait(200L);
                        }
                        while (next < ledger.height()) {
                            fresh.add(ledger.blocks.get((int) next++));
                        }
                    }
                    fresh.forEach(b -> emit.accept(ok(b)));
                }
            });
        }

        /**
         * Answers with the transaction's result once it is committed in a ledger of the chain.
         */
        @Override
        public void waitTx(RawMessage req, StreamObserver<RawMessage> out) {
            unary(req, out, r -> {
                ChainQuery query = parse(ChainQuery::parseFrom, r.getPayload());
                Context context = Context.current();
                synchronized (world) {
                    while (!context.isCancelled()) {
                        BlockAndResult block = find(ledgers(query.getChainId()), query.getTxHash());
                        if (block != null) {
                            return ok(block.getResult().getTxResults(0));
                        }
                        try {
                            world.wait(200L);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
                throw new Refusal(Status.NOT_FOUND, "the wait for the transaction was cancelled");
            });
        }
    }

    /**
     * A ledger's events from a block number on that match the filter: contract, event name and
     * address when set, topics by position with the empty topic matching any, and the block range
     * (to 0 meaning no end) or the block hash.
     */
    private List<Event> events(Ledger ledger, Events.EventFilter filter, long from) {
        List<Event> found = new ArrayList<>();
        synchronized (world) {
            for (long n = from; n < ledger.height(); n++) {
                if (!filter.getBlockHash().isEmpty() && !filter.getBlockHash().equals(ledger.block(n).getHash())) {
                    continue;
                }
                for (Event event : ledger.events.get((int) n)) {
                    if (matches(filter, event)) {
                        found.add(event);
                    }
                }
            }
        }
        return found;
    }

    private static boolean matches(Events.EventFilter filter, Event event) {
        if (!filter.getContractName().isEmpty() && !filter.getContractName().equals(event.getContractName())
                || !filter.getEventName().isEmpty() && !filter.getEventName().equals(event.getEventName())
                || !filter.getAddress().isEmpty() && !filter.getAddress().equals(event.getAddress())
                || filter.getFromHeight() > 0 && event.getBlockNumber() < filter.getFromHeight()
                || filter.getToHeight() > 0 && event.getBlockNumber() > filter.getToHeight()) {
            return false;
        }
        for (int i = 0; i < filter.getTopicsCount(); i++) {
            if (!filter.getTopics(i).isEmpty()
                    && (i >= event.getTopicsCount() || !filter.getTopics(i).equals(event.getTopics(i)))) {
                return false;
            }
        }
        return true;
    }

    private final class ShardService extends ShardServiceGrpc.ShardServiceImplBase {
        @Override
        public void getShardPolicy(RawMessage req, StreamObserver<RawMessage> out) {
            unary(req, out, r -> {
                String chain = parse(ShardServiceOuterClass.ShardPolicyRequest::parseFrom, r.getPayload()).getChainId();
                Ledger ledger = ledgers(chain).get(0);
                if (ledger.sharding == null) {
                    throw new Refusal(Status.BAD_REQUEST, "chain " + chain + " is not sharded");
                }
                return ok(ShardServiceOuterClass.ShardPolicy.newBuilder().setResult(ledger.sharding.getPolicy()).build());
            });
        }

        /**
         * The shard chains that the named node holds, comma separated.
         */
        @Override
        public void getShardRouterInfo(RawMessage req, StreamObserver<RawMessage> out) {
            unary(req, out, r -> {
                String node = parse(ShardServiceOuterClass.ShardRouterInfoRequest::parseFrom, r.getPayload()).getNodeId();
                World.Peer named = world.peer(node);
                if (named == null) {
                    throw new Refusal(Status.NOT_FOUND, "no node " + node);
                }
                synchronized (world) {
                    return ok(ShardServiceOuterClass.ShardRouterInfo.newBuilder().setResult(named.chains.keySet().stream()
                            .filter(c -> world.ledgers.get(c).sharding != null)
                            .collect(Collectors.joining(","))).build());
                }
            });
        }
    }

    /**
     * Check points of a ledger's blocks: a snapshot makes one on the chain, store moves it off the
     * chain and recover moves it back. Every step is logged as a task; each reply lists the check
     * points on the side the step left it, or those the query asks for.
     */
    private final class ArchiveService extends ArchiveGrpc.ArchiveImplBase {
        @Override
        public void snapshot(RawMessage req, StreamObserver<RawMessage> out) {
            archive(req, out, "snapshot", (ledger, n) -> {
                if (n >= ledger.height()) {
                    throw new Refusal(Status.NOT_FOUND, "no block " + n + " in " + ledger.id);
                }
                ledger.onChainCheckPoints.add(n);
                return ledger.onChainCheckPoints;
            });
        }

        @Override
        public void store(RawMessage req, StreamObserver<RawMessage> out) {
            archive(req, out, "store", (ledger, n) -> move(ledger.onChainCheckPoints, ledger.offChainCheckPoints, n));
        }

        @Override
        public void recover(RawMessage req, StreamObserver<RawMessage> out) {
            archive(req, out, "recover", (ledger, n) -> move(ledger.offChainCheckPoints, ledger.onChainCheckPoints, n));
        }

        @Override
        public void queryCurTasks(RawMessage req, StreamObserver<RawMessage> out) {
            archive(req, out, null, (ledger, n) -> Collections.emptySet());
        }

        @Override
        public void queryOnChainCheckPoints(RawMessage req, StreamObserver<RawMessage> out) {
            archive(req, out, null, (ledger, n) -> ledger.onChainCheckPoints);
        }

        @Override
        public void queryOffChainCheckPoints(RawMessage req, StreamObserver<RawMessage> out) {
            archive(req, out, null, (ledger, n) -> ledger.offChainCheckPoints);
        }

        private TreeSet<Long> move(TreeSet<Long> from, TreeSet<Long> to, long n) {
            if (!from.remove(n)) {
                throw new Refusal(Status.NOT_FOUND, "no check point " + n);
            }
            to.add(n);
            return to;
        }

        private void archive(RawMessage req, StreamObserver<RawMessage> out, String task,
                             BiFunction<Ledger, Long, Set<Long>> step) {
            unary(req, out, r -> {
                ChainQuery query = parse(ChainQuery::parseFrom, r.getPayload());
                Ledger ledger = ledger(query.getChainId());
                synchronized (world) {
                    Set<Long> checkPoints = step.apply(ledger, query.getNumber());
                    if (task != null) {
                        ledger.tasks.add(task + " " + query.getNumber());
                    }
                    return ok(ArchiveInfo.newBuilder().addAllCheckPoints(checkPoints).addAllTasks(ledger.tasks).build());
                }
            });
        }
    }
}
