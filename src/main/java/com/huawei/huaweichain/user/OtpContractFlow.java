/*
 * Wraps calls to one native contract that stores values under keys in per-organization circles. A
 * full circle belongs to the caller's organization, and a sync circle is shared by two
 * organizations. Each public method chains contract queries and invokes, waits up to timeout for
 * each, and checks every result before the next step. insertPrivate passes the value through
 * preInsert and stores what comes back in the full circle. authorize passes a stored value through
 * preAuth for a requester's certificate and copies it into the sync circle, with retries;
 * queryPrivate picks the circle from the producer's organization and passes the stored value to
 * decryptData.
 */
package com.huawei.huaweichain.user;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.huawei.huaweichain.FlowException;
import com.huawei.huaweichain.Result;
import com.huawei.huaweichain.Stub;
import com.huawei.wienerchain.exception.ConfigException;
import com.huawei.wienerchain.exception.CryptoException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is used for system contract "NATIVE_CUSTOM_OTP"
 */
public class OtpContractFlow extends ContractFlow {

    private static final String OtpContract = "NATIVE_CUSTOM_OTP";
    private static final String InitSystem = "initSystem";
    private static final String QuerySystem = "getSystemConf";
    private static final String PreInsert = "preInsert";
    private static final String InsertPrivate = "insertPrivate";
    private static final String PreAuth = "preAuth";
    private static final String QueryPrivate = "queryPrivate";
    private static final String DecryptData = "decryptData";
    private static final String QueryDataProductor = "queryDataProductor";
    private static final String InsertSyncCirclesInfo = "insertSyncCirclesInfo";
    private static final String ToFullCircle = "fullCircle";
    private static final String ToSyncCircle = "syncCircle";
    private static final String FullCirclePrefix = "otp";
    /**
     * Controls the sync-circle write in authorize; the loop runs reTryCnt + 1 times, so the
     * default of 6 allows up to 7 attempts.
     */
    private int reTryCnt = 6;

    OtpContractFlow(Stub stub, String chain) {
        super(stub, chain, OtpContract);
    }

    @Override
    public OtpContractFlow setConsenter(String... node) {
        super.setConsenter(node);
        return this;
    }

    @Override
    public OtpContractFlow setEndorser(String... node) {
        // Only the first given node is forwarded as endorser.
        super.setEndorser(node[0]);
        return this;
    }

    @Override
    public OtpContractFlow setListener(String node) {
        super.setListener(node);
        return this;
    }

    public OtpContractFlow setReTryCnt(int reTryCnt) {
        this.reTryCnt = reTryCnt;
        return this;
    }

    /**
     * initSystem
     * @param backupNodes backup nodes, must not be empty
     * @throws FlowException
     */
    public void initSystem(String... backupNodes) throws FlowException {
        // A call with no arguments gives a zero-length array, which is rejected here before any
        // contract call.
        int num = Arrays.asList(backupNodes).size();
        if (num == 0) {
            throw new FlowException("backupNodes is empty");
        }
        try {
            // Any failure, including the check below, is wrapped again as "initSystem failed" with
            // the cause kept.
            Result<Receipt> receiptRes = invoke(InitSystem, backupNodes).get(this.timeout, this.unit);
            checkReceiptResult(receiptRes, InitSystem);
        }catch (Exception e){
            throw new FlowException("initSystem failed", e);
        }
    }

    /**
     * querySystem
     * @return system configuration
     * @throws FlowException
     */
    public byte[] querySystem() throws FlowException {
        try {
            Result<byte[]> byteRes =
                query(QuerySystem).get(this.timeout, this.unit);
            // Rejects both a failed query and an empty configuration payload.
            checkByteResult(byteRes,QuerySystem);
            return byteRes.value();
        }catch (Exception e){
            throw new FlowException("querySystem failed", e);
        }
    }


    /**
     * insertPrivate
     * @throws FlowException
     */
    public void insertPrivate(String key, String value) throws FlowException {
        // Passing null info makes preInsert run with the value alone.
        insertPrivate(key, value, null);
    }
    /**
     * insertPrivate
     * @param info aux data passed to preInsert, may be empty
     * @throws FlowException
     */
    public void insertPrivate(String key, String value, String info) throws FlowException {
        if (Strings.isNullOrEmpty(key)) {
            throw new FlowException("key is null or empty");
        }
        if (Strings.isNullOrEmpty(value)) {
            throw new FlowException("value is null or empty");
        }
        try {
            // Only a non-empty info is sent as a third argument; null and "" both fall back to the
            // two-argument form.
            Result<byte[]> byteRes =
                (StringUtils.isEmpty(info)
                                    ? query(PreInsert, value)
                                    : query(PreInsert, value, info)
                                ).get(this.timeout, this.unit);
            checkByteResult(byteRes, PreInsert);
            // The preInsert output is read as UTF-8 text, and that text, not the original value,
            // is stored under the key.
            String cipher = new String(byteRes.value(), StandardCharsets.UTF_8);

            String circleName = getFullCircleName();
            // The last argument is the fullCircle marker, paired with the circle name from
            // getFullCircleName.
            Result<Receipt> receiptRes =
                invoke(InsertPrivate, circleName, key, cipher, ToFullCircle)
                    .get(this.timeout, this.unit);
            checkReceiptResult(receiptRes, InsertPrivate);
        }catch (Exception e){
            throw new FlowException("insertPrivate failed", e);
        }
    }

    /**
     * authorize the key to the requester
     * @throws FlowException
     */
    public void authorize(String key, String requesterCert) throws FlowException {
        try {
            String circleName = getFullCircleName();
            // Reads the caller's own stored value from its full circle.
            Result<byte[]> byteRes = query(QueryPrivate, circleName, key)
                        .get(this.timeout, this.unit);
            checkByteResult(byteRes, QueryPrivate);
            String cipher = new String(byteRes.value(), StandardCharsets.UTF_8);

            // The caller's private key PEM is sent as a query argument to preAuth, along with the
            // requester's certificate and the stored value.
            String keyPem = this.stub.getPriKeyPem();
            Result<byte[]> authRes =
                query(PreAuth, keyPem, requesterCert, cipher)
                        .get(this.timeout, this.unit);
            checkByteResult(authRes, PreAuth);
            String newCipher = new String(authRes.value(), StandardCharsets.UTF_8);

            // Throws if the requester is in the caller's organization; the name is the same
            // whichever side computes it, see getSyncCircleName.
            String syncCircleName = getSyncCircleName(requesterCert);
            Result<Receipt> syncCircleRes =
                invoke(InsertSyncCirclesInfo, syncCircleName)
                .get(this.timeout, this.unit);
            checkReceiptResult(syncCircleRes, InsertSyncCirclesInfo);

            // A failed receipt sleeps one full timeout (10 s if timeout is 10 seconds) before the
            // next try, and the last failed try throws. That FlowException is caught below and
            // wrapped again as "authorize failed".
            for (int i = 0; i <= this.reTryCnt; i++) {
                Result<Receipt> receiptRes =
                    invoke(InsertPrivate, syncCircleName, key, newCipher, ToSyncCircle)
                    .get(this.timeout, this.unit);
                if (receiptRes.ok()) {
                    return;
                } else {
                    if (i == this.reTryCnt) {
                        throw new FlowException("authorize failed time out");
                    }
                }
                Thread.sleep(this.unit.toMillis(this.timeout));
            }
        }catch (Exception e){
            throw new FlowException("authorize failed", e);
        }
    }

    /**
     * queryPrivate
     * @return decrypted value
     * @throws FlowException
     */
    public byte[] queryPrivate(String key) throws FlowException {
        try {
            Result<byte[]> res =
                query(QueryDataProductor, key).get(this.timeout, this.unit);
            checkByteResult(res, QueryDataProductor);

            // The producer record maps the JSON fields org_id and address onto ProductorInfo; only
            // orgId is used here.
            Gson gson = new Gson();
            String jsonStr = new String(res.value(), StandardCharsets.UTF_8);
            ProductorInfo productor = gson.fromJson(jsonStr, ProductorInfo.class);

            String circleName = "";
            String myOrgId = this.stub.getOrg();
            // The same organization reads its full circle; otherwise the pair-named sync circle
            // that authorize writes.
            if (myOrgId.equals(productor.orgId)) {
                circleName = getFullCircleName(myOrgId);
            }else {
                circleName = getSyncCircleName(myOrgId, productor.orgId);
            }
            Result<byte[]> byteRes  =
                query(QueryPrivate, circleName, key).get(this.timeout, this.unit);
            checkByteResult(byteRes, QueryPrivate);
            String cipher = new String(byteRes.value(), StandardCharsets.UTF_8);
            String keyPem = this.stub.getPriKeyPem();
            // The result variable is reused for the final decrypted bytes, which are returned
            // unchanged.
            res = query(DecryptData, keyPem, cipher).get(this.timeout, this.unit);
            checkByteResult(res,DecryptData);
            return res.value();
        } catch (Exception e) {
            throw new FlowException("queryPrivate failed", e);
        }
    }

    private static void checkByteResult(Result<byte[]> res, String method) throws FlowException {
        if (!res.ok()) {
            throw new FlowException(String.format("%s error: %s", method, res.err()));
        }
        // A successful result with a null or zero-length value is also an error, so callers can
        // rely on non-empty bytes.
        if (res.value() == null || res.value().length == 0) {
            throw new FlowException(String.format("%s error: value is empty", method));
        }
    }
    private static void checkReceiptResult(Result<Receipt> res, String method) throws FlowException {
        if (!res.ok()) {
            throw new FlowException(String.format("%s error: %s", method, res.err()));
        }
    }
    private String getFullCircleName() throws FlowException {
        try {
            String org = this.stub.getOrg();
            // Only the part of the organization name before the first '-' is used: "orgA-1" gives
            // "otporgA", and a name without '-' is used whole.
            String orgName = org.split("-")[0];
            return FullCirclePrefix + orgName;
        }catch (CryptoException e){
            throw new FlowException(e.getMessage());
        }
    }
    /**
     * Same rule as above for an organization name the caller already has.
     */
    private String getFullCircleName(String myOrg) {
        String orgName = myOrg.split("-")[0];
        return FullCirclePrefix + orgName;
    }
    private String getSyncCircleName(String otherCert) throws FlowException {
        try {
            String org = this.stub.getOrg();
            String othOrg = this.stub.getOrgFromCert(otherCert);
            // Organization names are compared whole here, unlike in the full-circle name, which
            // drops the text after '-'.
            if (org.equals(othOrg)) {
                throw new FlowException(String.format("You cannot grant authorization to yourself"));
            }
            String[] orgNames = {org, othOrg};
            // Sorting makes the name independent of argument order: orgB with orgA and orgA with
            // orgB both give "orgA_orgB".
            Arrays.sort(orgNames, Comparator.naturalOrder());
            return orgNames[0] + "_" + orgNames[1];
        }catch (ConfigException | CryptoException e){
            throw new FlowException(e.getMessage());
        }
    }
    /**
     * Takes both organization names directly and skips the self check of the certificate variant.
     */
    private static String getSyncCircleName(String myOrg, String otherOrg) {
        String[] orgNames = {myOrg, otherOrg};
        Arrays.sort(orgNames, Comparator.naturalOrder());
        return orgNames[0] + "_" + orgNames[1];
    }
    private static class ProductorInfo{
        @SerializedName("org_id")
        private String orgId;
        @SerializedName("address")
        private String pubKeyDer;

        /**
         * Base64-decodes the value read from the JSON address field.
         */
        public byte[] getPubKeyDerBytes() {
            return Base64.getDecoder().decode(this.pubKeyDer);
        }
    }
}
