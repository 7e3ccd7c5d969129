package com.huawei.huaweichain.operator;

/**
 * The kind of a contract package: the sandbox it runs in and the language it is written in, as the
 * import request names them.
 */
public enum ContractType {
    DOCKER_GO("docker", "go"),
    FABRIC("docker", "fabric-go");

    private final String sandbox;
    private final String language;

    ContractType(String sandbox, String language) {
        this.sandbox = sandbox;
        this.language = language;
    }

    public String sandbox() {
        return sandbox;
    }

    public String language() {
        return language;
    }
}
