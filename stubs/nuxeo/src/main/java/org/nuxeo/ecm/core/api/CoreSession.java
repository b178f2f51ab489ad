/*
 * Stand-in for the Nuxeo host: a session on an in-memory repository for one user. It keeps the
 * host's rules that the bundles rely on: unique names among siblings, dublincore fields set before
 * the listeners run, blobs stored in the binary store, proxies, versions, ACLs with inheritance,
 * document events to the listeners, and NXQL queries. Closing it invalidates nothing.
 */
package org.nuxeo.ecm.core.api;

import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.nuxeo.ecm.core.api.Repository.Node;
import org.nuxeo.ecm.core.api.impl.DocumentModelListImpl;
import org.nuxeo.ecm.core.api.security.ACE;
import org.nuxeo.ecm.core.api.security.ACL;
import org.nuxeo.ecm.core.api.security.ACP;
import org.nuxeo.ecm.core.api.security.SecurityConstants;
import org.nuxeo.ecm.core.blob.binary.AbstractBinaryManager;
import org.nuxeo.ecm.core.event.EventService;
import org.nuxeo.ecm.core.event.impl.DocumentEventContext;
import org.nuxeo.ecm.core.query.sql.NXQLQuery;
import org.nuxeo.ecm.core.schema.types.Type;
import org.nuxeo.ecm.platform.usermanager.UserManager;
import org.nuxeo.runtime.api.Framework;

public class CoreSession {

    private static final Map<String, List<String>> IMPLIED = new HashMap<>();

    static {
        IMPLIED.put(SecurityConstants.EVERYTHING, Arrays.asList(SecurityConstants.READ_WRITE));
        IMPLIED.put(SecurityConstants.READ_WRITE, Arrays.asList(SecurityConstants.READ, SecurityConstants.WRITE));
        IMPLIED.put(SecurityConstants.READ, Arrays.asList(SecurityConstants.READ_PROPERTIES));
        IMPLIED.put(SecurityConstants.WRITE, Arrays.asList(SecurityConstants.WRITE_PROPERTIES, SecurityConstants.REMOVE));
    }

    private final Repository repository;

    private final NuxeoPrincipal principal;

    public CoreSession(Repository repository, NuxeoPrincipal principal) {
        this.repository = repository;
        this.principal = principal;
    }

    public String getRepositoryName() {
        return repository.name;
    }

    public NuxeoPrincipal getPrincipal() {
        return principal;
    }

    public void save() {
        // every change is already written
    }

    public void close() {
        // documents already read stay usable
    }

    private Node node(DocumentRef ref) {
        Node node = repository.resolve(ref);
        if (node == null) {
            throw new DocumentNotFoundException("No document " + ref);
        }
        return node;
    }

    private DocumentModel snapshot(Node node) {
        Node live = node.live();
        DocumentModel doc = new DocumentModel(live.type, node.name);
        doc.session = this;
        doc.id = node.id;
        doc.path = node.path();
        doc.parentId = node.parent == null ? null : node.parent.id;
        doc.created = true;
        doc.proxy = node.target != null;
        doc.sourceId = node.target == null ? null : node.target.id;
        doc.facets = new LinkedHashSet<>(live.facets);
        doc.data = DocumentModel.copyData(live.data);
        doc.dirty = false;
        return doc;
    }

    private void fire(String event, DocumentModel doc) {
        Framework.getService(EventService.class).fireEvent(event, new DocumentEventContext(this, principal, doc));
    }

    public DocumentModel createDocumentModel(String parentPath, String name, String type) {
        DocumentModel doc = new DocumentModel(type, name == null || name.isEmpty() ? type : name);
        doc.session = this;
        doc.path = (parentPath.endsWith("/") ? parentPath : parentPath + "/") + doc.name;
        return doc;
    }

    public DocumentModel createDocument(DocumentModel model) {
        String parentPath = model.getPath().removeLastSegments(1).toString();
        Node parent = repository.resolvePath(parentPath);
        if (parent == null) {
            throw new DocumentNotFoundException("No parent document " + parentPath);
        }
        model.session = this;
        model.name = Repository.uniqueName(parent, model.name, null);
        model.path = (parentPath.endsWith("/") ? parentPath : parentPath + "/") + model.name;
        model.parentId = parent.id;
        updateDublinCore(model, true);
        if (model.hasSchema("uid") && model.getPropertyValue("uid:major_version") == null) {
            model.setPropertyValue("uid:major_version", 0L);
            model.setPropertyValue("uid:minor_version", 0L);
        }
        fire("aboutToCreate", model);
        Node node = new Node(model.id, model.name, model.type);
        node.facets = new LinkedHashSet<>(model.facets);
        node.data = storeBlobs(DocumentModel.copyData(model.data));
        node.parent = parent;
        parent.children.add(node);
        repository.nodes.put(node.id, node);
        model.created = true;
        model.dirty = false;
        DocumentModel created = snapshot(node);
        fire("documentCreated", created);
        return created;
    }

    public DocumentModel saveDocument(DocumentModel doc) {
        Node node = node(new IdRef(doc.id));
        VersioningOption option = (VersioningOption) doc.contextData.remove("VersioningOption");
        if (!doc.dirty && option == null) {
            return snapshot(node);
        }
        updateDublinCore(doc, false);
        fire("beforeDocumentModification", doc);
        // A versioning option only increments uid:major_version or uid:minor_version here, e.g.
        // 1.3 becomes 2.0 with MAJOR and 1.4 with MINOR; no version document is created, while
        // Nuxeo checks in a version on such a save.
        if (option != null && option != VersioningOption.NONE && doc.hasSchema("uid")) {
            long major = versionOf(doc, "uid:major_version");
            long minor = versionOf(doc, "uid:minor_version");
            doc.setPropertyValue("uid:major_version", option == VersioningOption.MAJOR ? major + 1 : major);
            doc.setPropertyValue("uid:minor_version", option == VersioningOption.MAJOR ? 0L : minor + 1);
        }
        Node live = node.live();
        live.data = storeBlobs(DocumentModel.copyData(doc.data));
        live.facets = new LinkedHashSet<>(doc.facets);
        doc.dirty = false;
        DocumentModel saved = snapshot(node);
        fire("documentModified", saved);
        return saved;
    }

    private static long versionOf(DocumentModel doc, String property) {
        Serializable value = doc.getPropertyValue(property);
        return value == null ? 0 : (Long) value;
    }

    private void updateDublinCore(DocumentModel doc, boolean creation) {
        if (!doc.hasSchema("dublincore")) {
            return;
        }
        GregorianCalendar now = new GregorianCalendar();
        String user = principal.getName();
        if (creation) {
            doc.setPropertyValue("dc:created", now);
            if (doc.getPropertyValue("dc:creator") == null) {
                doc.setPropertyValue("dc:creator", user);
            }
        }
        doc.setPropertyValue("dc:modified", now);
        String[] contributors = (String[]) doc.getPropertyValue("dc:contributors");
        List<String> list = new ArrayList<>(contributors == null ? new ArrayList<>() : Arrays.asList(contributors));
        if (!list.contains(user)) {
            list.add(user);
        }
        doc.setPropertyValue("dc:contributors", (Serializable) list);
        doc.setPropertyValue("dc:lastContributor", user);
    }

    /** Puts every blob of the values into the binary store, following the schemas' field types. */
    private Map<String, Map<String, Serializable>> storeBlobs(Map<String, Map<String, Serializable>> data) {
        for (Map.Entry<String, Map<String, Serializable>> schema : data.entrySet()) {
            Map<String, Type> fields = DocumentModel.schemaManager().getSchema(schema.getKey()).getFields();
            schema.getValue().replaceAll((field, value) -> storeBlobs(fields.get(field), value));
        }
        return data;
    }

    private Serializable storeBlobs(Type type, Serializable value) {
        if (value == null) {
            return null;
        }
        if (type.kind == Type.Kind.BLOB) {
            return (Serializable) AbstractBinaryManager.store((Blob) value);
        } else if (type.isComplex()) {
            Map<String, Serializable> map = (Map<String, Serializable>) value;
            map.replaceAll((field, fieldValue) -> storeBlobs(type.fields.get(field), fieldValue));
        } else if (type.isList() && type.item.isComplex()) {
            for (Serializable element : (List<Serializable>) value) {
                storeBlobs(type.item, element);
            }
        }
        return value;
    }

    public DocumentModel getDocument(DocumentRef ref) {
        return snapshot(node(ref));
    }

    public boolean exists(DocumentRef ref) {
        return repository.resolve(ref) != null;
    }

    /** The parent of a document; a path reference may name a document not created yet. */
    public DocumentModel getParentDocument(DocumentRef ref) {
        Node node = repository.resolve(ref);
        Node parent = node != null ? node.parent
                : repository.resolvePath(new org.nuxeo.common.utils.Path(ref.toString()).removeLastSegments(1).toString());
        return parent == null ? null : snapshot(parent);
    }

    /** Removes a document, its descendants and the proxies that point at any of them. */
    public void removeDocument(DocumentRef ref) {
        Node node = node(ref);
        if (node == repository.root) {
            throw new IllegalArgumentException("The root cannot be removed");
        }
        // Only documentRemoved is fired, once for the top document and before anything is removed;
        // Nuxeo fires aboutToRemove before the removal and documentRemoved after it.
        fire("documentRemoved", snapshot(node));
        Set<Node> removed = new LinkedHashSet<>();
        collect(node, removed);
        for (Node other : new ArrayList<>(repository.nodes.values())) {
            if (other.target != null && removed.contains(other.target)) {
                collect(other, removed);
            }
        }
        for (Node gone : removed) {
            if (gone.parent != null) {
                gone.parent.children.remove(gone);
            }
            repository.nodes.remove(gone.id);
        }
    }

    private static void collect(Node node, Set<Node> into) {
        into.add(node);
        for (Node child : node.children) {
            collect(child, into);
        }
    }

    public void removeChildren(DocumentRef ref) {
        for (Node child : new ArrayList<>(node(ref).children)) {
            if (repository.nodes.containsKey(child.id)) {
                removeDocument(new IdRef(child.id));
            }
        }
    }

    public DocumentModel move(DocumentRef src, DocumentRef dst, String name) {
        Node node = node(src);
        Node destination = node(dst);
        node.parent.children.remove(node);
        node.name = Repository.uniqueName(destination, name == null ? node.name : name, node);
        node.parent = destination;
        destination.children.add(node);
        DocumentModel moved = snapshot(node);
        // Only documentMoved is fired, after the move; Nuxeo also fires aboutToMove before it.
        fire("documentMoved", moved);
        return moved;
    }

    /** Creates a live proxy of the document in the folder. */
    public DocumentModel createProxy(DocumentRef docRef, DocumentRef folderRef) {
        Node target = node(docRef).live();
        Node folder = node(folderRef);
        Node proxy = new Node(java.util.UUID.randomUUID().toString(), Repository.uniqueName(folder, target.name, null),
                target.type);
        proxy.target = target;
        proxy.parent = folder;
        folder.children.add(proxy);
        repository.nodes.put(proxy.id, proxy);
        return snapshot(proxy);
    }

    public DocumentModelList getProxies(DocumentRef docRef, DocumentRef folderRef) {
        Node target = node(docRef).live();
        Node folder = folderRef == null ? null : node(folderRef);
        DocumentModelList proxies = new DocumentModelListImpl();
        for (Node node : repository.nodes.values()) {
            if (node.target == target && (folder == null || node.parent == folder)) {
                proxies.add(snapshot(node));
            }
        }
        return proxies;
    }

    public DocumentModel getWorkingCopy(DocumentRef ref) {
        return snapshot(node(ref).live());
    }

    public DocumentModelList query(String nxql) {
        return query(nxql, null, 0);
    }

    /** Runs an NXQL query; max 0 means no limit, and totalSize() counts before the limit. */
    public DocumentModelList query(String nxql, Filter filter, long max) {
        NXQLQuery query = NXQLQuery.parse(nxql);
        List<DocumentModel> docs = new ArrayList<>();
        for (Node node : repository.nodes.values()) {
            if (node != repository.root) {
                DocumentModel doc = snapshot(node);
                if (query.matches(doc) && (filter == null || filter.accept(doc))) {
                    docs.add(doc);
                }
            }
        }
        query.sort(docs);
        int total = docs.size();
        return new DocumentModelListImpl(max > 0 && max < total ? docs.subList(0, (int) max) : docs, total);
    }

    /** The local ACL of the document and the ACEs it inherits from its parents. */
    ACP getACP(DocumentModel doc) {
        Node node = node(new IdRef(doc.id));
        ACP acp = new ACP();
        acp.getOrCreateACL(ACL.LOCAL_ACL).addAll(node.acl);
        ACL inherited = acp.getOrCreateACL(ACL.INHERITED_ACL);
        for (Node parent = node.parent; parent != null && !node.acl.contains(ACE.BLOCK); parent = parent.parent) {
            inherited.addAll(parent.acl);
            if (parent.acl.contains(ACE.BLOCK)) {
                break;
            }
        }
        return acp;
    }

    /** Stores the local ACL of the given policy; the inherited part is always computed. */
    void setACP(DocumentModel doc, ACP acp) {
        Node node = node(new IdRef(doc.id));
        node.acl.clear();
        if (acp.getACL(ACL.LOCAL_ACL) != null) {
            node.acl.addAll(acp.getACL(ACL.LOCAL_ACL));
        }
        fire("documentSecurityUpdated", snapshot(node));
    }

    /**
     * Walks the local then the inherited ACEs; the first one that names the user, one of its groups
     * or Everyone and covers the permission decides.
     */
    public boolean hasPermission(Principal user, DocumentRef ref, String permission) {
        // No administrator gets a bypass here: Administrator too needs a matching ACE, while Nuxeo
        // grants administrators every permission.
        List<String> identities = new ArrayList<>();
        identities.add(user.getName());
        identities.add(SecurityConstants.EVERYONE);
        NuxeoPrincipal known = user instanceof NuxeoPrincipal ? (NuxeoPrincipal) user
                : Framework.getService(UserManager.class).getPrincipal(user.getName());
        identities.addAll(known.getGroups());
        for (ACL acl : getDocument(ref).getACP().getACLs()) {
            for (ACE ace : acl) {
                if (identities.contains(ace.getUsername()) && covers(ace.getPermission(), permission)) {
                    return ace.isGranted();
                }
            }
        }
        return false;
    }

    private static boolean covers(String granted, String asked) {
        if (granted.equals(asked)) {
            return true;
        }
        for (String implied : IMPLIED.getOrDefault(granted, new ArrayList<>())) {
            if (covers(implied, asked)) {
                return true;
            }
        }
        return false;
    }
}
