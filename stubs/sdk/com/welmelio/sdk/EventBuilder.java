// Stand-in for the Welmelio SDK's EventBuilder (com.welmelio.sdk): builds a named event with
// properties, for Welmelio.track.
package com.welmelio.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventBuilder {

    private final String name;
    private final Map<String, String> properties = new LinkedHashMap<>();

    public EventBuilder(String name) {
        this.name = name;
    }

    public EventBuilder addProperty(String key, String value) {
        properties.put(key, value);
        return this;
    }

    public Event build() {
        return new Event(name, properties);
    }
}
