/*
 * Takes an xmart contract through its life on a two-node chain. It deploys with JSON metadata and
 * a short wasm body, then transacts and calls against the returned address. It reads the account
 * and metadata, then upgrades, freezes, unfreezes and destroys the contract. The second test
 * checks the exact FlowException message for each setting a XmartFlow lacks. Without metadata,
 * deploy reports the metadata first even though code is missing too.
 */
package com.huawei.huaweichain.user;

import static com.huawei.huaweichain.StandIn.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.huawei.huaweichain.Flow;
import com.huawei.huaweichain.FlowException;
import com.huawei.huaweichain.StandIn;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.TxStatus;
import com.huawei.wienerchain.sender.Target;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class XmartFlowTest {
    /**
     * put takes two string inputs and get takes one, and both return a string. A call whose
     * arguments do not fit this fails to encode (see the last test).
     */
    private static final byte[] METADATA = ("{\"put\": {\"inputs\": [\"string\", \"string\"], \"output\": \"string\"},"
            + " \"get\": {\"inputs\": [\"string\"], \"output\": \"string\"}}").getBytes(StandardCharsets.UTF_8);
    /**
     * A non-empty code body; deploy refuses to run when the code is missing.
     */
    private static final byte[] CODE = {0, 'a', 's', 'm'};

    @Test
    void deployedContractsRunWithTheirMetadataUntilFrozenOrDestroyed() throws Exception {
        try (StandIn standIn = new StandIn("node1", "node2")) {
            Flow flow = standIn.chain(standIn.flow("org1"), "demo");
            Target target = new Target("demo", new String[] {"node1", "node2"}, "node2", "node1");
            ContractFlow.XmartFlow xmart = flow.user().xmart("demo").setTarget(target).setMetadata(METADATA)
                    .setWasmCode(CODE);
            // deploy runs put with k0 and v0 as it creates the contract, so k0 can be read later.
            // Its return value is the 40-character contract address.
            ContractFlow.Receipt deployed = ok(xmart.deploy("put", args("k0", "v0")).res());
            String address = text(deployed.returnValue());
            assertEquals(40, address.length());
            // call, transact and getMetadata need this address; without it they fail with the
            // address-not-set message.
            xmart.setContractAddress(address);

            assertEquals("v1", text(ok(xmart.transact("put", args("k1", "v1")).res()).returnValue()));
            assertEquals("v1", text(ok(xmart.call("get", args("k1")).res())));
            assertEquals("v0", text(ok(xmart.call("get", args("k0")).res())));
            assertEquals(40, text(ok(xmart.account().res())).length());
            // A second flow with only an endorser list and an address padded with spaces still
            // reads the metadata back unchanged.
            ContractFlow.XmartFlow reader = flow.user().xmart("demo").setEndorserList(Collections.singletonList("node2"))
                    .setContractAddress(" " + address + " ");
            assertEquals(text(METADATA), text(ok(reader.getMetadata().res())));
            assertEquals(TxStatus.VALID, ok(xmart.upgrade(new byte[] {1, 2}).res()).status());

            // While frozen, call gives a result that is not ok() and transact throws. After
            // unfreeze, get returns the earlier v1.
            ok(xmart.freeze().res());
            assertFalse(xmart.call("get", args("k1")).res().ok());
            assertThrows(FlowException.class, () -> xmart.transact("put", args("k1", "v2")));
            ok(xmart.unfreeze().res());
            assertEquals("v1", text(ok(xmart.call("get", args("k1")).res())));
            // After destroy, call is not ok() and a second destroy throws.
            ok(xmart.destroy().res());
            assertFalse(xmart.call("get", args("k1")).res().ok());
            assertThrows(FlowException.class, xmart::destroy);
        }
    }

    @Test
    void missingSettingsFailWithTheFlowsOwnMessages() throws Exception {
        try (StandIn standIn = new StandIn("node1")) {
            Flow flow = standIn.flow("org1");
            Target target = new Target("demo", new String[] {"node1"}, "node1", "node1");
            // No wasm code is set here either, yet the message is about metadata.
            assertEquals("xmart metadata not set, please set metadata first", assertThrows(FlowException.class,
                    () -> flow.user().xmart("demo").setTarget(target).deploy("put", args("k", "v"))).getMessage());
            assertEquals("wasm code is nil, can not deploy contract", assertThrows(FlowException.class,
                    () -> flow.user().xmart("demo").setTarget(target).setMetadata(METADATA).deploy("put", args("k", "v")))
                    .getMessage());
            assertEquals("xmart address not set, please set address first", assertThrows(FlowException.class,
                    () -> flow.user().xmart("demo").setMetadata(METADATA).call("get", args("k"))).getMessage());
            // With metadata and an address but no target, transact fails with target not found.
            assertEquals("target not found", assertThrows(FlowException.class, () -> flow.user().xmart("demo")
                    .setMetadata(METADATA).setContractAddress("00").transact("put", args("k", "v"))).getMessage());
            // call passes one argument to put, which takes two, so encoding fails even though no
            // target is set.
            assertEquals("encode xmart invoke param error", assertThrows(FlowException.class, () -> flow.user()
                    .xmart("demo").setMetadata(METADATA).setContractAddress("00").call("put", args("k"))).getMessage());
            // getMetadata reports the missing address through its result's err() instead of
            // throwing.
            assertEquals("xmart address not set, please set address first",
                    flow.user().xmart("demo").getMetadata().res().err());
        }
    }

    private static List<String> args(String... values) {
        return Arrays.asList(values);
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
