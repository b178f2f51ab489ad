/*
 * Stand-in for the Nuxeo host: the version increment asked for when a document is saved.
 */
package org.nuxeo.ecm.core.api;

public enum VersioningOption {
    NONE, MINOR, MAJOR
}
