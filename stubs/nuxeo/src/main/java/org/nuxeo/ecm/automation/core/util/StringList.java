/*
 * Stand-in for the Nuxeo host: a list of strings given to an operation.
 */
package org.nuxeo.ecm.automation.core.util;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {

    private static final long serialVersionUID = 1L;
}
