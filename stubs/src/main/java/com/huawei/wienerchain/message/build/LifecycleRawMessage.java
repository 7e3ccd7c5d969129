package com.huawei.wienerchain.message.build;

import com.google.protobuf.ByteString;
import com.huawei.wienerchain.crypto.Identity;
import com.huawei.wienerchain.exception.CryptoException;
import com.huawei.wienerchain.message.Builder;
import com.huawei.wienerchain.proto.common.Message;
import com.huawei.wienerchain.proto.common.TransactionOuterClass;
import com.huawei.wienerchain.proto.nodeservice.VoteOuterClass;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

/**
 * Stand-in SDK (stubs/): builds contract imports, lifecycle transactions and state queries.
 */
public class LifecycleRawMessage extends Builder {
    public LifecycleRawMessage(Identity identity) {
        super(identity);
    }

    public static VoteOuterClass.ContractId getContract(String chain, String name, String version) {
        return VoteOuterClass.ContractId.newBuilder().setChainId(chain).setName(name).setVersion(version).build();
    }

    /**
     * Reads the package file and asks a node to keep it for the contract.
     */
    public Message.RawMessage buildImportRawMessage(VoteOuterClass.ContractId contract, String packagePath,
            String sandbox, String language) throws IOException, CryptoException {
        VoteOuterClass.ImportRequest request = VoteOuterClass.ImportRequest.newBuilder()
                .setContract(contract)
                .setPackage(ByteString.copyFrom(Files.readAllBytes(Paths.get(packagePath))))
                .setSandbox(sandbox)
                .setLanguage(language)
                .build();
        return getRawMessage(request.toByteString());
    }

    /**
     * The same request: the contract type's language tells the node the package's kind.
     */
    public Message.RawMessage buildImportFabricRawMessage(VoteOuterClass.ContractId contract, String packagePath,
            String sandbox, String language) throws IOException, CryptoException {
        return buildImportRawMessage(contract, packagePath, sandbox, language);
    }

    public Message.RawMessage buildUnImportRawMessage(VoteOuterClass.ContractId contract) throws CryptoException {
        return getRawMessage(VoteOuterClass.ImportRequest.newBuilder().setContract(contract).build().toByteString());
    }

    public TxRawMsg buildVoteRawMessage(VoteOuterClass.ContractId contract, String description, String policy,
            boolean history, boolean init) throws CryptoException {
        return lifecycle(contract.getChainId(), VoteOuterClass.Vote.newBuilder()
                .setContract(contract)
                .setSubject("start")
                .setDescription(description)
                .setPolicy(policy)
                .setHistory(history)
                .setInit(init)
                .build());
    }

    public TxRawMsg buildManageRawMessage(String chain, String name, String option) throws CryptoException {
        return lifecycle(chain, VoteOuterClass.Vote.newBuilder()
                .setContract(getContract(chain, name, ""))
                .setSubject(option)
                .build());
    }

    public Message.RawMessage buildQueryStateRawMessage(String chain, String name) throws CryptoException {
        return getRawMessage(getContract(chain, name, "").toByteString());
    }

    private TxRawMsg lifecycle(String chain, VoteOuterClass.Vote vote) throws CryptoException {
        return transaction(header(TransactionOuterClass.TxType.LIFECYCLE_TRANSACTION, chain, 0L,
                Collections.emptyList()), vote.toByteString());
    }
}
