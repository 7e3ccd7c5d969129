package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.protobuf.ByteString;
import com.huawei.wienerchain.codec.XmartCodec;
import com.huawei.wienerchain.crypto.Identity;
import com.huawei.wienerchain.exception.SdkException;
import com.huawei.wienerchain.message.Builder;
import com.huawei.wienerchain.proto.common.Ledger.Event;
import com.huawei.wienerchain.proto.common.Message.Status;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.TxHeader;

import org.bouncycastle.util.encoders.DecoderException;
import org.bouncycastle.util.encoders.Hex;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Node stand-in (stubs/): the system contracts that the library calls. Xmart contracts are kept by
 * address with their code, metadata and state; a call decodes its input with the stored metadata
 * and runs the stand-in put/get semantic on the contract's own keys. Private data (OTP) is kept as
 * ciphertexts per circle and key: encrypted to the public key of the inserting org's certificate,
 * re-encrypted for another org's certificate by preAuth, decrypted by decryptData with the key
 * given. An org reads only its own full circle and the sync circles it belongs to.
 */
final class SystemContracts {
    static final String XMART = "NATIVE_CUSTOM_XMART";
    static final String METADATA = "NATIVE_CUSTOM_METADATA";
    static final String LIFECYCLE = "NATIVE_CUSTOM_LIFECYCLE";
    static final String OTP = "NATIVE_CUSTOM_OTP";

    private SystemContracts() {
    }

    static boolean handles(String contract) {
        return Arrays.asList(XMART, METADATA, LIFECYCLE, OTP).contains(contract);
    }

    /**
     * A refused call: the status and message of the failed execution.
     */
    private static final class Refused extends Exception {
        final Status status;

        Refused(Status status, String message) {
            super(message);
            this.status = status;
        }
    }

    static Executor.Execution run(Ledger ledger, TxHeader header, String contract, String method, List<String> args) {
        Executor.Execution execution = new Executor.Execution();
        execution.target = ledger;
        try {
            switch (contract) {
                case XMART:
                    xmart(execution, header, method, args);
                    break;
                case METADATA:
                    need(method, args, "metadata", 2);
                    execution.payload = read(execution, xmartKey(args, "metadata"), "no xmart contract at " + args.get(1));
                    break;
                case LIFECYCLE:
                    manage(execution, method, args);
                    break;
                default:
                    otp(execution, header, method, args);
            }
            return execution;
        } catch (Refused e) {
            return Executor.Execution.fail(e.status, e.getMessage());
        } catch (SdkException | DecoderException | IllegalArgumentException e) {
            return Executor.Execution.fail(Status.CONTRACT_ERROR, contract + "." + method + ": " + e.getMessage());
        }
    }

    private static void need(String method, List<String> args, String expected, int count) throws Refused {
        if (!expected.equals(method) || args.size() != count) {
            throw new Refused(Status.CONTRACT_ERROR, "expected " + expected + " with " + count + " arguments, got "
                    + method + " with " + args.size());
        }
    }

    private static ByteString read(Executor.Execution execution, String key, String missing) throws Refused {
        ByteString value = execution.writes.containsKey(key) ? execution.writes.get(key) : execution.target.state.get(key);
        if (value == null) {
            throw new Refused(Status.NOT_FOUND, missing);
        }
        return value;
    }

    private static ByteString utf8(String text) {
        return ByteString.copyFrom(text, StandardCharsets.UTF_8);
    }

    private static void xmart(Executor.Execution execution, TxHeader header, String method, List<String> args)
            throws Refused, SdkException {
        switch (method) {
            case "deploy": {
                need(method, args, "deploy", 3);
                byte[] seed = header.getCreator().concat(header.getNonce()).toByteArray();
                String address = Hex.toHexString(Arrays.copyOf(Builder.hash(ByteString.copyFrom(seed)), 20));
                if (Hex.decode(args.get(0)).length == 0) {
                    throw new Refused(Status.CONTRACT_ERROR, "no wasm code to deploy");
                }
                install(execution, address, args.get(0), args.get(1));
                execution.writes.put("xmart/" + address + "/state", utf8("running"));
                runXmart(execution, address, Hex.decode(args.get(2)));
                execution.payload = utf8(address);
                return;
            }
            case "call":
                need(method, args, "call", 2);
                if (!"running".equals(state(execution, args.get(0)))) {
                    throw new Refused(Status.FORBIDDEN, "xmart contract " + args.get(0) + " is " + state(execution, args.get(0)));
                }
                runXmart(execution, args.get(0), Hex.decode(args.get(1)));
                return;
            case "account":
                execution.payload = utf8(Hex.toHexString(Arrays.copyOf(Builder.hash(ByteString.copyFrom(
                        Identity.certificate(header.getCreator().toByteArray()).getPublicKey().getEncoded())), 20)));
                return;
            case "upgrade":
                need(method, args, "upgrade", 3);
                if ("destroyed".equals(state(execution, args.get(0)))) {
                    throw new Refused(Status.FORBIDDEN, "xmart contract " + args.get(0) + " is destroyed");
                }
                install(execution, args.get(0), args.get(1), args.get(2));
                execution.payload = utf8(args.get(0));
                return;
            default:
                throw new Refused(Status.CONTRACT_ERROR, "unknown xmart method " + method);
        }
    }

    private static void install(Executor.Execution execution, String address, String codeHex, String metadataHex) {
        execution.writes.put("xmart/" + address + "/code", ByteString.copyFrom(Hex.decode(codeHex)));
        execution.writes.put("xmart/" + address + "/metadata", ByteString.copyFrom(Hex.decode(metadataHex)));
    }

    private static String state(Executor.Execution execution, String address) throws Refused {
        return read(execution, "xmart/" + address + "/state", "no xmart contract at " + address).toStringUtf8();
    }

    private static String xmartKey(List<String> args, String field) throws Refused {
        if (!"xmart".equals(args.get(0))) {
            throw new Refused(Status.CONTRACT_ERROR, "unknown contract type " + args.get(0));
        }
        return "xmart/" + args.get(1) + "/" + field;
    }

    /**
     * Decodes the input with the contract's metadata, runs put or get on the contract's keys and
     * encodes the result for the method.
     */
    private static void runXmart(Executor.Execution execution, String address, byte[] input) throws Refused, SdkException {
        byte[] metadata = read(execution, "xmart/" + address + "/metadata", "no xmart contract at " + address).toByteArray();
        XmartCodec.Input call = XmartCodec.decodeXmartInput(metadata, input);
        // The stored wasm code is never run here, unlike on a real node, where the contract's own
        // code handles the call. This stub accepts only put with two arguments or get with one,
        // and keeps each value under xmart/<address>/kv/<first argument>. Any other method or
        // argument count is refused with CONTRACT_ERROR, and that includes the init input that
        // deploy passes in.
        String key = "xmart/" + address + "/kv/" + (call.args.isEmpty() ? "" : call.args.get(0));
        String result;
        if ("put".equals(call.method) && call.args.size() == 2) {
            result = call.args.get(1);
            execution.writes.put(key, utf8(result));
            execution.events.add(Event.newBuilder().setContractName(XMART).setEventName("put")
                    .setAddress(ByteString.copyFrom(Hex.decode(address))).addTopics(utf8(call.args.get(0)))
                    .setData(utf8(result)).build());
        } else if ("get".equals(call.method) && call.args.size() == 1) {
            result = read(execution, key, "no value for key " + call.args.get(0)).toStringUtf8();
        } else {
            throw new Refused(Status.CONTRACT_ERROR, "unknown method " + call.method + " with " + call.args.size()
                    + " arguments");
        }
        execution.payload = ByteString.copyFrom(XmartCodec.encodeXmartRes(metadata, call.method, result));
    }

    private static void manage(Executor.Execution execution, String method, List<String> args) throws Refused {
        if (args.size() != 2) {
            throw new Refused(Status.CONTRACT_ERROR, method + " takes a contract type and an address");
        }
        String state = read(execution, xmartKey(args, "state"), "no xmart contract at " + args.get(1)).toStringUtf8();
        String next;
        if ("freeze".equals(method) && "running".equals(state)) {
            next = "frozen";
        } else if ("unfreeze".equals(method) && "frozen".equals(state)) {
            next = "running";
        } else if ("destroy".equals(method) && !"destroyed".equals(state)) {
            next = "destroyed";
        } else {
            throw new Refused(Status.FORBIDDEN, "cannot " + method + " a contract that is " + state);
        }
        execution.writes.put(xmartKey(args, "state"), utf8(next));
        execution.payload = utf8(next);
    }

    private static void otp(Executor.Execution execution, TxHeader header, String method, List<String> args)
            throws Refused, SdkException {
        byte[] creator = header.getCreator().toByteArray();
        String org = Identity.org(creator);
        Base64.Encoder base64 = Base64.getEncoder();
        if (!"initSystem".equals(method) && !"getSystemConf".equals(method)) {
            read(execution, "otp/system", "the private data system is not initialised");
        }
        switch (method) {
            case "initSystem": {
                if (args.isEmpty()) {
                    throw new Refused(Status.CONTRACT_ERROR, "initSystem needs backup nodes");
                }
                JsonArray nodes = new JsonArray();
                args.forEach(nodes::add);
                JsonObject conf = new JsonObject();
                conf.add("backup_nodes", nodes);
                execution.writes.put("otp/system", utf8(conf.toString()));
                execution.payload = utf8(conf.toString());
                return;
            }
            case "getSystemConf":
                execution.payload = read(execution, "otp/system", "the private data system is not initialised");
                return;
            case "preInsert":
                if (args.isEmpty() || args.size() > 2) {
                    throw new Refused(Status.CONTRACT_ERROR, "preInsert takes a value and optional info");
                }
                execution.payload = utf8(base64.encodeToString(Identity.encrypt(
                        Identity.certificate(creator).getPublicKey(), args.get(0).getBytes(StandardCharsets.UTF_8))));
                return;
            case "insertPrivate":
                insertPrivate(execution, creator, org, args);
                return;
            case "preAuth":
                need(method, args, "preAuth", 3);
                execution.payload = utf8(base64.encodeToString(Identity.encrypt(
                        Identity.certificate(args.get(1).getBytes(StandardCharsets.UTF_8)).getPublicKey(),
                        Identity.decrypt(Identity.privateKey(args.get(0)), Base64.getDecoder().decode(args.get(2))))));
                return;
            case "queryPrivate":
                need(method, args, "queryPrivate", 2);
                checkMember(execution, org, args.get(0));
                execution.payload = read(execution, "otp/data/" + args.get(0) + "/" + args.get(1),
                        "no private data " + args.get(1) + " in " + args.get(0));
                return;
            case "decryptData":
                need(method, args, "decryptData", 2);
                execution.payload = ByteString.copyFrom(Identity.decrypt(Identity.privateKey(args.get(0)),
                        Base64.getDecoder().decode(args.get(1))));
                return;
            case "queryDataProductor":
                need(method, args, "queryDataProductor", 1);
                execution.payload = read(execution, "otp/producer/" + args.get(0), "no private data " + args.get(0));
                return;
            case "insertSyncCirclesInfo":
                need(method, args, "insertSyncCirclesInfo", 1);
                List<String> orgs = Arrays.asList(args.get(0).split("_"));
                if (orgs.size() != 2 || !orgs.contains(org)) {
                    throw new Refused(Status.FORBIDDEN, org + " cannot make the circle " + args.get(0));
                }
                execution.writes.put("otp/circle/" + args.get(0), utf8(org));
                return;
            default:
                throw new Refused(Status.CONTRACT_ERROR, "unknown OTP method " + method);
        }
    }

    private static void insertPrivate(Executor.Execution execution, byte[] creator, String org, List<String> args)
            throws Refused, SdkException {
        need("insertPrivate", args, "insertPrivate", 4);
        String circle = args.get(0);
        if (args.get(1).isEmpty() || args.get(2).isEmpty()) {
            throw new Refused(Status.CONTRACT_ERROR, "private data needs a key and a value");
        }
        if ("fullCircle".equals(args.get(3))) {
            if (!circle.equals(fullCircle(org))) {
                throw new Refused(Status.FORBIDDEN, org + " cannot write the circle " + circle);
            }
            JsonObject producer = new JsonObject();
            producer.addProperty("org_id", org);
            producer.addProperty("address", Base64.getEncoder().encodeToString(
                    Identity.certificate(creator).getPublicKey().getEncoded()));
            execution.writes.put("otp/producer/" + args.get(1), utf8(producer.toString()));
        } else if ("syncCircle".equals(args.get(3))) {
            checkMember(execution, org, circle);
        } else {
            throw new Refused(Status.CONTRACT_ERROR, "unknown circle type " + args.get(3));
        }
        execution.writes.put("otp/data/" + circle + "/" + args.get(1), utf8(args.get(2)));
    }

    private static String fullCircle(String org) {
        return "otp" + org.split("-")[0];
    }

    private static void checkMember(Executor.Execution execution, String org, String circle) throws Refused {
        if (circle.equals(fullCircle(org))) {
            return;
        }
        read(execution, "otp/circle/" + circle, "no circle " + circle);
        if (!Arrays.asList(circle.split("_")).contains(org)) {
            throw new Refused(Status.FORBIDDEN, org + " is not in the circle " + circle);
        }
    }
}
