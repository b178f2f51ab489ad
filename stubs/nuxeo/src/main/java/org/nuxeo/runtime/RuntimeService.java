/*
 * Stand-in for the Nuxeo host: the runtime's properties, seeded from the Java system properties.
 */
package org.nuxeo.runtime;

import java.util.Properties;

public class RuntimeService {

    private final Properties properties = new Properties();

    public RuntimeService() {
        properties.putAll(System.getProperties());
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    public String getProperty(String name, String defaultValue) {
        return properties.getProperty(name, defaultValue);
    }

    public void setProperty(String name, Object value) {
        properties.setProperty(name, String.valueOf(value));
    }
}
