/*
 * Stand-in for the Nuxeo host: the runtime. On first use it creates the services and loads the
 * bundles found on the class path (BundleLoader). It also keeps the stack of logged-in users; with
 * nobody logged in, the caller is Administrator.
 */
package org.nuxeo.runtime.api;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.nuxeo.ecm.automation.AutomationService;
import org.nuxeo.ecm.automation.jaxrs.io.documents.JsonESDocumentWriter;
import org.nuxeo.ecm.core.api.NuxeoPrincipal;
import org.nuxeo.ecm.core.api.repository.RepositoryManager;
import org.nuxeo.ecm.core.event.EventService;
import org.nuxeo.ecm.core.schema.SchemaManager;
import org.nuxeo.ecm.platform.audit.api.AuditReader;
import org.nuxeo.ecm.platform.usermanager.UserManager;
import org.nuxeo.elasticsearch.api.ElasticSearchService;
import org.nuxeo.runtime.RuntimeService;

public final class Framework {

    private static Map<Class<?>, Object> services;

    private static RuntimeService runtime;

    private static final Deque<NuxeoPrincipal> LOGINS = new ArrayDeque<>();

    private Framework() {
    }

    private static synchronized Map<Class<?>, Object> services() {
        if (services == null) {
            services = new HashMap<>();
            runtime = new RuntimeService();
            services.put(SchemaManager.class, new SchemaManager());
            services.put(EventService.class, new EventService());
            services.put(AutomationService.class, new AutomationService());
            services.put(JsonESDocumentWriter.class, new JsonESDocumentWriter());
            BundleLoader.load(services);
            services.put(UserManager.class, new UserManager());
            services.put(RepositoryManager.class, new RepositoryManager());
            services.put(AuditReader.class, new AuditReader());
            services.put(ElasticSearchService.class, new ElasticSearchService());
        }
        return services;
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(services().get(type));
    }

    public static RuntimeService getRuntime() {
        services();
        return runtime;
    }

    public static String getProperty(String name) {
        return getRuntime().getProperty(name);
    }

    public static String getProperty(String name, String defaultValue) {
        return getRuntime().getProperty(name, defaultValue);
    }

    /**
     * Forgets every document, user, audit entry, runtime property and login, keeping the loaded
     * bundles: the host restarted on the same class path.
     */
    public static synchronized void reset() {
        services();
        runtime = new RuntimeService();
        services.put(UserManager.class, new UserManager());
        services.put(RepositoryManager.class, new RepositoryManager());
        services.put(AuditReader.class, new AuditReader());
        LOGINS.clear();
    }

    /** The user of the current call. */
    public static synchronized NuxeoPrincipal getPrincipal() {
        return LOGINS.isEmpty() ? getService(UserManager.class).getPrincipal("Administrator") : LOGINS.peek();
    }

    public static synchronized int getLoginDepth() {
        return LOGINS.size();
    }

    /** Ends the logins made after the given depth. */
    public static synchronized void logoutTo(int depth) {
        while (LOGINS.size() > depth) {
            LOGINS.pop();
        }
    }

    /** Logs the user in; the returned context logs it out, and login() again does nothing. */
    public static LoginContext loginAsUser(String username) throws LoginException {
        LoginContext context = new UserLoginContext(getService(UserManager.class).getPrincipal(username));
        context.login();
        return context;
    }

    private static class UserLoginContext extends LoginContext {

        private final NuxeoPrincipal principal;

        private boolean loggedIn;

        UserLoginContext(NuxeoPrincipal principal) throws LoginException {
            // The LoginContext constructor throws when the configuration has no entry for the
            // given name, so one entry is supplied; login and logout below are overridden to push
            // or remove the principal and run no JAAS login module.
            super("nuxeo", new Subject(), null, new Configuration() {
                @Override
                public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                    return new AppConfigurationEntry[] { new AppConfigurationEntry(UserLoginContext.class.getName(),
                            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap<String, Object>()) };
                }
            });
            this.principal = principal;
        }

        @Override
        public void login() {
            synchronized (Framework.class) {
                if (!loggedIn) {
                    LOGINS.push(principal);
                    loggedIn = true;
                }
            }
        }

        @Override
        public void logout() {
            synchronized (Framework.class) {
                if (loggedIn) {
                    // Unlike a plain LoginContext, this removes the principal wherever it sits in
                    // the login stack, not only from the top.
                    LOGINS.remove(principal);
                    loggedIn = false;
                }
            }
        }
    }
}
