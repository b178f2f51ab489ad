/*
 * Stand-in for the Nuxeo host: a reference to a document by its path.
 */
package org.nuxeo.ecm.core.api;

import java.util.Objects;

public class PathRef implements DocumentRef {

    public final String value;

    public PathRef(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PathRef && Objects.equals(value, ((PathRef) other).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
