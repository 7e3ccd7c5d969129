/*
 * Checks private data on one chain for three orgs: org1-east with Crypto.ECDSA keys, org2 with
 * Crypto.GM keys, and org3 from StandIn.flow. The system must be set up with node names before any
 * insert. After that the inserting org reads its own values, and another org reads a key only once
 * its certificate is authorised for that key. An authorisation covers just the key it names.
 */
package com.huawei.huaweichain.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.huaweichain.Crypto;
import com.huawei.huaweichain.Flow;
import com.huawei.huaweichain.FlowException;
import com.huawei.huaweichain.StandIn;

import org.junit.jupiter.api.Test;

import standin.Certs;

import java.nio.charset.StandardCharsets;

class OtpContractFlowTest {
    @Test
    void privateDataIsReadByItsOrgAndByOrgsItAuthorizes() throws Exception {
        try (StandIn standIn = new StandIn("node1", "node2")) {
            Certs orgA = Certs.issue("org1-east", false);
            Certs orgB = Certs.issue("org2", true);
            Flow a = standIn.chain(connect(standIn, orgA, Crypto.ECDSA), "demo");
            OtpContractFlow otpA = otp(a);
            OtpContractFlow otpB = otp(connect(standIn, orgB, Crypto.GM));
            OtpContractFlow otpC = otp(standIn.flow("org3"));

            // An insert before setup throws, and so does initSystem with no node names.
            assertThrows(FlowException.class, () -> otpA.insertPrivate("secret", "42"));
            assertThrows(FlowException.class, otpA::initSystem);
            otpA.initSystem("node1", "node2");
            // Setup done by org1-east is visible to org2, whose querySystem output names node2.
            assertTrue(text(otpB.querySystem()).contains("node2"));

            otpA.insertPrivate("secret", "42");
            otpA.insertPrivate("note", "hello", "aux");
            assertEquals("42", text(otpA.queryPrivate("secret")));
            assertEquals("hello", text(otpA.queryPrivate("note")));
            assertThrows(FlowException.class, () -> otpB.queryPrivate("secret"));

            // Authorising org2's certificate for secret lets otpB read 42. note stays closed to
            // org2, and org3 is refused secret.
            otpA.authorize("secret", text(orgB.cert));
            assertEquals("42", text(otpB.queryPrivate("secret")));
            assertThrows(FlowException.class, () -> otpB.queryPrivate("note"));
            assertThrows(FlowException.class, () -> otpC.queryPrivate("secret"));

            // An empty key or an empty value is rejected, and so is authorising a newly issued
            // certificate of org1-east itself.
            assertThrows(FlowException.class, () -> otpA.insertPrivate("", "x"));
            assertThrows(FlowException.class, () -> otpA.insertPrivate("k", ""));
            assertThrows(FlowException.class, () -> otpA.authorize("secret", text(Certs.issue("org1-east", false).cert)));
        }
    }

    /**
     * Builds a Flow from the given key pair and algorithm, routing to both nodes. It is not passed
     * through standIn.chain, yet otpB still works through it.
     */
    private static Flow connect(StandIn standIn, Certs id, Crypto crypto) throws FlowException {
        return Flow.makeFlow().identity().keyPair(crypto, id.key, id.cert).then()
                .router().addNode(standIn.node("node1"), standIn.node("node2")).then();
    }

    private static OtpContractFlow otp(Flow flow) {
        // Every flow endorses on node2, uses node1 as consenter and listens on node2.
        return flow.user().otp("demo").setEndorser("node2").setConsenter("node1").setListener("node2");
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
