/*
 * Checks a login against a salted password hash stored in the wfa.user table, and rewrites that
 * hash when it is stale. validatePassword drives the work. It reads the user's salt and stored
 * hash over connections from the JNDI data source, hashes salt plus typed password with the
 * configured algorithm, and compares the Base64 strings. A match with an empty salt, or a match
 * against an older algorithm detected from the hash length, makes insertUpdatedPassword store a
 * fresh salt and a new hash. initialize must run first, because it sets the algorithm that every
 * hash falls back to.
 */
package com.soltevo.wfa.ldap;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jboss.security.auth.spi.DatabaseServerLoginModule;

public class LocalUserLoginModule extends DatabaseServerLoginModule {

	/**
	 * Digest name read from the hashAlgorithm option in initialize; it is the algorithm for new
	 * hashes and the fallback in createPasswordHash.
	 */
	private String currentHashAlgorithm;

	private final String passwordInsertQuery = "update wfa.user SET password=? where name=?";
	private final String saltInsertQuery = "update wfa.user SET salt=? where name=?";
	private final String saltQuery = "select salt from wfa.user where name=?";
	
	/**
	 * Lengths of padded Base64 text for 20, 32 and 64 byte digests, computed as 4*ceil(n/3); for
	 * example, 32 bytes gives 4*11 = 44.
	 */
	private final int SHA1_BASE64_HASH_STRING_LEN = 28;
	private final int SHA256_BASE64_HASH_STRING_LEN = 44;
	private final int SHA512_BASE64_HASH_STRING_LEN = 88;
	private static final String ALPHA_NUMERIC_STRING = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();
	
	private static final Logger logger = LogManager.getLogger(LocalUserLoginModule.class);

	@Override
	public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState,
			Map<String, ?> options) {
		super.initialize(subject, callbackHandler, sharedState, options);
		this.currentHashAlgorithm = (String) options.get("hashAlgorithm");
	}
	
	/**
	 * Looks up the data source under the inherited JNDI name on every call and turns naming or SQL
	 * failures into LoginException with only the message. The caller must close the connection.
	 */
	private Connection getDatabaseConnection() throws LoginException{
		Connection conn = null;
		try{
			final InitialContext ctx = new InitialContext();
			DataSource ds = (DataSource)ctx.lookup(this.dsJndiName); 
			conn = ds.getConnection();
		}
		catch(NamingException ne){
			throw new LoginException(ne.getMessage());
		}
		catch(SQLException se){
			throw new LoginException(se.getMessage());
		}
		
		return conn;
	}
	
	/**
	 * Stores a new 10-character salt first, then hash(salt + password) with the configured
	 * algorithm, as two separate updates on two connections.
	 */
	private void insertUpdatedPassword(String username, String password) throws LoginException{		
		String salt = randomAlphaNumeric(10);
		String saltedPassword = salt+password;
		insertUpdatedSalt(username, salt);
		password = createPasswordHash(username,saltedPassword, this.currentHashAlgorithm);
		try(Connection conn = this.getDatabaseConnection()){
			try(PreparedStatement ps = conn.prepareStatement(this.passwordInsertQuery)){
				ps.setString(1, password);
				ps.setString(2, username);
				ps.executeUpdate();
			}
		}
		catch(SQLException se){
			throw new LoginException(se.getMessage());
		}
	}
	
	/**
	 * Each of the count characters is drawn by SecureRandom from 62 letters and digits; a count of
	 * 0 gives an empty string.
	 */
	public static String randomAlphaNumeric(int count) {
		StringBuilder builder = new StringBuilder();
		while (count-- != 0) {
			int character = RANDOM.nextInt(ALPHA_NUMERIC_STRING.length());
			builder.append(ALPHA_NUMERIC_STRING.charAt(character));
		}
	    return builder.toString();
	}
	
	private void insertUpdatedSalt(String username, String salt) throws LoginException{
		try(Connection conn = this.getDatabaseConnection()){
			try(PreparedStatement ps = conn.prepareStatement(this.saltInsertQuery)){
				ps.setString(1, salt);
				ps.setString(2, username);
				ps.executeUpdate();
			}
		}catch(SQLException se){
			throw new LoginException(se.getMessage());
		}
	}
	
	/**
	 * Infers the digest from the stored length alone; any other length yields null, which skips
	 * the legacy retry in validatePassword.
	 */
	private String getHashAlgorithm(String existingPassword){
		String existingHashAlgorithm = null;
		if(existingPassword.length() == this.SHA1_BASE64_HASH_STRING_LEN){
			existingHashAlgorithm = "SHA-1";
		}
		else if(existingPassword.length() == this.SHA256_BASE64_HASH_STRING_LEN){
			existingHashAlgorithm = "SHA-256";
		}
		else if(existingPassword.length() == this.SHA512_BASE64_HASH_STRING_LEN){
			existingHashAlgorithm = "SHA-512";
		}
		return existingHashAlgorithm;
	}
	
	/**
	 * Binds the username as the only parameter of the inherited principals query and reads the
	 * password column of the first row, or returns null when no row matches.
	 */
	private String getHashedPasswordFromDatabase(String username) throws LoginException{
		String password = null;
		try(Connection conn = this.getDatabaseConnection()){
			try(PreparedStatement ps = conn.prepareStatement(this.principalsQuery)){
				ps.setString(1, username);
				try(ResultSet rs = ps.executeQuery()){
					if(rs.next()){
						password = rs.getString("password");
					}
				}
			}
		}
		catch(SQLException se){
			throw new LoginException(se.getMessage());
		}
		catch(Exception e){
			throw new LoginException(e.getMessage());
		}
		return password;
	}
	
	/**
	 * Null means either no user row or a null salt; validatePassword treats both as an empty salt.
	 */
	private String getSaltFromDatabase(String username) throws LoginException{
		String salt = null;
		try(Connection conn = this.getDatabaseConnection()){
			try(PreparedStatement ps = conn.prepareStatement(this.saltQuery)){
				ps.setString(1, username);
				try(ResultSet rs = ps.executeQuery()){
					if(rs.next()){
						salt = rs.getString("salt");
					}
				}
			}
		}
		catch(SQLException se){
			throw new LoginException(se.getMessage());
		}
		catch(Exception e){
			throw new LoginException(e.getMessage());
		}
		return salt;
	}
	
	protected String createPasswordHash(String username, String saltedPassword, String hashAlgo) throws LoginException{
		// binary data
		byte[] data = saltedPassword.getBytes();
		byte[] digest;
		// A name without SHA, such as MD5, is replaced by the configured algorithm before the
		// lookup.
		if(!hashAlgo.contains("SHA")){
			hashAlgo = this.currentHashAlgorithm;
		}
		try {
			MessageDigest digest2 = MessageDigest.getInstance(hashAlgo);
			digest2.update(data);
			digest = digest2.digest();
			Base64.Encoder enc = Base64.getEncoder();
			return enc.encodeToString(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new LoginException(e.getMessage());
		}

		
		
	}

	protected boolean validatePassword(String inputPassword, String expectedPassword){
		String username = null;
		String password = null;
		try{
			Boolean updateSalt = false;
			// Username and password come from getUsernameAndPassword, not from the method
			// arguments.
			final String[] info = getUsernameAndPassword();
			username = info[0];
			password = info[1];
			String salt = this.getSaltFromDatabase(username);
			if(salt == null){
				salt = "";
			}
			salt.trim();
			// An absent or blank salt marks the account for migration, so a successful check then
			// salts it and rehashes it.
			if(salt.trim().isEmpty() || salt.isEmpty()){
				updateSalt = true;
			}
			final String saltedPassword = salt+password;
		
			final String expectedHashedPassword = getHashedPasswordFromDatabase(username);
			if(expectedHashedPassword == null){
				return false;
			}
			final String hashedInputPassword;
			try{
				hashedInputPassword = createPasswordHash(username,saltedPassword, this.currentHashAlgorithm);
				if(expectedHashedPassword.equals(hashedInputPassword)){
					if(updateSalt){
						insertUpdatedPassword(username, password);
					}
					return true;
				}
				else{
					//Check if hash algorithm has been updated in the code
					//If different, then check if previous hashed password matches
					//Then update the password with new hashed algorithm
					String existingHashAlgorithm = getHashAlgorithm(expectedHashedPassword);
					// If the stored length points to another algorithm, for example 28 characters
					// (SHA-1) while SHA-256 is configured, the unsalted password is hashed that
					// way, and a match upgrades the record.
					if(existingHashAlgorithm != null && !this.currentHashAlgorithm.equals(existingHashAlgorithm)){
						String hashedPasswordWithExistingHashAlgorithm = createPasswordHash(username,password, existingHashAlgorithm);
						if(expectedHashedPassword.equals(hashedPasswordWithExistingHashAlgorithm)){
							insertUpdatedPassword(username, password);
							return true;
						}
					}
				}
			}
			catch(LoginException le){
				throw le;
			}
		}
		catch(LoginException le){
			// Database and hashing failures are logged and reported as a failed check instead of
			// being thrown.
			logger.error(le.getMessage(), le);
		}
		return false;
	}

	
}
