// Stand-in for the Welmelio SDK's tracked event (what EventBuilder.build returns, and what
// Welmelio.track and trackEvent record): a name and its properties.
package com.welmelio.sdk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Event {

    private final String name;
    private final Map<String, String> properties;

    Event(String name, Map<String, String> properties) {
        this.name = name;
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
