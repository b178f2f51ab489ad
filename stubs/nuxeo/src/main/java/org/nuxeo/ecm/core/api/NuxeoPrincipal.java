/*
 * Stand-in for the Nuxeo host: a user with its groups.
 */
package org.nuxeo.ecm.core.api;

import java.security.Principal;
import java.util.List;

public class NuxeoPrincipal implements Principal {

    private final String name;

    private final List<String> groups;

    public NuxeoPrincipal(String name, List<String> groups) {
        this.name = name;
        this.groups = groups;
    }

    @Override
    public String getName() {
        return name;
    }

    public List<String> getGroups() {
        return groups;
    }

    public boolean isAnonymous() {
        // Fixed false in this stub; Nuxeo reports true for the anonymous user.
        return false;
    }

    @Override
    public String toString() {
        return name;
    }
}
