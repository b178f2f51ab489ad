package com.galrilix.clade.nuxeo.elasticsearch.mapping;

public class MarcXMLESMapper {

    private static MarcXMLESMapper instance;

    private MarcXMLESMapper() {
    }

    public MarcXMLESMapper getInstance() {
        synchronized (this) {
            // Creates the shared instance on first call; later calls reuse it.
            if (instance == null)
                instance = new MarcXMLESMapper();
        }
        return instance;
    }
}
