/*
 * Stand-in for the Nuxeo host: facet names the host itself gives meaning to.
 */
package org.nuxeo.ecm.core.schema;

public final class FacetNames {

    public static final String FOLDERISH = "Folderish";

    public static final String HIDDEN_IN_NAVIGATION = "HiddenInNavigation";

    private FacetNames() {
    }
}
