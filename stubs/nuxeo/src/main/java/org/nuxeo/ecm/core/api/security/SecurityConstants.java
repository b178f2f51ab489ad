/*
 * Stand-in for the Nuxeo host: principal and permission names.
 */
package org.nuxeo.ecm.core.api.security;

public final class SecurityConstants {

    public static final String EVERYONE = "Everyone";

    public static final String EVERYTHING = "Everything";

    public static final String READ_WRITE = "ReadWrite";

    public static final String READ = "Read";

    public static final String WRITE = "Write";

    public static final String READ_PROPERTIES = "ReadProperties";

    public static final String WRITE_PROPERTIES = "WriteProperties";

    public static final String REMOVE = "Remove";

    private SecurityConstants() {
    }
}
