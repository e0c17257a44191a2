/*
 * Sends SNMP notifications to every management host in the stored configuration, as v1 community
 * traps or v3 user-based messages. sendNotification opens a UDP transport, completes the PDU, puts
 * a new Snmp session in the shared snmp field and calls send once per host. For v3, send rebuilds
 * the JVM-wide USM registration under a lock before sending. Settings are re-read from SnmpDao at
 * each use, and v3 users are tied to an engine ID made once per class load.
 */
package com.soltevo.wfa.common.snmp;

import com.google.common.base.Strings;
import com.google.common.primitives.Longs;
import com.soltevo.wfa.common.persistence.EncryptedStringType;
import com.soltevo.wfa.common.persistence.SnmpConfiguration;
import com.soltevo.wfa.common.persistence.SnmpDao;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.UUID;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

@Stateless
public class SnmpNotificationSenderImpl implements SnmpNotificationSender {

	@EJB public SnmpDao snmpDao;
    private static Logger logger = Logger.getLogger(SnmpNotificationSenderImpl.class);
    /**
     * Built from sixteen random UUID bytes, least significant half first, passed through
     * MPv3.createLocalEngineID, so receivers see a new engine ID each time the class loads.
     */
    private static final byte[] LOCAL_ENGINE_ID;

    /**
     * Guards the JVM-wide SecurityModels registry while a v3 user is set up and used.
     */
    private static final Object SECURITY_LOCK = new Object();

    /**
     * Assigned by sendNotification before send runs; clearSecurity, createUser and send all
     * dereference it.
     */
    Snmp snmp = null;

    static {
        UUID productUuid = UUID.randomUUID();
        OctetString oid = new OctetString(Longs.toByteArray(productUuid.getLeastSignificantBits()));
        oid.append(Longs.toByteArray(productUuid.getMostSignificantBits()));
        LOCAL_ENGINE_ID = MPv3.createLocalEngineID(oid);
    }

    /**
     * Two lowercase hex characters per byte of LOCAL_ENGINE_ID.
     */
    public static String getLocalEngineId() {
        return Hex.encodeHexString(LOCAL_ENGINE_ID);
    }

    /**
     * Adds sysUpTime, unless the PDU has it, and sysDescr to the caller's PDU, so reusing a PDU repeats them. Destinations
     * and port are read from the stored configuration. IO and runtime failures are rethrown as
     * WfaSnmpException.
     */
    @Override
    public void sendNotification(String host, int port, PDU notification) {
        try {
            //Setting up transport mapping for sending the notification.
            TransportMapping transport = new DefaultUdpTransportMapping();
            // The socket is bound before the Snmp session wraps it, and closing the session in
            // finally also closes this transport.
            transport.listen();

            // A sysUpTime the caller supplied is kept; otherwise JVM uptime is added.
            if (notification.getVariable(SnmpConstants.sysUpTime) == null) {
                notification.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(getSystemUpTime())));
            }
            notification.add(new VariableBinding(SnmpConstants.sysDescr, new OctetString("WFA")));

            snmp = new Snmp(transport);
            
            String destinationHosts[] = getDestinationHosts();

            // Hosts are sent one at a time, and an IOException for one host ends the loop, so
            // later hosts receive nothing.
            for(String destinationHost : destinationHosts)
            	send(notification, destinationHost);

        } catch (IOException | RuntimeException e) {
            throw new WfaSnmpException("SNMP notification could not be sent", e);
        } catch(Exception e){
        	e.printStackTrace();
        }finally {
            silentClose(snmp);
        }
    }

    @Override
    public void sendNotification(String host, PDU notification) {
        sendNotification(host, 162, notification);
    }

    /**
     * Close errors are only logged, so they cannot replace an exception already leaving the try
     * block.
     */
    private void silentClose(Snmp snmp) {
        try {
            if(snmp !=null ){
            	snmp.close();
            }    
        } catch(IOException e) {
            logger.error("SNMP connection could not be closed", e);
        }
    }

    private long getSystemUpTime() {
        RuntimeMXBean mx = ManagementFactory.getRuntimeMXBean();
        return mx.getUptime();
    }

    /**
     * Removes the USM security model (model number 3) from the registry and all users from the
     * session's USM, so no user or engine ID from an earlier send survives.
     */
    private void clearSecurity() {
        SecurityModels.getInstance().removeSecurityModel(new Integer32(3));
        USM security = snmp.getUSM();
        if(security != null) {
            security.removeAllUsers();
        }
    }

    /**
     * Registers a new USM on LOCAL_ENGINE_ID with engine boots 0, then adds one user from the
     * configured name, protocols and passwords. It must follow clearSecurity.
     */
    private void createUser(){
        SecurityModels.getInstance().addSecurityModel(new USM(SecurityProtocols.getInstance(), new OctetString(LOCAL_ENGINE_ID),0));
        // A trap carries the engine ID of the message processing model, not of the USM
        ((MPv3) snmp.getMessageProcessingModel(MPv3.ID)).setLocalEngineID(LOCAL_ENGINE_ID);
        snmp.getUSM().addUser(securityName(), new UsmUser(securityName(), authenticationProtocol(), authenticationPassword(), privacyProtocol(), privacyPassword()));
    }
    
    /**
     * Example: a managementHost of " hostA , hostB " is trimmed, then split on commas and their
     * surrounding spaces, giving [hostA, hostB]; an empty value gives one empty host.
     */
    public String[] getDestinationHosts(){        
        String destinationHosts = snmpDao.getSnmpConfiguration().managementHost.trim();
        
        String hosts[] = destinationHosts.split("\\s*,\\s*");
        
        return hosts;
    }

    /**
     * When isV3Configured holds, security is rebuilt and a v3 target is used; in every other case,
     * even when isV1Configured is false, the PDU goes to a v1 target.
     */
    public ResponseEvent send(PDU pdu , String trapDestinationHost) throws IOException {
        boolean v3config = false;

        if(isV1Configured()){
            createV1Target(trapDestinationHost);
            v3config = false;
        }

        // The lock spans both the user rebuild and the send, so another thread cannot swap the
        // shared security model between them.
        synchronized (SECURITY_LOCK) {
            if(isV3Configured()) {
                clearSecurity();
                createUser();
                v3config = true;
            }
            return v3config ? snmp.send(pdu, createV3Target(trapDestinationHost)) : snmp.send(pdu, createV1Target(trapDestinationHost));
        }
    }

    private CommunityTarget createV1Target(String trapDestinationHost){
        CommunityTarget target = new CommunityTarget();
        target.setCommunity(new OctetString("public"));
        // The address has the form host/port, for example hostA/162, using the configured
        // managementPort.
        target.setAddress(new UdpAddress(trapDestinationHost + "/" + snmpDao.getSnmpConfiguration().managementPort));
        target.setVersion(SnmpConstants.version1);
        return target;
    }

    private UserTarget createV3Target(String trapDestinationHost) {
        UserTarget target = new UserTarget();
        target.setVersion(org.snmp4j.mp.SnmpConstants.version3);
        target.setSecurityLevel(securityLevel());
        target.setSecurityName(securityName());

        target.setAddress(new UdpAddress(trapDestinationHost + "/" + snmpDao.getSnmpConfiguration().managementPort));
        target.setTimeout(5000);
        target.setRetries(2);
        return target;
    }

    private OID authenticationProtocol() {
        // Null unless the name matches a known protocol and a password decrypts; a null here makes
        // securityLevel fall to NOAUTH_NOPRIV.
        AuthenticationProtocol authenticationProtocol = AuthenticationProtocol.get(snmpDao.getSnmpConfiguration().authenticationProtocol);
        return  (authenticationProtocol != null && authenticationPassword() != null) ?
                authenticationProtocol.getID() :
                null;
    }

    private OctetString authenticationPassword() {
        String authenticationPassword = snmpDao.getSnmpConfiguration().authenticationPassword;
        String decryptedAuthPassword = new EncryptedStringType().decrypt(authenticationPassword);
        return  (decryptedAuthPassword != null) ?
                new OctetString(decryptedAuthPassword) :
                null;
    }

    private OID privacyProtocol() {
        // Because privacyPassword falls back, this resolves whenever the name matches and either
        // password decrypts.
        PrivacyProtocol privacyProtocol = PrivacyProtocol.get(snmpDao.getSnmpConfiguration().privacyProtocol);
        return  (privacyProtocol != null && privacyPassword() != null) ?
                privacyProtocol.getID() :
                null;
    }

    private OctetString privacyPassword() {
        String privacyPassword = snmpDao.getSnmpConfiguration().privacyPassword;
        String decryptedPrivPassword = new EncryptedStringType().decrypt(privacyPassword);
        return  (decryptedPrivPassword != null) ?
                new OctetString(decryptedPrivPassword) :
                authenticationPassword();
    }

    /**
     * The level follows which protocols resolved, not the version string: both give AUTH_PRIV,
     * auth alone AUTH_NOPRIV, and no auth gives NOAUTH_NOPRIV even if privacy resolved.
     */
    private int securityLevel() {
        return (authenticationProtocol()!=null) ? (privacyProtocol()!=null) ? SecurityLevel.AUTH_PRIV: SecurityLevel.AUTH_NOPRIV : SecurityLevel.NOAUTH_NOPRIV;
    }

    private OctetString securityName() {
        return new OctetString(snmpDao.getSnmpConfiguration().username);
    }
    
    /**
     * True for any of the three V3 version names, ignoring case, when host and username are
     * non-empty; a null configuration gives false.
     */
    private boolean isV3Configured(){
        boolean isV3Configured = false;
        SnmpConfiguration snmpConfiguration = snmpDao.getSnmpConfiguration();
        if(snmpConfiguration != null){
                    isV3Configured = ("V3_NOAUTH_NOPRIV".equalsIgnoreCase(snmpConfiguration.version) || "V3_AUTH_NOPRIV".equalsIgnoreCase(snmpConfiguration.version) || "V3_AUTH_PRIV".equalsIgnoreCase(snmpConfiguration.version))
                    && !Strings.isNullOrEmpty(snmpConfiguration.managementHost) && !Strings.isNullOrEmpty(snmpConfiguration.username);
            }
        return isV3Configured;
    }

    private boolean isV1Configured(){
        // Exact, case-sensitive match on V1, unlike the v3 check.
        return snmpDao.getSnmpConfiguration().version.equals("V1") && !Strings.isNullOrEmpty(snmpDao.getSnmpConfiguration().managementHost);
    }
}
