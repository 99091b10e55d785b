// Stand-in for the Facebook SDK 3 GraphUser: the properties of the signed-in account, as the
// Request stand-in answers them; written from the project's callers.
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

public class GraphUser {
    private final Map<String, Object> properties;

    public GraphUser(Map<String, Object> properties) {
        this.properties = new HashMap<>(properties);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }
}
