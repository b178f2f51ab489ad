/*
 * Stand-in for the Nuxeo host: the users, registered by the host (the example runner or a test).
 * Every user is in the group members; Administrator is also in administrators.
 */
package org.nuxeo.ecm.platform.usermanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.NuxeoPrincipal;

public class UserManager {

    private final Map<String, DocumentModel> users = new HashMap<>();

    public UserManager() {
        registerUser("Administrator", Collections.singletonList("administrators"), null);
    }

    /** Adds or replaces a user; mentions read like "P1:M1,P2:M2". */
    public synchronized void registerUser(String name, List<String> groups, String mentions) {
        DocumentModel user = new DocumentModel("user", name);
        user.setPropertyValue("username", name);
        user.setPropertyValue("groups", (Serializable) new ArrayList<>(groups));
        user.setPropertyValue("mentions", mentions);
        users.put(name, user);
    }

    public synchronized DocumentModel getUserModel(String name) {
        return users.get(name);
    }

    public synchronized NuxeoPrincipal getPrincipal(String name) {
        List<String> groups = new ArrayList<>();
        DocumentModel user = users.get(name);
        if (user != null) {
            groups.addAll((List<String>) user.getPropertyValue("groups"));
        }
        if (!groups.contains("members")) {
            groups.add("members");
        }
        return new NuxeoPrincipal(name, groups);
    }
}
