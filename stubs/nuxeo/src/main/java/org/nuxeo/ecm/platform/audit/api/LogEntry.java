/*
 * Stand-in for the Nuxeo host: one audit entry about a document event.
 */
package org.nuxeo.ecm.platform.audit.api;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LogEntry {

    long id;

    String eventId;

    String docUUID;

    Date eventDate;

    String repositoryId;

    String docPath;

    String category = "eventDocumentCategory";

    String principalName;

    String docLifeCycle;

    String docType;

    String comment;

    Date logDate;

    public long getId() {
        return id;
    }

    public String getEventId() {
        return eventId;
    }

    public String getDocUUID() {
        return docUUID;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    public String getDocPath() {
        return docPath;
    }

    public String getCategory() {
        return category;
    }

    public String getPrincipalName() {
        return principalName;
    }

    public String getDocLifeCycle() {
        return docLifeCycle;
    }

    public String getDocType() {
        return docType;
    }

    public String getComment() {
        return comment;
    }

    public String getPreprocessedComment() {
        return comment;
    }

    public Date getLogDate() {
        return logDate;
    }

    /**
     * This stub always returns a new empty map, whereas the real LogEntry returns the extended
     * infos stored with the entry.
     */
    public Map<String, Serializable> getExtendedInfos() {
        return new HashMap<>();
    }
}
