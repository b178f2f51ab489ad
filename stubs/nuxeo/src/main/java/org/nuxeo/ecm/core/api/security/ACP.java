/*
 * Stand-in for the Nuxeo host: the access control policy of a document, its ACLs in order.
 */
package org.nuxeo.ecm.core.api.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ACP implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<ACL> acls = new ArrayList<>();

    public ACL[] getACLs() {
        return acls.toArray(new ACL[0]);
    }

    public ACL getACL(String name) {
        for (ACL acl : acls) {
            if (acl.getName().equals(name)) {
                return acl;
            }
        }
        return null;
    }

    public ACL getOrCreateACL(String name) {
        ACL acl = getACL(name);
        if (acl == null) {
            acl = new ACL(name);
            acls.add(acl);
        }
        return acl;
    }

    /**
     * Grants everything to the user and then denies everything to everyone, so that rights from the
     * parents no longer apply. Returns false when inheritance was already blocked.
     */
    public boolean blockInheritance(String aclName, String username) {
        ACL acl = getOrCreateACL(aclName);
        if (acl.contains(ACE.BLOCK)) {
            return false;
        }
        acl.add(new ACE(username, SecurityConstants.EVERYTHING, true));
        acl.add(ACE.BLOCK);
        return true;
    }

    /** Removes the blocking entry; returns false when inheritance was not blocked. */
    public boolean unblockInheritance(String aclName) {
        ACL acl = getACL(aclName);
        return acl != null && acl.remove(ACE.BLOCK);
    }
}
