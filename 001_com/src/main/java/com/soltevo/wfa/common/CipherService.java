/*
 * Declares a cipher keyed by sessions: create a session from a key and timeout, then encrypt,
 * decrypt and remove it.
 */
package com.soltevo.wfa.common;

public interface CipherService {
    public String createSession(String textEncryptionKey, int timeoutSeconds);
    
    public void removeSession(String sessionId);
    
    public String encrypt(String sessionId, String password);
    
    public String decrypt(String sessionId, String plain);
}
