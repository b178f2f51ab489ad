/*
 * Stand-in for the Nuxeo host: opens a session on a repository for the current user.
 */
package org.nuxeo.ecm.core.api;

import org.nuxeo.ecm.core.api.repository.RepositoryManager;
import org.nuxeo.runtime.api.Framework;

public final class CoreInstance {

    private CoreInstance() {
    }

    public static CoreSession openCoreSession(String repositoryName) {
        RepositoryManager manager = Framework.getService(RepositoryManager.class);
        String name = repositoryName == null ? manager.getDefaultRepositoryName() : repositoryName;
        return new CoreSession(manager.getRepository(name), Framework.getPrincipal());
    }
}
