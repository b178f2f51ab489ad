/*
 * Stand-in for the Nuxeo host: a reference to a document by its id.
 */
package org.nuxeo.ecm.core.api;

import java.util.Objects;

public class IdRef implements DocumentRef {

    public final String value;

    public IdRef(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IdRef && Objects.equals(value, ((IdRef) other).value);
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
