/*
 * Stand-in for the Nuxeo Java client: the base class of the client's entities, reduced to what
 * this project calls.
 */
package org.nuxeo.client.objects;

public abstract class Entity {

    protected final String entityType;

    public Entity(String entityType) {
        this.entityType = entityType;
    }
}
