/*
 * Stand-in for the Nuxeo host: NXQL names and literal escaping, matching the parser of NXQLQuery.
 */
package org.nuxeo.ecm.core.query.sql;

public final class NXQL {

    public static final String ECM_MIXINTYPE = "ecm:mixinType";

    public static final String ECM_ISCHECKEDINVERSION = "ecm:isCheckedInVersion";

    public static final String ECM_LIFECYCLESTATE = "ecm:currentLifeCycleState";

    private NXQL() {
    }

    /** The value as a quoted NXQL string literal. */
    public static String escapeString(String value) {
        return "'" + escapeStringInner(value) + "'";
    }

    /** The value escaped for use between the quotes of an NXQL string literal. */
    public static String escapeStringInner(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
