/*
 * Supplies TrustStore details for one host and port: a fixed, non-PEM truststore file under the
 * JBoss home directory, a fixed alias prefix and an optional proxy.
 */
package com.soltevo.wfa.common.ssl;

import com.soltevo.wfa.common.io.ExecutionUtils;

public class AsupTrustStore implements TrustStore {

    private String host;
    private int port;
    /**
     * Computed once when the class loads, so a later change to the JBoss home is not picked up.
     */
    private static String trustStoreFilePath =  ExecutionUtils.getJBossHome() + "/standalone/configuration/keystore/asup.truststore";
    private static String trustStoreAlias = "client_asup_";
    private String proxyHost;
    private String proxyPort;

    public AsupTrustStore(String host, int port) {
        this.host = host;
        this.port = port;
        // Without a proxy, both proxy getters return null.
        this.proxyHost = null;
        this.proxyPort = null;
    }

    public AsupTrustStore(String host, int port, String proxyHost, String proxyPort) {
        this.host = host;
        this.port = port;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getAiasPrefix() {
        return trustStoreAlias;
    }

    @Override
    public String getTrustStoreFilePath() {
        return trustStoreFilePath;
    }

    @Override
    public boolean isPEMFormatFile() {
        return false;
    }

    @Override
    public String getProxyHost() {
        return proxyHost;
    }

    @Override
    public String getProxyPort() {
        return proxyPort;
    }
}
