package standin;

import com.google.protobuf.ByteString;
import com.huawei.wienerchain.crypto.Identity;
import com.huawei.wienerchain.exception.CryptoException;
import com.huawei.wienerchain.proto.common.Ledger.Event;
import com.huawei.wienerchain.proto.common.Message.Status;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.ContractInvocation;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.TxHeader;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.TxStatus;
import com.huawei.wienerchain.proto.nodeservice.VoteOuterClass;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Node stand-in (stubs/): runs contract calls the same way at endorsement, at query and at commit.
 * Every user contract has one stand-in semantic: put(key, value) writes the value, emits the event
 * "put" with the key as topic and the value as data, and returns the value; get(key) returns the
 * value. A sharded chain keeps each key on the shard its hash picks. System contracts run as
 * SystemContracts describes. Lifecycle transactions start, freeze, unfreeze and destroy contracts.
 * Callers hold the world's lock.
 */
final class Executor {
    private Executor() {
    }

    /**
     * What a call did: its status and return value, and the writes and events it leaves on its
     * target ledger if committed.
     */
    static final class Execution {
        Status status = Status.SUCCESS;
        String message = "";
        ByteString payload = ByteString.EMPTY;
        Ledger target;
        int shard = -1;
        final Map<String, ByteString> writes = new LinkedHashMap<>();
        final List<Event> events = new ArrayList<>();

        static Execution fail(Status status, String message) {
            Execution execution = new Execution();
            execution.status = status;
            execution.message = message;
            return execution;
        }

        boolean ok() {
            return status == Status.SUCCESS;
        }

        TxStatus txStatus() {
            if (ok()) {
                return TxStatus.VALID;
            }
            return status == Status.CONTRACT_ERROR ? TxStatus.EXECUTION_FAILED : TxStatus.CONTRACT_UNAVAILABLE;
        }

        void apply() {
            target.state.putAll(writes);
        }
    }

    /**
     * Runs an invocation on the ledgers a chain ID names: one ledger, or the shards of a chain.
     * The endorser is the node that must have imported a user contract, or null at commit.
     */
    static Execution run(World world, World.Peer endorser, String chain, List<Ledger> ledgers, TxHeader header,
                         ContractInvocation invocation) {
        String contract = invocation.getContractName();
        List<String> args = new ArrayList<>();
        for (ByteString arg : invocation.getArgsList()) {
            args.add(arg.toStringUtf8());
        }
        if (SystemContracts.handles(contract)) {
            return SystemContracts.run(ledgers.get(0), header, contract, invocation.getFuncName(), args);
        }
        String parent = ledgers.get(0).parent;
        VoteOuterClass.ContractInfo info = world.contracts.getOrDefault(parent, Collections.emptyMap()).get(contract);
        if (info == null || !"running".equals(info.getState())) {
            return Execution.fail(Status.FORBIDDEN, "contract " + contract + " is not running on " + chain);
        }
        if (endorser != null) {
            VoteOuterClass.ImportRequest imported = endorser.imports.get(parent + "/" + contract);
            if (imported == null || !imported.getContract().getVersion().equals(info.getContract().getVersion())) {
                return Execution.fail(Status.FORBIDDEN, "contract " + contract + " "
                        + info.getContract().getVersion() + " is not installed on " + endorser.name);
            }
        }
        return keyValue(world, chain, ledgers, contract, invocation.getFuncName(), args);
    }

    private static Execution keyValue(World world, String chain, List<Ledger> ledgers, String contract, String method,
                                      List<String> args) {
        if (!("put".equals(method) && args.size() == 2) && !("get".equals(method) && args.size() == 1)) {
            return Execution.fail(Status.CONTRACT_ERROR, "unknown method " + method + " with " + args.size()
                    + " arguments");
        }
        String key = args.get(0);
        Execution execution = new Execution();
        Ledger direct = ledgers.get(0);
        if (ledgers.size() == 1 && direct.id.equals(chain)) {
            execution.target = direct;
        } else {
            execution.shard = Math.floorMod(key.hashCode(), direct.sharding.getShardNum());
            execution.target = world.ledgers.get(direct.parent + "." + execution.shard);
            if (execution.target == null) {
                return Execution.fail(Status.NOT_FOUND, "shard " + execution.shard + " of " + chain + " is not available");
            }
        }
        String stateKey = contract + "/" + key;
        if ("get".equals(method)) {
            ByteString value = execution.target.state.get(stateKey);
            if (value == null) {
                return Execution.fail(Status.CONTRACT_ERROR, "no value for key " + key);
            }
            execution.payload = value;
            return execution;
        }
        ByteString value = ByteString.copyFrom(args.get(1), StandardCharsets.UTF_8);
        execution.writes.put(stateKey, value);
        execution.events.add(Event.newBuilder()
                .setContractName(contract)
                .setEventName("put")
                .addTopics(ByteString.copyFrom(key, StandardCharsets.UTF_8))
                .setData(value)
                .build());
        execution.payload = value;
        return execution;
    }

    /**
     * Applies a lifecycle decision to the chain's contracts and records the vote.
     */
    static Execution lifecycle(World world, Ledger ledger, VoteOuterClass.Vote vote, ByteString creator) {
        Map<String, VoteOuterClass.ContractInfo> contracts = world.contracts.computeIfAbsent(ledger.parent,
                k -> new TreeMap<>());
        String name = vote.getContract().getName();
        String voter;
        try {
            voter = Identity.org(creator.toByteArray());
        } catch (CryptoException e) {
            return Execution.fail(Status.BAD_REQUEST, e.getMessage());
        }
        VoteOuterClass.ContractInfo current = contracts.get(name);
        String state = current == null ? "" : current.getState();
        VoteOuterClass.ContractInfo next;
        switch (vote.getSubject()) {
            case "start":
                if ("destroyed".equals(state)) {
                    return Execution.fail(Status.FORBIDDEN, "contract " + name + " is destroyed");
                }
                next = VoteOuterClass.ContractInfo.newBuilder()
                        .setContract(vote.getContract().toBuilder().setChainId(ledger.parent))
                        .setState("running")
                        .setPolicy(vote.getPolicy())
                        .setHistory(vote.getHistory())
                        .setInit(vote.getInit())
                        .build();
                break;
            case "freeze":
                next = change(current, "running", "frozen");
                break;
            case "unfreeze":
                next = change(current, "frozen", "running");
                break;
            case "destroy":
                next = "running".equals(state) || "frozen".equals(state)
                        ? current.toBuilder().setState("destroyed").build() : null;
                break;
            default:
                return Execution.fail(Status.BAD_REQUEST, "unknown lifecycle op " + vote.getSubject());
        }
        if (next == null) {
            return Execution.fail(Status.FORBIDDEN, "cannot " + vote.getSubject() + " contract " + name + " in state '"
                    + state + "'");
        }
        contracts.put(name, next);
        world.votes.computeIfAbsent(ledger.parent, k -> new ArrayList<>()).add(vote.toBuilder().setVoter(voter).build());
        Execution execution = new Execution();
        execution.target = ledger;
        execution.payload = ByteString.copyFromUtf8(next.getState());
        return execution;
    }

    private static VoteOuterClass.ContractInfo change(VoteOuterClass.ContractInfo current, String from, String to) {
        return current != null && from.equals(current.getState()) ? current.toBuilder().setState(to).build() : null;
    }
}
