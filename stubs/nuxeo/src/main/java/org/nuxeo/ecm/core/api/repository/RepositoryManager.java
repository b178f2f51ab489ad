/*
 * Stand-in for the Nuxeo host: the in-memory repositories, one per name, created on first use.
 */
package org.nuxeo.ecm.core.api.repository;

import java.util.HashMap;
import java.util.Map;

import org.nuxeo.ecm.core.api.Repository;

public class RepositoryManager {

    private final Map<String, Repository> repositories = new HashMap<>();

    public String getDefaultRepositoryName() {
        return "default";
    }

    public synchronized Repository getRepository(String name) {
        return repositories.computeIfAbsent(name, Repository::new);
    }
}
