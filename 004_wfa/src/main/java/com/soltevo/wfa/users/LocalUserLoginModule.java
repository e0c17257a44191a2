/*
 * Authenticates local users against password hashes stored in the database, extending the JBoss
 * database login module. validatePassword fetches the stored hash with the inherited principals
 * query and compares it with a hash of the typed password made by the configured algorithm. If
 * they differ, the stored hash's length selects an older SHA variant to try. On a match with that
 * variant, the row is rewritten with the current-algorithm hash, so the user is migrated by a
 * successful login. Each database step opens its own connection from the JNDI data source and
 * turns failures into LoginException.
 */
package com.soltevo.wfa.users;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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

import org.apache.log4j.Logger;
import org.jboss.security.auth.spi.DatabaseServerLoginModule;

public class LocalUserLoginModule extends DatabaseServerLoginModule
{
     /**
      * Digest name taken from the "hashAlgorithm" module option in initialize; it is null until
      * then.
      */
     private String currentHashAlgorithm;

     private final String passwordInsertQuery = "update wfa.user SET password=? where name=?";

     /**
      * Lengths of padded Base64 digests: SHA-1 yields 20 bytes, so ceil(20/3)*4 = 28 chars;
      * SHA-256 yields 32 bytes, giving 44 chars; SHA-512 yields 64 bytes, giving 88 chars.
      */
     private final int SHA1_BASE64_HASH_STRING_LEN = 28;
     private final int SHA256_BASE64_HASH_STRING_LEN = 44;
     private final int SHA512_BASE64_HASH_STRING_LEN = 88;

     private static final Logger logger = Logger.getLogger( LocalUserLoginModule.class );


     @Override
     public void initialize( Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options ) {
          // Runs first because the parent reads its own options here, including dsJndiName and
          // principalsQuery, which are used below.
          super.initialize(subject, callbackHandler, sharedState, options);
          currentHashAlgorithm = (String)options.get( "hashAlgorithm" );
     }

     private Connection getDatabaseConnection() throws LoginException {
          Connection conn = null;

          InitialContext ctx = null;
          DataSource ds = null;

          try{
               ctx = new InitialContext();
               // dsJndiName is inherited from the parent module; a failed lookup or connection
               // surfaces only as a LoginException carrying the original message.
               ds = (DataSource)ctx.lookup(dsJndiName);
               conn = ds.getConnection();
          }
          catch (NamingException | SQLException ne ) {throw new LoginException(ne.getMessage());}

          return conn;
     }

     /**
      * Writes a new hash for the named user; the placeholders bind the password first and the name
      * second, matching the order in the update statement.
      */
     private void insertUpdatedPassword(String username, String password) throws LoginException {
          try(Connection conn = getDatabaseConnection();
          PreparedStatement ps = conn.prepareStatement( passwordInsertQuery )) {
               ps.setString(1, password);
               ps.setString(2, username);
               ps.executeUpdate();

          } catch ( SQLException se) {throw new LoginException( se.getMessage() );}
     }

     /**
      * Infers the algorithm of a stored hash purely from its length. For example, a 44-character
      * string maps to SHA-256, while any other length, such as 40, returns null.
      */
     private String getHashAlgorithm(String existingPassword) {
          String existingHashAlgorithm = null;
          if ( existingPassword.length() == SHA1_BASE64_HASH_STRING_LEN ) {
               existingHashAlgorithm = "SHA-1";
          } else if ( existingPassword.length() == SHA256_BASE64_HASH_STRING_LEN ) {
               existingHashAlgorithm = "SHA-256";
          } else if ( existingPassword.length() == SHA512_BASE64_HASH_STRING_LEN ) {
               existingHashAlgorithm = "SHA-512";
          }

          return existingHashAlgorithm;
     }

     private String getHashedPasswordFromDatabase(String username) throws LoginException {
          String password = null;

          // Runs the inherited principals query with the user name as its only parameter. Only the
          // first row's "password" column is read, and null is returned when no row matches.
          try(Connection conn = getDatabaseConnection();
               PreparedStatement ps = conn.prepareStatement( principalsQuery )) {
               ps.setString(1, username);
               try(ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                         password = rs.getString( "password" );
                    }
               }
          } catch ( SQLException se) {throw new LoginException( se.getMessage() );}
          catch (Exception e) {throw new LoginException( e.getMessage() );}
          return password;
     }

     /**
      * A null computed hash counts as a mismatch; otherwise both strings are compared as UTF-8
      * bytes with MessageDigest.isEqual.
      */
     private static boolean hashesMatch( String expectedHash, String actualHash ) {
          if ( actualHash == null ) {
               return false;
          }
          return MessageDigest.isEqual( expectedHash.getBytes( StandardCharsets.UTF_8 ),
                                        actualHash.getBytes( StandardCharsets.UTF_8 ) );
     }

     protected String createPasswordHash( String username, String password, String hashAlgo ) throws LoginException {
          byte[] data = password.getBytes();

          // Any algorithm name without "SHA" in it, for example "MD5", is replaced by the
          // configured algorithm.
          if (!hashAlgo.contains("SHA")) {
               hashAlgo = currentHashAlgorithm;
          }

          try {
               MessageDigest digest = MessageDigest.getInstance( hashAlgo );
               digest.update(data);
               Base64.Encoder enc = Base64.getEncoder();

               // The output is standard padded Base64, which is what the length table in
               // getHashAlgorithm relies on.
               return enc.encodeToString(digest.digest());
          } catch (NoSuchAlgorithmException e) {throw new LoginException( e.getMessage() );}
     }

     protected boolean validatePassword( String inputPassword, String expectedPassword )
     {
          String username = null;
          String password = null;
          try {
              // The user name and typed password come from the parent's getUsernameAndPassword
              // result, not from this method's two arguments.
              String[] info = getUsernameAndPassword();
              username = info[0];
              password = info[1];

              /*
               * Query the database for the password associated with the current
               * principal.
               */
              String expectedHashedPassword = getHashedPasswordFromDatabase(username);

              // Take the user supplied password, hash it and compare to stored password.
              try {
                  String hashedInputPassword = createPasswordHash(username, password, currentHashAlgorithm);
                  if (hashesMatch(expectedHashedPassword, hashedInputPassword)) {
                       return true;
                  } else {
                       // check whether the database password had been hashed using an older algorithm.
                       // if not, authorization fails.
                       String existingHashAlgorithm = getHashAlgorithm(expectedHashedPassword);
                       // Stops when the length matches no known digest or names the algorithm
                       // already tried. For example, with SHA-256 configured, a 28-character
                       // stored hash goes on to a retry with SHA-1.
                       if (existingHashAlgorithm == null || currentHashAlgorithm.equals(existingHashAlgorithm)) {
                            // we should have already checked this algorithm, or it is unknown
                            return false;
                       }

                       // check whether the user supplied password hash matches based on the older algorithm.
                       String hashedPasswordWithExistingHashAlgorithm =  createPasswordHash(username, password,
                                                                                       existingHashAlgorithm);
                       if (hashesMatch(expectedHashedPassword, hashedPasswordWithExistingHashAlgorithm)) {

                            // update with latest hash algorithm
                            insertUpdatedPassword(username, hashedInputPassword);
                            return true;
                       } else {
                            return false;
                       }
                  }
              } catch (LoginException e) {
                  throw e;
              }
          } catch (LoginException le) {
               // Any LoginException, including those rethrown from the inner block, is logged and
               // reported as a failed password check.
               logger.error(le.getMessage(), le);
               return false;
          }
     }
}
