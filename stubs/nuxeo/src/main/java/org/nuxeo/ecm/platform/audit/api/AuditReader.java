/*
 * Stand-in for the Nuxeo host: the audit store of document events, in memory.
 */
package org.nuxeo.ecm.platform.audit.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.event.impl.DocumentEventContext;

public class AuditReader {

    /**
     * Only these five event ids are recorded here; the real audit service records a wider set of
     * events, and that set is configurable.
     */
    private static final List<String> AUDITED = Arrays.asList("documentCreated", "documentModified", "documentRemoved",
            "documentMoved", "documentSecurityUpdated");

    private final List<LogEntry> entries = new ArrayList<>();

    public synchronized void log(String eventId, DocumentEventContext context) {
        if (!AUDITED.contains(eventId)) {
            return;
        }
        DocumentModel doc = context.getSourceDocument();
        LogEntry entry = new LogEntry();
        entry.id = entries.size() + 1;
        entry.eventId = eventId;
        entry.docUUID = doc.getId();
        entry.eventDate = new Date();
        entry.logDate = entry.eventDate;
        entry.repositoryId = context.getCoreSession().getRepositoryName();
        entry.docPath = doc.getPathAsString();
        entry.principalName = context.getPrincipal().getName();
        entry.docLifeCycle = doc.getCurrentLifeCycleState();
        entry.docType = doc.getType();
        entries.add(entry);
    }

    public synchronized List<LogEntry> getLogEntriesFor(String uuid, String repositoryId) {
        List<LogEntry> found = new ArrayList<>();
        for (LogEntry entry : entries) {
            if (entry.docUUID.equals(uuid) && entry.repositoryId.equals(repositoryId)) {
                found.add(entry);
            }
        }
        return found;
    }
}
