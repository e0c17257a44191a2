/*
 * Holds the host, port and optional proxy host and port for a cluster connection, plus a fixed
 * alias prefix and the path of an ontap.pem file under the keystore configuration directory.
 * Unlike LdapTrustStore, isPEMFormatFile returns true.
 */
package com.soltevo.wfa.common.ssl;

import com.soltevo.wfa.common.io.ExecutionUtils;

public class ClusterTrustStore implements TrustStore {
  
    private String host;
    private int port;

    private static String trustStoreAlias = "client_ontap_";
    /**
     * A static initializer computes this once at class load from ExecutionUtils.getJBossHome(), so
     * every instance shares the same path.
     */
    private static String trustStoreFilePath = ExecutionUtils.getJBossHome() + "/standalone/configuration/keystore/ontap.pem";    
    
    private String proxyHost;
    private String proxyPort;

    /**
     * Both proxy fields stay null, which SecurityUtils.getSslCertificates treats as a direct
     * connection.
     */
    public ClusterTrustStore(String host,int port) {        
        this.host = host;
        this.port = port;
        this.proxyHost = null;
        this.proxyPort = null;
    }

    public ClusterTrustStore(String host, int port, String proxyHost, String proxyPort) {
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
        return ClusterTrustStore.trustStoreAlias;
    }
    
    @Override
    public String getTrustStoreFilePath() {
        return trustStoreFilePath;
    }    

    @Override
    public String getProxyHost() {
        return proxyHost;
    }

    @Override
    public String getProxyPort() {
        return proxyPort;
    }

    @Override
    public boolean isPEMFormatFile() {
        return true;
    }

}
