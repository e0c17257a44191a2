/*
 * Hibernate user type that stores String properties in a VARCHAR column as Base64 text of AES-CBC
 * ciphertext and decrypts them on read. The 16-byte key lives in the system Preferences node; it
 * is created randomly on first use and reused afterwards. Because the same bytes feed both key and
 * IV, equal plaintexts produce equal stored text. encrypt zero-pads to whole blocks and decrypt
 * trims at the first zero byte, so the two must stay paired. Values made only of 'x' characters
 * pass through decrypt unchanged.
 */
package com.soltevo.wfa.common.persistence;

import com.soltevo.wfa.common.WfaException;

import java.io.Serializable;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

public class EncryptedStringType implements UserType {
  /**
   * Removing or changing this entry means earlier stored values no longer decrypt to their
   * original text, since getCipher reads the key on every call.
   */
  public static final Preferences PREFERENCES_NODE = Preferences.systemRoot().node("com/soltevo/wfa");
  public static final String PREFERENCES_ENTRY_NAME = "passkey";
  /**
   * Matches strings made entirely of lower-case x, such as "xxxx"; stored values like that skip
   * decryption.
   */
  private static final Pattern SCRUBBED_SECRET_PATTERN = Pattern.compile("x+");

  public int[] sqlTypes() {
    return new int[]{Types.VARCHAR};
  }

  @SuppressWarnings("rawtypes")
  public boolean equals(Object x, Object y) {
    return (x == y) || (x != null && x.equals(y));
  }

  public int hashCode(Object x) {
    return (x).hashCode();
  }

  /**
   * Reads only the first mapped column. SQL NULL yields null, and any other value goes through
   * decrypt.
   */
  public Object nullSafeGet(ResultSet resultSet, String[] names, SharedSessionContractImplementor session, Object owner) throws HibernateException, SQLException {
    String value = resultSet.getString(names[0]);
    if (resultSet.wasNull()) return null;
    return decrypt(value);
  }

  /**
   * Encrypts before binding, so the column only receives Base64 ciphertext. Null is bound as a
   * VARCHAR NULL.
   */
  public void nullSafeSet(PreparedStatement preparedStatement, Object value, int index, SharedSessionContractImplementor session) throws HibernateException, SQLException {
    if (value != null) {
      preparedStatement.setString(index, encrypt((String)value));
    }
    else {
      preparedStatement.setNull(index, sqlTypes()[0]);
    }
  }

  public Object deepCopy(Object o) {
    if (o == null) return o;
    // Builds a new String from the bytes, so Hibernate snapshots and cache entries get a distinct
    // instance.
    return new String(((String)o).getBytes());
  }

  public boolean isMutable() {
    return true;
  }

  public Serializable disassemble(Object value) {
    return (Serializable)deepCopy(value);
  }

  public Object assemble(Serializable cached, Object owner) {
    return deepCopy(cached);
  }

  public Object replace(Object original, Object target, Object owner) {
    return deepCopy(original);
  }

  public Class returnedClass() {
    return String.class;
  }

  public String encrypt(String message) {
    if (message == null) return null;

    try {
      // Uses the platform default charset, which decrypt also uses when it rebuilds the String.
      byte[] messageBytes = message.getBytes();

      Cipher cipher = getCipher(Cipher.ENCRYPT_MODE);
      int blockSize = cipher.getBlockSize();

      // Add align bytes at the end
      int paddedMessageLength = messageBytes.length;
      // The cipher runs without padding, so the message is zero-padded up to a multiple of the
      // block size. For example, 5 bytes with a 16-byte block become 16, while exactly 32 bytes
      // stay 32.
      if ((paddedMessageLength % blockSize) != 0) {
        paddedMessageLength += blockSize - (paddedMessageLength % blockSize);
      }

      byte[] paddedMessageBytes = new byte[paddedMessageLength];
      System.arraycopy(messageBytes, 0, paddedMessageBytes, 0, messageBytes.length);

      byte[] result = cipher.doFinal(paddedMessageBytes);

      return new String(Base64.encodeBase64(result));
    } catch (Exception e) {
      throw new WfaException("Encryption failed", e);
    }
  }

  /**
   * Reverses encrypt: Base64-decode, AES-decrypt, then cut the result at the first zero byte.
   */
  public String decrypt(String base64Cipher) {
    if (base64Cipher == null) return null;
    if (SCRUBBED_SECRET_PATTERN.matcher(base64Cipher).matches()) return base64Cipher;
    try {
      byte[] cipherBytes = Base64.decodeBase64(base64Cipher);

      Cipher cipher = getCipher(Cipher.DECRYPT_MODE);
      byte[] result = cipher.doFinal(cipherBytes);
      int length;
      // For example, "abcde" decrypts to 16 bytes whose sixth byte is zero, so length stops at 5.
      // A plaintext that fills whole blocks has no zero byte, so the loop runs to the end.
      for (length = 0; length<result.length; length++) {
        if (result[length] == (byte) 0)
          break;
      }

      return new String(result, 0, length);
    } catch (Exception e) {
      throw new WfaException("Decryption failed", e);
    }
  }

  /**
   * Builds a fresh cipher on each call, from the stored key and for the requested mode.
   */
  private Cipher getCipher(int encryptMode) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
    byte[] iv = getKeyFromRegistryOrGenerateNew();

    byte[] keyBytes = iv.clone();
    SecretKey aesKey = new SecretKeySpec(keyBytes, "AES");

    // The key bytes also serve as the initialization vector
    Cipher cipher = Cipher.getInstance("AES/CBC/NOPADDING"); // Messages are zero-padded to full blocks by encrypt()
    cipher.init(encryptMode, aesKey, new IvParameterSpec(iv));

    return cipher;
  }

  /**
   * Returns the stored key, first generating and persisting 16 random bytes (an AES-128 key) if
   * none exists. Later calls and later runs read the same entry.
   */
  private byte[] getKeyFromRegistryOrGenerateNew() {
    String keyString = PREFERENCES_NODE.get(PREFERENCES_ENTRY_NAME, null);
    if (keyString == null) {
      byte[] keyBytes = new byte[16];
      SecureRandom secureRandom = new SecureRandom();
      secureRandom.nextBytes(keyBytes);
      keyString = new String(Base64.encodeBase64(keyBytes));
      PREFERENCES_NODE.put(PREFERENCES_ENTRY_NAME, keyString);
    }
    return Base64.decodeBase64(keyString);
  }
}
