/*
 * Stand-in for the Nuxeo host: string key/value pairs given to an operation.
 */
package org.nuxeo.ecm.automation.core.util;

import java.util.HashMap;

public class Properties extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;
}
