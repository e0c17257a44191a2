/*
 * Stores command credentials in the "wfa-command" persistence unit and chooses the credential to
 * use for a host. findCommandCredential resolves the host through DNS and tries an exact IP match
 * first. If that fails, it treats the ip column of PATTERN rows as regular expressions. It matches
 * them against the identifier, then its reverse-resolved host name, then each resolved address.
 * addCommandCredential inserts or updates a row and keeps IP values unique. Type-based lookups go
 * through RemoteSystemTypeDao to turn a connection type into a remote system type. A pattern
 * lookup that hits more than one row raises WfaException instead of picking one.
 */
package com.soltevo.wfa.command.execution.impl;

import com.soltevo.wfa.command.execution.CredentialDao;
import com.soltevo.wfa.command.execution.RemoteSystemTypeDao;
import com.soltevo.wfa.command.model.CommandCredential;
import com.soltevo.wfa.command.model.CommandCredentialMatchType;
import com.soltevo.wfa.command.model.ConnectionType;
import com.soltevo.wfa.command.model.RemoteSystemType;
import com.soltevo.wfa.common.CollectionPrinter;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.common.persistence.HibernateUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.lang.StringUtils;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.log4j.Logger;

@Stateless
public class CredentialDaoImpl implements CredentialDao
{

    /* STATIC VARS */

    private static Logger logger = Logger.getLogger( CredentialDaoImpl.class );

    /**
     * Native query: RLIKE tests the host identifier against each PATTERN row's ip column as a
     * regular expression. The ORDER BY does not decide the result, because
     * findCommandCredentialByPattern rejects any result with more than one row.
     */
    private static final String MATCH_COMMAND_CREDENTIALS =
        "SELECT id, ip, name, password, type, remote_system_type_id, user_name, match_type " +
        "FROM wfa.command_credential AS cc " +
        "WHERE cc.match_type = '" + CommandCredentialMatchType.PATTERN.name() + "' " +
        "AND :hostIdentifier RLIKE ip " +
        "ORDER BY ip DESC";

    /* FIELDS */

    @PersistenceContext( unitName = "wfa-command" )
    private EntityManager entityManager;

    @Resource
	private SessionContext ctx;

    @EJB
    private GlobalConfigDao globalConfigDao;

    @EJB
    private RemoteSystemTypeDao remoteSystemTypeDao;

    /* PUBLIC */

    @Override
    public void addCommandCredential( CommandCredential commandCredential ){
        // A row found by id means the update path. Otherwise the credential is new and must pass
        // the IP duplicate check below.
        CommandCredential commandCredentialFromDb = (CommandCredential)entityManager.find( CommandCredential.class, commandCredential.getId() );

        if( commandCredentialFromDb == null ){
            // Try to find by IP
            commandCredentialFromDb = getCommandCredentialByIp( commandCredential.getIp() );

            if( commandCredentialFromDb != null ){
                throw new WfaException( "Duplicate - IP address " + commandCredential.getIp() + " already exists" );
            }
        }

        // Still null only when neither the id nor the IP matched a row.
        if( commandCredentialFromDb == null ){
            // Persist new instance
            if ( logger.isDebugEnabled() )
                logger.debug( "Persisting command credential '" + commandCredential + "'" );
            entityManager.persist( commandCredential );
        }
        else {
            // Update existing instance
            // Check to see if the IP address has been changed to one that already exists
            CommandCredential credentialsSameIp = getCommandCredentialByIp( commandCredential.getIp() );

            // On update, a row with the same IP is allowed only if it is the row being updated.
            // Moving to an IP that another row owns throws.
            if( credentialsSameIp != null && credentialsSameIp.getId() != commandCredentialFromDb.getId() ){
                throw new WfaException( "Duplicate - IP address " + commandCredential.getIp() + " already exists" );
            }

            if ( logger.isDebugEnabled() )
                logger.debug( "Updating command credential '" + commandCredential + "'" );

            // A blank incoming password keeps the stored one, so callers can update other fields
            // without resending it.
            if ( StringUtils.isNotBlank(commandCredential.getPassword()) )
                commandCredentialFromDb.setPassword( commandCredential.getPassword() );

            commandCredentialFromDb.setIp( commandCredential.getIp() );
            commandCredentialFromDb.setName( commandCredential.getName() );
            commandCredentialFromDb.setRemoteSystemType( commandCredential.getRemoteSystemType() );

            // The managed collection is cleared and refilled in place, and only when it differs,
            // rather than being replaced by the incoming instance.
            if( ! commandCredentialFromDb.getConnectionProtocolDetails().equals( commandCredential.getConnectionProtocolDetails() ) ){
                commandCredentialFromDb.getConnectionProtocolDetails().clear();
                commandCredentialFromDb.getConnectionProtocolDetails().addAll( commandCredential.getConnectionProtocolDetails() );
            }

            commandCredentialFromDb.setUserName( commandCredential.getUserName() );
            commandCredentialFromDb.setMatchType( commandCredential.getMatchType() );

            entityManager.merge( commandCredentialFromDb );
        }
    }

    @Override
    public void removeCommandCredential( int id ){
        // Removing an id that does not exist does nothing.
        CommandCredential entity = (CommandCredential)entityManager.find( CommandCredential.class, id );
        if ( entity != null )
            entityManager.remove( entity );
    }

    @Override
    public CommandCredential getCommandCredential( int id ){
        return (CommandCredential)entityManager.find( CommandCredential.class, id );
    }

    @Override
    public CommandCredential findCommandCredential( String hostIdentifier ) {
        // Empty only when name resolution fails. The exact-IP lookup then runs on the raw
        // identifier instead of the address list.
        List<String> ipAddresses = resolveHostNameToIpAddress( hostIdentifier );
        CommandCredential commandCredential;
        if ( ipAddresses.isEmpty() )
            commandCredential = getCommandCredentialByIp( hostIdentifier );
        else
            commandCredential = getCommandCredentialByIpRange( ipAddresses );

        // Fallback order: pattern on the identifier, then on its reverse-resolved host name (IPv4
        // literals only), then on each resolved address. The first single match wins.
        if ( commandCredential == null ) {
            // Fall back to pattern matching on the host identifier
            logger.debug( "Looking command credential by host identifier (best match) '" + hostIdentifier + "'" );
            commandCredential = findCommandCredentialByPattern( hostIdentifier );

            // try to resolve IP address to FQDN
            if ( commandCredential == null && InetAddressUtils.isIPv4Address( hostIdentifier ) ) {
                // If reverse lookup finds no name, the JDK returns the address text itself, so the
                // pattern search repeats on the same IP.
                String hostName = resolveIpAddressToHostName( hostIdentifier );
                if ( hostName != null )
                    commandCredential = findCommandCredentialByPattern( hostName );
            }

            // try with all ip addresses
            if ( commandCredential == null ) {
                // When resolution failed, the list is empty and the method returns null.
                for ( String ipAddress : ipAddresses ) {
                    commandCredential = findCommandCredentialByPattern( ipAddress );
                    if ( commandCredential != null )
                        break;
                }
            }
        }

        return commandCredential;
    }

    @Override
    public Collection<CommandCredential> getCommandCredentialsByRemoteSystemType( RemoteSystemType remoteSystemType ) {
        // A connection type with no mapped remote system type arrives here as null and yields an
        // empty list.
        if ( remoteSystemType == null )
            return Collections.<CommandCredential>emptyList();
        
        Query query = entityManager.createNamedQuery( "COMMAND_CREDENTIAL_BY_REMOTE_SYSTEM_TYPE" );
        query.setParameter( "remoteSystemType", remoteSystemType );
        return HibernateUtils.getResultListAndCast( query );
    }

    @Override
    public Collection<CommandCredential> getCommandCredentialsByType( ConnectionType connectionType ) {
        // CUSTOM has its own named query. Every other type is mapped to a remote system type
        // first.
        if ( connectionType == ConnectionType.CUSTOM )
            return getCommandCredentialsByCustomType();
        else {
            RemoteSystemType remoteSystemType = remoteSystemTypeDao.getRSTByConnectionType( connectionType );
            return getCommandCredentialsByRemoteSystemType( remoteSystemType );
        }
    }

    private Collection<CommandCredential> getCommandCredentialsByCustomType() {
        Query query = entityManager.createNamedQuery( "QUERY_COMMAND_CREDENTIAL_CUSTOM_TYPE" );
        return HibernateUtils.getResultListAndCast( query );
    }

    @Override
    public List<CommandCredential> getAllCommandCredentials(){
        Query query = entityManager.createQuery( "FROM " + CommandCredential.class.getName() );
        return HibernateUtils.getResultListAndCast( query );
    }

    // Locate the credential for this IP from the database
    @Override
    public CommandCredential getCommandCredentialByIp( String ipAddress ){
        // IPv6 text is normalized through InetAddress, so "::1" becomes "0:0:0:0:0:0:0:1" before
        // the lookup. If parsing fails, the original string is queried unchanged.
        if( InetAddressUtils.isIPv6Address(ipAddress) ){
            try{
                InetAddress inetAddress = InetAddress.getByName( ipAddress );
                ipAddress = inetAddress.getHostAddress();
            }
            catch( UnknownHostException exception ){
                logger.error( "Failed to resolve host address '" + ipAddress + "'" );
            }
        }

        Query query = entityManager.createNamedQuery( "COMMAND_CREDENTIAL_BY_IP" );
        // Only the first row is read, and null means no match.
        query.setMaxResults( 1 );
        query.setParameter( "ip", ipAddress );

        List<CommandCredential> results = HibernateUtils.getResultListAndCast( query );
        return results.isEmpty() ? null : results.get( 0 );
    }

    // Locate the credential for this name from the database
    @Override
    public CommandCredential getCommandCredentialByName( String name ){
        Query query = entityManager.createNamedQuery( "COMMAND_CREDENTIAL_BY_NAME" );
        query.setMaxResults( 1 );
        query.setParameter( "name", name );

        List<CommandCredential> results = HibernateUtils.getResultListAndCast( query );
        return results.isEmpty() ? null : results.get( 0 );
    }

    private CommandCredential getCommandCredentialByIpRange( List<String> ipAddresses ) {
        logger.debug( "Looking command credential by IP addresses (exact match) '" + ipAddresses + "'" );
        Query query = entityManager.createNamedQuery( "COMMAND_CREDENTIAL_BY_IP_RANGE" );
        query.setMaxResults( 1 );
        // The whole address list is bound to one parameter, and the named query decides how it is
        // compared. Only the first matching row is returned.
        query.setParameter( "ip", ipAddresses );

        List<CommandCredential> results = HibernateUtils.getResultListAndCast( query );
        return results.isEmpty() ? null : results.get( 0 );
    }

    private List<String> resolveHostNameToIpAddress( String hostName ) {
        List<String> result = new ArrayList<String>();
        try {
            InetAddress[] addresses = InetAddress.getAllByName( hostName );
            for ( InetAddress inetAddress : addresses ) {
                if ( InetAddressUtils.isIPv4Address( inetAddress.getHostAddress() ) ) {
                    result.add( inetAddress.getHostAddress() );
                }
                else if ( InetAddressUtils.isIPv6Address( inetAddress.getHostAddress() ) ) {
                    result.add( inetAddress.getHostAddress() );
                }
            }
        }
        catch ( UnknownHostException exception ) {
            // An unknown host is logged and yields an empty list rather than an exception.
            logger.error( "Failed to resolve host name '" + hostName + "'" );
        }
        return result;
    }

    private String resolveIpAddressToHostName( String ipAddress ) {
        try {
            InetAddress inetAddress = InetAddress.getByName( ipAddress );
            return inetAddress.getHostName();
        }
        catch ( UnknownHostException exception ) {
            logger.error( "Failed to resolve IP address '" + ipAddress + "'" );
        }
        // Reached only when the address text cannot be parsed.
        return null;
    }

    private CommandCredential findCommandCredentialByPattern( String hostIdentifier ) {
        Query query = entityManager.createNativeQuery( MATCH_COMMAND_CREDENTIALS, CommandCredential.class );
        query.setParameter( "hostIdentifier", hostIdentifier );
        List<CommandCredential> results = HibernateUtils.getResultListAndCast( query );
        // Exactly one matching pattern is required. None gives null, and two or more throw a
        // configuration error.
        if ( results.isEmpty() )
            return null;
        else if ( results.size() > 1 ) {
            throwCredentialConfigurationError( hostIdentifier, results );
            return null;
        }
        else 
            return results.get( 0 );
    }

    private void throwCredentialConfigurationError( String hostIdentifier, List<CommandCredential> results ) {
        // Lists each conflicting credential by its ip pattern, one per line, in query order,
        // inside the exception message.
        CollectionPrinter< CommandCredential> printer = new CollectionPrinter<CommandCredential>( "\n" ) {
            @Override
            public String text( CommandCredential commandCredential ) {
                return commandCredential.getIp();
            }
        };
        throw new WfaException( "Credential configuration error - found multiple matches for host identifier '" + hostIdentifier + "'." + 
                                "\nMatches:\n" + printer.toStringNoSort( results ) );
    }

}
