/*
 * Describes one remote endpoint and the store file, keystore or PEM, that holds its trusted
 * certificate.
 */
package com.soltevo.wfa.common.ssl;

public interface TrustStore {
    public String getHost();
    public int getPort();
    public String getAiasPrefix();
    public String getTrustStoreFilePath();
    public String getProxyHost();
    public String getProxyPort();
    public boolean isPEMFormatFile();
}
