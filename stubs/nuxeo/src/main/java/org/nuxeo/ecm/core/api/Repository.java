/*
 * Stand-in for the Nuxeo host: one in-memory document tree, rooted at "/" (type Root). The root
 * grants Everything to the group administrators and Read to members.
 */
package org.nuxeo.ecm.core.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.nuxeo.ecm.core.api.security.ACE;
import org.nuxeo.ecm.core.api.security.ACL;
import org.nuxeo.ecm.core.api.security.SecurityConstants;

public class Repository {

    /** A stored document; a proxy holds no data of its own but points at its target. */
    static class Node {

        final String id;

        String name;

        Node parent;

        final List<Node> children = new ArrayList<>();

        final String type;

        Set<String> facets = new LinkedHashSet<>();

        Map<String, Map<String, Serializable>> data = new LinkedHashMap<>();

        final ACL acl = new ACL(ACL.LOCAL_ACL);

        Node target;

        Node(String id, String name, String type) {
            this.id = id;
            this.name = name;
            this.type = type;
        }

        /** The node holding the data: the target of a proxy, else the node itself. */
        Node live() {
            return target == null ? this : target;
        }

        String path() {
            if (parent == null) {
                return "/";
            }
            String parentPath = parent.path();
            return (parentPath.endsWith("/") ? parentPath : parentPath + "/") + name;
        }
    }

    final String name;

    /** Every node by id, in creation order. */
    final Map<String, Node> nodes = new LinkedHashMap<>();

    final Node root;

    public Repository(String name) {
        this.name = name;
        DocumentModel model = new DocumentModel("Root", "");
        root = new Node(model.getId(), "", "Root");
        root.facets.addAll(model.facets);
        root.data = model.data;
        root.acl.add(new ACE("administrators", SecurityConstants.EVERYTHING, true));
        root.acl.add(new ACE("members", SecurityConstants.READ, true));
        nodes.put(root.id, root);
    }

    Node resolve(DocumentRef ref) {
        if (ref instanceof IdRef) {
            return nodes.get(((IdRef) ref).value);
        }
        return ref == null ? null : resolvePath(((PathRef) ref).value);
    }

    Node resolvePath(String path) {
        Node node = root;
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            Node next = null;
            for (Node child : node.children) {
                if (child.name.equals(segment)) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                return null;
            }
            node = next;
        }
        return node;
    }

    /** The name itself when no child of the parent has it, else the name with the first free ".n". */
    static String uniqueName(Node parent, String name, Node self) {
        String candidate = name;
        for (int n = 1; hasChild(parent, candidate, self); n++) {
            candidate = name + "." + n;
        }
        return candidate;
    }

    private static boolean hasChild(Node parent, String name, Node self) {
        for (Node child : parent.children) {
            if (child != self && child.name.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
