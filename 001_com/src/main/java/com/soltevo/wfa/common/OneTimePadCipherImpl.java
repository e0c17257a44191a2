/*
 * Hands out per-session one-time pads and uses each pad for one encryption and then one
 * decryption. createSession adds random pads to a static map that all instances share, keyed by
 * the last path component of the session id. encrypt moves the oldest unused pad to a decryption
 * queue, and decrypt consumes the oldest pad in that queue. Every map access happens under one
 * static lock. The first pad created into an absent map starts a background thread that drops
 * expired sessions and exits once the map is empty.
 */
package com.soltevo.wfa.common;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.codec.binary.Base64;

public class OneTimePadCipherImpl implements CipherService {
	
	/**
	 * Caps how many pads a session may hold that are not yet used to encrypt; one more than this
	 * makes createOneTimePad throw.
	 */
	private static final int MAX_ALLOWED_KEY_PADS_PER_SESSION = 8;
	/**
	 * 3 * 60 * 60 * 1000 = 10,800,000 ms, which fits in an int.
	 */
	private static final int SESSION_TIMEOUT_MILLIS = (3 * 60 * 60 * 1000); // 3
																			// hours
	private static final int CLEANUP_INTERVAL_MILLIS = (5 * 1000); // 5 seconds
	
	/**
	 * Slots in each session's two-element list array: index 0 holds pads not yet used to encrypt,
	 * index 1 holds pads used to encrypt and awaiting their single decryption.
	 */
	private static final int ENCRYPTION_INDEX = 0;
	private static final int DECRYPTION_INDEX = 1;

	/**
	 * These settings belong to each instance, but the map they govern is static; cleanup reads the
	 * values of the instance whose thread runs it.
	 */
	private int sessionTimeoutMillis = SESSION_TIMEOUT_MILLIS;
	private int cleanupIntervalMillis = CLEANUP_INTERVAL_MILLIS;
	private int maxAllowedKeyPadsPerSession = MAX_ALLOWED_KEY_PADS_PER_SESSION;                 
	/**
	 * Static like the cipher map, so all instances serialise on one lock; it is reentrant, which
	 * lets encrypt and decrypt call getPad while already holding it. The map itself is null
	 * whenever no session exists.
	 */
	private static final Lock mapLock = new ReentrantLock();

	// Captures all the current sessions eligible to create keys for client
	// define as static since
	// to share the creations across instances
	private static Map<String, List<OneTimePadCipherEntry>[]> cipherMap = null;
	
	public OneTimePadCipherImpl() 
	{
		sessionTimeoutMillis = SESSION_TIMEOUT_MILLIS;
		cleanupIntervalMillis = CLEANUP_INTERVAL_MILLIS;		
		maxAllowedKeyPadsPerSession = MAX_ALLOWED_KEY_PADS_PER_SESSION;		
	}
	
	/**
	 * Both arguments are in milliseconds; the pad limit stays at eight.
	 */
	public OneTimePadCipherImpl(int sessionTimeout, int cleanupInterval)
	{
		sessionTimeoutMillis = sessionTimeout;
		cleanupIntervalMillis = cleanupInterval;
		maxAllowedKeyPadsPerSession = MAX_ALLOWED_KEY_PADS_PER_SESSION;
	}

	/**
	 * Creates numIterations pads and returns their keys joined by commas, e.g. two iterations give
	 * "k1,k2" with each key a 36-character UUID string; zero or fewer iterations create nothing
	 * and return an empty string. If the pad limit is hit midway, pads added earlier in the same
	 * call stay in the map although the method throws.
	 */
	@Override
	public String createSession(String sessionId, int numIterations) 
	{
		// sessionId could be the complete path (eg. /proj-abc1/a7167f95-f2f7-4444-af4b-14f8b3d88ce3
		// contains multiples /, use the last index which is the session guid
		String[] components = sessionId.split("/");
		// split drops trailing empty strings, so "a/b/" also yields "b"; an id without any slash
		// is kept whole.
		sessionId = components[components.length-1];
		StringBuilder keyBuilder = new StringBuilder();
		for (int i = 0; i < numIterations ; ++i) 
		{
			keyBuilder.append(createOneTimePad(sessionId).getOneTimeKeyPad());
			if(i != (numIterations-1))
			{
				keyBuilder.append(",");
			}
		}
		return keyBuilder.toString();
	}

	/**
	 * Drops all pads of the session, used or not; an unknown id, or no map at all, is ignored.
	 */
	@Override
	public void removeSession(String sessionId) 
	{
		// sessionId could be the complete path (eg. /proj-abc1/a7167f95-f2f7-4444-af4b-14f8b3d88ce3
		// contains multiples /, use the last index which is the session guid
		String[] components = sessionId.split("/");
		sessionId = components[components.length-1];
		removeFromCipherMap(sessionId);
	}
	
	/**
	 * Looks the session up by sessionId exactly as passed, without the path stripping
	 * createSession does. Pads are used oldest first, so the n-th encryption of a session pairs
	 * with its n-th decryption.
	 */
	@Override
	public String encrypt(String sessionId, String plainText) 
	{
		OneTimePadCipherEntry entry;
		try
		{
			mapLock.lock();
			List<OneTimePadCipherEntry>[] entryList = getPad(sessionId);
			// Reached once every pad made for the session has already encrypted something.
			if(entryList[ENCRYPTION_INDEX].isEmpty())
			{
				throw new InvalidInputException("Session limit for max encryption has reached");
			}
			entry = entryList[ENCRYPTION_INDEX].remove(0);
			// a used pad moves over so it can decrypt exactly once
			entryList[DECRYPTION_INDEX].add(entry);
		}
		finally
		{	mapLock.unlock();	}
		// The XOR work runs after unlocking, since the entry is already out of the shared lists.
		return entry.encrypt(plainText);
	}

	@Override
	public String decrypt(String sessionId, String encryptedText) 
	{
		OneTimePadCipherEntry entry;
		try
		{
			mapLock.lock();
			List<OneTimePadCipherEntry>[] entryList = getPad(sessionId);
			if(entryList[DECRYPTION_INDEX].isEmpty())	//incase same key is used more than once
			{
				throw new InvalidInputException("Cannot decrypt using same key more than once");
			}
			// Removing the pad means a later decryption cannot find it again, so each pad decrypts
			// at most once.
			entry = entryList[DECRYPTION_INDEX].remove(0);
		}
		finally
		{	mapLock.unlock();	}
		return entry.decrypt(encryptedText);
	}
	
	/**
	 * Run only by the cleanup thread. Walks sessions in insertion order, removing those with no
	 * pads or whose oldest pad is past the timeout, and stops at the first live one. Returns true
	 * when the map ends up empty, which stops the thread.
	 */
	private boolean cleanup()
	{
		try
		{
			mapLock.lock();
			if(cipherMap == null || cipherMap.isEmpty())
			{
				// Nulling instead of keeping an empty map is what makes the next createOneTimePad
				// start a fresh cleanup thread.
				cipherMap = null;
				return true;
			}
			Iterator<List<OneTimePadCipherEntry>[]> iterator = cipherMap.values().iterator();
			boolean done = false;
			long currentTime = System.currentTimeMillis();
			while(iterator.hasNext())
			{
				List<OneTimePadCipherEntry>[] otpLists = iterator.next();
				// Age is judged by the head of the decryption queue when it has one, otherwise by
				// the oldest unused pad.
				List<OneTimePadCipherEntry> otpEntries = otpLists[DECRYPTION_INDEX];
				if(otpEntries.isEmpty())
				{
					otpEntries = otpLists[ENCRYPTION_INDEX];
				}
				// With the default timeout, a pad inserted at time T expires once the clock passes
				// T + 10,800,000 ms.
				if(otpEntries.isEmpty() || ((otpEntries.get(0).insertionTime + sessionTimeoutMillis) < currentTime))
				{
					iterator.remove();
				}
				else
				{
					//assuming map is sorted by time of insertion
					break;
				}				
			}
			if(cipherMap.isEmpty())
			{
				cipherMap = null;
				done = true;
			}
			return done;
		}
		finally
		{	mapLock.unlock();	}
		
	}
	private void removeFromCipherMap(String sessionId)
	{
		try
		{
			mapLock.lock();
			if(cipherMap != null)
			{
				cipherMap.remove(sessionId);
			}
		}
		finally
		{
			mapLock.unlock();
		}
	}

	/**
	 * The pad is built outside the lock, registered under it, and the thread is started after
	 * unlocking; startCleanup is true only for the call that found no map, so one cleanup thread
	 * runs per lifetime of the map.
	 */
	private OneTimePadCipherEntry createOneTimePad(String sessionId) 
	{
		boolean startCleanup = false;
		OneTimePadCipherEntry cipherEntry = new OneTimePadCipherEntry();
		try 
		{
			mapLock.lock();
			if (cipherMap == null) 
			{
				cipherMap = new LinkedHashMap<String, List<OneTimePadCipherEntry>[]>();
				startCleanup = true;
			}
			List<OneTimePadCipherEntry>[] cipherEntries = cipherMap.get(sessionId);
			if (cipherEntries != null) 
			{
				// Only pads not yet used to encrypt count, so each encrypt call frees room for
				// another pad.
				if (cipherEntries[ENCRYPTION_INDEX].size() >= maxAllowedKeyPadsPerSession) 
				{
					throw new WfaException("Internal System Error: Cannot exceed the max allowed pads per session");
				}
				cipherEntries[ENCRYPTION_INDEX].add(cipherEntry);
			} 
			else 
			{
				// EncryptionList is a concrete, non-generic class, so this array needs no generic
				// array creation, and array covariance lets it be stored as
				// List<OneTimePadCipherEntry>[].
				@SuppressWarnings("unchecked")
				EncryptionList[] lists = new EncryptionList[2];
				lists[ENCRYPTION_INDEX] = new EncryptionList();
				lists[DECRYPTION_INDEX] = new EncryptionList();
				lists[ENCRYPTION_INDEX].add(cipherEntry);
				cipherMap.put(sessionId, lists);
			}
		} 
		finally 
		{	mapLock.unlock();	}
		
		if(startCleanup)
		{
			new CleanupThread(this).start();
		}
		
		return cipherEntry;
	}
	
	/**
	 * Returns the session's live lists, which callers then mutate; throws when there is no map or
	 * no entry for the id, such as after removeSession or expiry.
	 */
	private List<OneTimePadCipherEntry>[] getPad(String sessionId) 
	{
		try 
		{
			mapLock.lock();
			if (cipherMap == null) 
			{	throw new NoObjectFoundException("Current Session not eligible to create ciphers");	}
			List<OneTimePadCipherEntry>[] cipherEntries = cipherMap.get(sessionId);
			if (cipherEntries == null) 
			{	throw new NoObjectFoundException("Current Session not eligible to create ciphers"); }
			return cipherEntries;
		}
		finally 
		{	mapLock.unlock();	}
	}
	
	

	/**
	 * Sleeps, then cleans, repeatedly until cleanup reports an empty map; an interrupt during the
	 * sleep ends the thread without a final clean.
	 */
	private static class CleanupThread extends Thread
	{
		private OneTimePadCipherImpl oneTimePadCipher;
		private CleanupThread(OneTimePadCipherImpl otpCipher)
		{
			oneTimePadCipher = otpCipher;
		}
		
		@Override
		public void run()
		{
			boolean done = false;
			while(!done)
			{
				try
				{	Thread.sleep(oneTimePadCipher.cleanupIntervalMillis);}
				catch(InterruptedException ie){ return; }
				done = oneTimePadCipher.cleanup();
			}
		}
	}
	private static class EncryptionList extends LinkedList<OneTimePadCipherEntry>
	{}
	
	/**
	 * One pad: a random UUID string used as the key, plus its creation time, which cleanup uses
	 * for expiry.
	 */
	private static class OneTimePadCipherEntry 
	{
		private long insertionTime;
		/**
		 * A UUID string is 36 ASCII characters, so the key and every cipher text are 36 bytes
		 * before Base64.
		 */
		private String oneTimeKeyPad = UUID.randomUUID().toString();

		private OneTimePadCipherEntry() 
		{	insertionTime = System.currentTimeMillis();	}

		protected String getOneTimeKeyPad() 
		{	return oneTimeKeyPad;	}

		/**
		 * Pads the text with blanks to the key's byte length, XORs byte by byte, then
		 * Base64-encodes. Example: "abc" gives 3 text bytes plus 33 blanks, the XOR gives 36
		 * bytes, and Base64 of 36 bytes is 48 characters.
		 */
		protected String encrypt(String plaintext)
		{
			// This compares characters; multi-byte UTF-8 text that passes here can still exceed
			// the key in bytes, which padWithBlanks rejects.
			if (plaintext.length() > oneTimeKeyPad.length()) 
			{
				throw new InvalidInputException("Size of plain text '" + plaintext.length()
						+ "' exceeds max allowed size '" + oneTimeKeyPad.length() + "' for encryption");
			}

			byte[] keyBytes; 
			try
			{	keyBytes = oneTimeKeyPad.getBytes("UTF8");}
			catch(UnsupportedEncodingException ex)
			{	throw new WfaException("Invalid encoding. Cannot encrypt secrets");	}
			
			byte[] plainBytes = padWithBlanks(plaintext, keyBytes.length);
			byte[] encryptedBytes = new byte[keyBytes.length];
			
			for (int i = 0; i < keyBytes.length; i++) 
			{	encryptedBytes[i] = (byte)(plainBytes[i] ^ keyBytes[i]);	}
			Base64 base64Encoder = new Base64();
			return base64Encoder.encodeToString(encryptedBytes);
		}

		/**
		 * Reverses encrypt: the decoded bytes must match the key length exactly, and XOR with the
		 * same key restores the padded text.
		 */
		protected String decrypt(String encryptedValue) 
		{
			Base64 base64Decoder = new Base64();
			try
			{
				byte[] encryptedBytes = base64Decoder.decode(encryptedValue);
				byte[] keyBytes = oneTimeKeyPad.getBytes("UTF8");
				if (encryptedBytes.length != keyBytes.length) 
				{
					throw new InvalidInputException("Size of cipher text '" + encryptedBytes.length
							+ "' is not equal to key size '" + keyBytes.length + "' used for encryption");
				}

				byte[] decipheredBytes = new byte[keyBytes.length];

				for (int i = 0; i < keyBytes.length; i++) 
				{	decipheredBytes[i] = (byte) (encryptedBytes[i] ^ keyBytes[i]);	}

				// trim strips the blank padding, and with it any leading or trailing whitespace
				// the plain text had.
				return new String(decipheredBytes, "UTF8").trim();
			}
			catch(IOException ex)
			{	throw new InvalidInputException("Bad cipher text");	}
			
		}
		
		
		/**
		 * Copies the UTF-8 bytes into a key-sized array and fills the rest with space bytes; text
		 * of exactly the key length gets no padding.
		 */
		private byte[] padWithBlanks(String plaintext, int size)
		{
			byte[] paddedBytes = new byte[size];
			int i = 0;
			byte[] plainBytes = plaintext.getBytes(StandardCharsets.UTF_8);
			if (plainBytes.length > size)
			{
				throw new InvalidInputException("Size of plain text '" + plainBytes.length
						+ "' exceeds max allowed size '" + size + "' for encryption");
			}
			for(byte b: plainBytes)
			{	paddedBytes[i++] = b;}
			while(i < size)
			{
				paddedBytes[i++] = ' ';
			}
			return paddedBytes;
		}
	}
}
