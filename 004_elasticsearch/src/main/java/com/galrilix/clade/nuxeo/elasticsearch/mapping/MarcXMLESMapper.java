/*
 * Provides one lazily created mapper instance, shared by every caller through a class-locked
 * accessor.
 */
package com.galrilix.clade.nuxeo.elasticsearch.mapping;

public class MarcXMLESMapper {

    private static MarcXMLESMapper instance;

    private MarcXMLESMapper() {
    }

    public static MarcXMLESMapper getInstance() {
        // The class lock makes the null check and creation atomic, so concurrent first calls still
        // build only one instance.
        synchronized (MarcXMLESMapper.class) {
            if (instance == null)
                instance = new MarcXMLESMapper();
        }
        return instance;
    }
}
