/*
 * Stand-in for the Nuxeo host: the search service. There is no index: a search runs its NXQL on the
 * repository of its session, with its limit.
 */
package org.nuxeo.elasticsearch.api;

import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.elasticsearch.query.NxQueryBuilder;

public class ElasticSearchService {

    public DocumentModelList query(NxQueryBuilder query) {
        return query.getSession().query(query.getNxql(), null, query.getLimit());
    }
}
