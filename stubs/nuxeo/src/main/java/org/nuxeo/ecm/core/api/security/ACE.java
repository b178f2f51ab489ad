/*
 * Stand-in for the Nuxeo host: one access control entry, granting or denying a permission to a
 * user or group.
 */
package org.nuxeo.ecm.core.api.security;

import java.io.Serializable;
import java.util.Objects;

public class ACE implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The entry that blocks inheritance: everything denied to everyone. */
    public static final ACE BLOCK = new ACE(SecurityConstants.EVERYONE, SecurityConstants.EVERYTHING, false);

    private final String username;

    private final String permission;

    private final boolean granted;

    public ACE(String username, String permission, boolean granted) {
        this.username = username;
        this.permission = permission;
        this.granted = granted;
    }

    public String getUsername() {
        return username;
    }

    public String getPermission() {
        return permission;
    }

    public boolean isGranted() {
        return granted;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ACE)) {
            return false;
        }
        ACE ace = (ACE) other;
        return username.equals(ace.username) && permission.equals(ace.permission) && granted == ace.granted;
    }

    @Override
    public int hashCode() {
        return Objects.hash(username, permission, granted);
    }

    @Override
    public String toString() {
        return username + ":" + permission + ":" + granted;
    }
}
