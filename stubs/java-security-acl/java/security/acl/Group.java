/*
 * Stand-in for a JDK part the host needs: java.security.acl.Group, which JDK 14+ no longer has.
 * PicketBox's login modules (LdapLoginModule, LocalUserLoginModule extend them) hand roles around as
 * Groups (org.jboss.security.SimpleGroup implements this interface). bin/start.sh compiles it into
 * server/acl.jar and WildFly runs with
 *   --patch-module java.base=server/acl.jar --add-exports java.base/java.security.acl=ALL-UNNAMED
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Group extends Principal {

    boolean addMember(Principal user);

    boolean removeMember(Principal user);

    boolean isMember(Principal member);

    Enumeration<? extends Principal> members();
}
