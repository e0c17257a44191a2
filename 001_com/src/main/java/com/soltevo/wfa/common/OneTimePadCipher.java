package com.soltevo.wfa.common;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import java.util.Base64;

/**
 * This class keeps one-time key pads per session and uses them to encrypt and decrypt secrets.
 */
 
public class OneTimePadCipher {
  
  private static final int MAX_ALLOWED_KEY_PADS_PER_SESSION = 8;
  private static final int SESSION_TIMEOUT_MILLIS = 3 * 60 * 60 * 1000;
  private static final int CLEANUP_INTERVAL_MILLIS = 5000;
  private static Map<String, List<OneTimePadCipherEntry>> cipherMap = null;
  private static final Lock mapLock = new ReentrantLock();
  
  /* Non-final copies of the limits above */
  protected static int sessionTimeoutMillis = SESSION_TIMEOUT_MILLIS;
  protected static int cleanupIntervalMillis = CLEANUP_INTERVAL_MILLIS;
  protected static int maxAllowedKeyPadsPerSession = MAX_ALLOWED_KEY_PADS_PER_SESSION;
  
  /**
   * This method parses the uri and invokes the next method by retrieved session id from the uri
   * @param uri Uri containing the session id
   * @param numIterations number of key pads to be created for the session id.
   * @return String concatenated key pads separated by comma.
   */
   public String createOneTimePadFromUri(String uri, int numIterations) {
       String [] uriTokens = uri.split("/");
       String sessionId = uriTokens[uriTokens.length-1];
       StringBuilder strBuilderId = new StringBuilder();
       for(int i=0;i < numIterations;i++) {
           strBuilderId.append(createOneTimePad(sessionId).getOneTimeKeyPad());
           if(i != numIterations-1) {
               strBuilderId.append(",");
           }
       }
       return strBuilderId.toString();
   }
   
   /**
    * This method removes the session id taken from the last segment of the uri, along with all its key pads, from the
    * map.
    * @param uri uri to be parsed now for session ID.
    */
    public void removeOneTimePadForUri(String uri) {
        String [] uriTokens = uri.split("/");
        String sessionId = uriTokens[uriTokens.length-1];
        removeFromCipherMap(sessionId);
    }
    
    /**
     * This method removes all the key pads for the session id mentioned.
     * @param sessionId session id used as an identifier to store one time key pads for the session.
     */
    public void removeFromCipherMap(String sessionId) {
        try {
            mapLock.lock();
            if(cipherMap != null) {
                cipherMap.remove(sessionId);
            }
        } finally {
            mapLock.unlock();
        }
    }
    
    /**
     * This method is called whenever a key pad is to be created for the mentioned session ID.
     * @param sessionId Session ID used as an identifier to store one time key pads for the session.
     * @return OneTimePadCipherEntry object containing the key pad.
     */
    public OneTimePadCipherEntry createOneTimePad(String sessionId) {
        try {
            boolean needCleanUp = false;
            mapLock.lock();
            if(cipherMap == null) {
                cipherMap = new LinkedHashMap<String, List<OneTimePadCipherEntry>>();
                needCleanUp = true;
            }
            OneTimePadCipherEntry oneTimePadEntry = new OneTimePadCipherEntry();
            List<OneTimePadCipherEntry> oneTimePads = cipherMap.get(sessionId);
            if(oneTimePads != null) {
                if(oneTimePads.size() >= maxAllowedKeyPadsPerSession) {
                    throw new WfaException("Internal System Error: Cannot exceed the max allowed pads per session");
                } else {
                    oneTimePads.add(oneTimePadEntry);
                }
            } else {
                oneTimePads = new LinkedList<OneTimePadCipherEntry>();
                oneTimePads.add(oneTimePadEntry);
                cipherMap.put(sessionId, oneTimePads);
            }
            if(needCleanUp) {
                new CleanupThread(this).start();
            }
            return oneTimePadEntry;
        } finally {
            mapLock.unlock();
        }
    }
    
    /**
     * This method retrieves key pad for the input session ID.
     * @param sessionId session ID the key pads were created for
     * @return list of OneTimePad Cipher entry for the session id mentioned.
     */
    public List<OneTimePadCipherEntry> getPad(String sessionId) {
        List<OneTimePadCipherEntry>oneTimePadEntries;
        try {
           mapLock.lock();
            if(cipherMap == null) {
                throw new NoObjectFoundException("Current Session not eligible to create ciphers");
            }
            oneTimePadEntries = cipherMap.get(sessionId);
            if(oneTimePadEntries == null) {
                throw new NoObjectFoundException("Current Session not eligible to create ciphers");
            }
            return oneTimePadEntries;
        } finally {
            mapLock.unlock();
        }
    }
    
    
    /**
     * This cleanup method is called every cleanupIntervalMillis time by the cleanup thread.
     * This basically removes the candidate session ids from the map which no longer match the policy.
     * Simply put, any session whose first key pad is older than sessionTimeoutMillis is stale.
     * @return true once the map is empty and the cleanup thread can stop.
     */
    private boolean cleanup() {
        try {
            mapLock.lock();
            if(cipherMap == null || cipherMap.isEmpty()) {
                cipherMap = null;
                return true;
            } else {
                boolean moreCleanUp = false;
                Iterator<List<OneTimePadCipherEntry>> cipherMapContents = cipherMap.values().iterator();
                long currentSystemTime = System.currentTimeMillis();
                while(cipherMapContents.hasNext()) {
                    List<OneTimePadCipherEntry> oneTimePadEntries = cipherMapContents.next();
                    if (oneTimePadEntries.get(0).insertionTime + sessionTimeoutMillis < currentSystemTime) {
                        /* Remove from map stale session details */
                        cipherMapContents.remove();
                    } else {
                        break;
                    }
                }
                if(cipherMap.isEmpty()) {
                    cipherMap = null;
                    moreCleanUp = true;
                }
                return moreCleanUp;
            }
        } finally {
            mapLock.unlock();
        }
    }
    
    /**
     * This thread is responsible to remove any stale session details managed by OneTimePadCipher class
     */
    private static class CleanupThread extends Thread {
        private OneTimePadCipher oneTimePadCipher;
        
        private CleanupThread(OneTimePadCipher otpCipher) {
            oneTimePadCipher = otpCipher;
        }
        
        @Override
        public void run() {
            boolean reachedSteadyState = false;
            while(!reachedSteadyState) {
                try {
                    Thread.sleep(cleanupIntervalMillis);
                } catch (InterruptedException e) {
                    return;
                }
                reachedSteadyState = oneTimePadCipher.cleanup();
            }
        }
    }
    
    /**
     *Intermediate cipher entries are stored in a structure which is with a timestamp of creation.
     */
    public static class OneTimePadCipherEntry {
        private static final int KEY_PAD_RANDOM_BYTES = 27;
        private static final SecureRandom KEY_PAD_RANDOM = new SecureRandom();
        private long insertionTime;
        private String oneTimeKeyPad = newKeyPad();

        private static String newKeyPad() {
            byte[] randomBytes = new byte[KEY_PAD_RANDOM_BYTES];
            KEY_PAD_RANDOM.nextBytes(randomBytes);
            return Base64.getEncoder().encodeToString(randomBytes);
        }

        private OneTimePadCipherEntry() {
            insertionTime = System.currentTimeMillis();
        }
        
        protected String getOneTimeKeyPad() {
            return oneTimeKeyPad;
        }
      
        /**
         * This method encrypts the input string with the key pad.
         * @param plainText string input which has to be encrypted
         * @return cipher text.
         */
        public String encrypt(String plainText) {
            byte[] plainBytes;
            if (plainText.length() > oneTimeKeyPad.length()) {
               throw new InvalidInputException("Size of plain text '" + plainText.length() + "' exceeds max allowed size '" + oneTimeKeyPad.length() + "' for encryption");
            }
            
            try {
              plainBytes = oneTimeKeyPad.getBytes("UTF8");
            }
            catch (UnsupportedEncodingException badEncoding) {
                  throw new WfaException("Invalid encoding. Cannot encrypt secrets");
            }
            
            byte[] toBePlainText = padWithBlanks(plainText, plainBytes.length);
            byte[] finalBytes = new byte[plainBytes.length];
            for (int i = 0; i < plainBytes.length; i++) {
               finalBytes[i] = (byte) (toBePlainText[i] ^ plainBytes[i]);
            }
            Base64.Encoder encoder = Base64.getEncoder();
            return encoder.encodeToString(finalBytes);
        }
        
        /**
         * This method decrypts the cipher string using key pad and returns the original plain text.
         * @param cipherText cipher string got from client of which plain text has to be derived
         * @return plain text string
         */
        public String decrypt(String cipherText) {
            Base64.Decoder decoder = Base64.getMimeDecoder();
            try {
                byte[] finalBytes = decoder.decode(cipherText);
                byte[] plainBytes = oneTimeKeyPad.getBytes("UTF8");
                if (finalBytes.length != plainBytes.length) {
                   throw new InvalidInputException("Size of cipher text '" + finalBytes.length + "' is not equal to key size '" + plainBytes.length + "' used for encryption");
                }
                byte[] fromTextBytes = new byte[plainBytes.length];
                for (int i = 0; i < plainBytes.length; i++) {
                    fromTextBytes[i] = (byte) (finalBytes[i] ^ plainBytes[i]);
                }
                 return (new String(fromTextBytes, "UTF8")).trim();
            } catch (IOException | IllegalArgumentException corruptCipherText) {
                throw new InvalidInputException("Bad cipher text");
            }
        }
        
        private byte[] padWithBlanks(String inputString, int requiredLength) {
          byte [] toPad = new byte[requiredLength];
          int paddingIndex = 0;
          byte[] inputBytes = inputString.getBytes(StandardCharsets.UTF_8);
          if (inputBytes.length > requiredLength) {
              throw new InvalidInputException("Size of plain text '" + inputBytes.length + "' bytes exceeds max allowed size '" + requiredLength + "' for encryption");
          }
          for(byte inputTextBytes:inputBytes) {
              toPad[paddingIndex++] = inputTextBytes;
          }
          while(paddingIndex < requiredLength) {
              toPad[paddingIndex++] = ' ';
          }
          return toPad;
      }
    }
}
