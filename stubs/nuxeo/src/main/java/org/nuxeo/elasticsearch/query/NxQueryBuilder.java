/*
 * Stand-in for the Nuxeo host: an NXQL search with its session and limit.
 */
package org.nuxeo.elasticsearch.query;

import org.nuxeo.ecm.core.api.CoreSession;

public class NxQueryBuilder {

    private final CoreSession session;

    private String nxql;

    private int limit;

    public NxQueryBuilder(CoreSession session) {
        this.session = session;
    }

    public NxQueryBuilder nxql(String nxql) {
        this.nxql = nxql;
        return this;
    }

    public NxQueryBuilder limit(int limit) {
        this.limit = limit;
        return this;
    }

    public CoreSession getSession() {
        return session;
    }

    public String getNxql() {
        return nxql;
    }

    public int getLimit() {
        return limit;
    }
}
