/*
 * Holds the LDAP settings as one mutable bean: an on/off switch, server addresses given both as
 * one string and as a list of config.LdapServer objects, the attribute names used to read a user
 * entry, a search timeout, and one string of group names per role. It is filled either through the
 * full constructor or through the no-argument constructor and then the setters, and read back
 * through the getters. It has no logic or validation of its own. Because the getters, setters,
 * toString and constructors are written out, Lombok's @Data only adds what is still missing, such
 * as equals and hashCode.
 */
package com.soltevo.wfa.ldap;

import java.util.List;

import lombok.Data;

@Data
public class LdapConfigurationDto   {

    /**
     * False when built with the no-argument constructor, like any boolean left unset.
     */
    private boolean enabled;
    /**
     * Server addresses as a single string, kept beside ldapServers; nothing here keeps the two in
     * step, so setting one leaves the other unchanged.
     */
    private String ldapServerUrlList;
    private String usernameAttribute;
    /**
     * A whole number of seconds; with the no-argument constructor it stays 0 until set, and no
     * range is checked here.
     */
    private int searchTimeOutSeconds;
    private String distinguishedNameAttribute;
    private String mailAttribute;
    private String groupMembershipAttribute;
    /**
     * Each role's groups are held as one String rather than a list; how names are split out of it
     * is up to the code that reads it.
     */
    private String adminGroups;
    private String architectGroups;
    private String operatorGroups;
    private String guestGroups;
    private String approverGroups;
    /**
     * The qualified name picks config.LdapServer, not the LdapServer type of this package.
     */
    private List<com.soltevo.wfa.ldap.config.LdapServer> ldapServers;

    public boolean isEnabled() {
        return enabled;
    }

    public String getLdapServerUrlList() {
        return ldapServerUrlList;
    }

    public String getUsernameAttribute() {
        return usernameAttribute;
    }

    public int getSearchTimeOutSeconds() {
        return searchTimeOutSeconds;
    }

    public String getDistinguishedNameAttribute() {
        return distinguishedNameAttribute;
    }

    public String getMailAttribute() {
        return mailAttribute;
    }

    public String getGroupMembershipAttribute() {
        return groupMembershipAttribute;
    }

    public String getAdminGroups() {
        return adminGroups;
    }

    public String getArchitectGroups() {
        return architectGroups;
    }

    public String getOperatorGroups() {
        return operatorGroups;
    }

    public String getGuestGroups() {
        return guestGroups;
    }

    public String getApproverGroups() {
        return approverGroups;
    }

    public List<com.soltevo.wfa.ldap.config.LdapServer> getLdapServers() {
        return ldapServers;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLdapServerUrlList(String ldapServerUrlList) {
        this.ldapServerUrlList = ldapServerUrlList;
    }

    public void setUsernameAttribute(String usernameAttribute) {
        this.usernameAttribute = usernameAttribute;
    }

    public void setSearchTimeOutSeconds(int searchTimeOutSeconds) {
        this.searchTimeOutSeconds = searchTimeOutSeconds;
    }

    public void setDistinguishedNameAttribute(String distinguishedNameAttribute) {
        this.distinguishedNameAttribute = distinguishedNameAttribute;
    }

    public void setMailAttribute(String mailAttribute) {
        this.mailAttribute = mailAttribute;
    }

    public void setGroupMembershipAttribute(String groupMembershipAttribute) {
        this.groupMembershipAttribute = groupMembershipAttribute;
    }

    public void setAdminGroups(String adminGroups) {
        this.adminGroups = adminGroups;
    }

    public void setArchitectGroups(String architectGroups) {
        this.architectGroups = architectGroups;
    }

    public void setOperatorGroups(String operatorGroups) {
        this.operatorGroups = operatorGroups;
    }

    public void setGuestGroups(String guestGroups) {
        this.guestGroups = guestGroups;
    }

    public void setApproverGroups(String approverGroups) {
        this.approverGroups = approverGroups;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show through
     * getLdapServers.
     */
    public void setLdapServers(List<com.soltevo.wfa.ldap.config.LdapServer> ldapServers) {
        this.ldapServers = ldapServers;
    }

    /**
     * Reads each field through its getter and prints ldapServers with the list's own toString, so
     * each server's toString appears; a null field prints as null.
     */
    public String toString() {
        return "LdapConfigurationDto(enabled=" + this.isEnabled() + ", ldapServerUrlList=" + this.getLdapServerUrlList() + ", usernameAttribute=" + this.getUsernameAttribute() + ", searchTimeOutSeconds=" + this.getSearchTimeOutSeconds() + ", distinguishedNameAttribute=" + this.getDistinguishedNameAttribute() + ", mailAttribute=" + this.getMailAttribute() + ", groupMembershipAttribute=" + this.getGroupMembershipAttribute() + ", adminGroups=" + this.getAdminGroups() + ", architectGroups=" + this.getArchitectGroups() + ", operatorGroups=" + this.getOperatorGroups() + ", guestGroups=" + this.getGuestGroups() + ", approverGroups=" + this.getApproverGroups() + ", ldapServers=" + this.getLdapServers() + ")";
    }

    /**
     * Assigns every field in declaration order; the list is kept by reference, not copied.
     */
    public LdapConfigurationDto(boolean enabled, String ldapServerUrlList, String usernameAttribute, int searchTimeOutSeconds, String distinguishedNameAttribute, String mailAttribute, String groupMembershipAttribute, String adminGroups, String architectGroups, String operatorGroups, String guestGroups, String approverGroups, List<com.soltevo.wfa.ldap.config.LdapServer> ldapServers) {
        this.enabled = enabled;
        this.ldapServerUrlList = ldapServerUrlList;
        this.usernameAttribute = usernameAttribute;
        this.searchTimeOutSeconds = searchTimeOutSeconds;
        this.distinguishedNameAttribute = distinguishedNameAttribute;
        this.mailAttribute = mailAttribute;
        this.groupMembershipAttribute = groupMembershipAttribute;
        this.adminGroups = adminGroups;
        this.architectGroups = architectGroups;
        this.operatorGroups = operatorGroups;
        this.guestGroups = guestGroups;
        this.approverGroups = approverGroups;
        this.ldapServers = ldapServers;
    }

    /**
     * Leaves every field at its Java default (false, 0 or null) until the setters fill it.
     */
    public LdapConfigurationDto() {
    }
}
