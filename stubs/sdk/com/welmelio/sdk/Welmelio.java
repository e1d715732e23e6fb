// Stand-in for the Welmelio push and in-app messaging SDK's entry point (com.welmelio.sdk): keeps the
// logged-in user's credentials and attributes, records the events the app tracks, and hands an
// in-app message given to handleInAppMessage (by a test or a push) to the registered listener.
// Nothing is sent anywhere.
package com.welmelio.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Welmelio {

    private static final Welmelio INSTANCE = new Welmelio();

    private final List<Event> events = new ArrayList<>();
    private final Map<String, String> userAttributes = new HashMap<>();
    private Map<String, String> credentials;
    private WelmelioInAppMessageListener inAppMessageListener;
    private boolean started;

    private Welmelio() {
    }

    public static Welmelio getInstance() {
        return INSTANCE;
    }

    public synchronized void start() {
        started = true;
    }

    public synchronized void stop() {
        started = false;
    }

    public IWelmelioUserCredentials createUserCredentials() {
        return new Credentials();
    }

    public synchronized void login(IWelmelioUserCredentials userCredentials) throws EmptyCredentialsException {
        Map<String, String> values = userCredentials instanceof Credentials
                ? ((Credentials) userCredentials).values : Collections.<String, String>emptyMap();
        boolean empty = true;
        for (String value : values.values()) {
            if (value != null && !value.isEmpty()) {
                empty = false;
            }
        }
        if (empty) {
            throw new EmptyCredentialsException("The user credentials hold no value");
        }
        credentials = new LinkedHashMap<>(values);
    }

    /** Forgets the user: credentials and attributes. */
    public synchronized void logout() {
        credentials = null;
        userAttributes.clear();
    }

    public synchronized void setUserAttributes(Map<String, String> attributes) {
        userAttributes.putAll(attributes);
    }

    public synchronized void trackEvent(String name) {
        events.add(new Event(name, Collections.<String, String>emptyMap()));
    }

    public synchronized void track(Event event) {
        events.add(event);
    }

    public synchronized void registerInAppMessageListener(WelmelioInAppMessageListener listener) {
        inAppMessageListener = listener;
    }

    public synchronized void unregisterInAppMessageListener() {
        inAppMessageListener = null;
    }

    /**
     * Hands an in-app message to the registered listener, on the main thread.
     * @return false if no listener is registered (the message is dropped)
     */
    public boolean handleInAppMessage(final String message, final Bundle extras) {
        final WelmelioInAppMessageListener listener;
        synchronized (this) {
            listener = inAppMessageListener;
        }
        if (listener == null) {
            return false;
        }
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                listener.onInAppMessageReceived(message, extras != null ? extras : new Bundle());
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            delivery.run();
        } else {
            new Handler(Looper.getMainLooper()).post(delivery);
        }
        return true;
    }

    private static final class Credentials implements IWelmelioUserCredentials {
        private final Map<String, String> values = new LinkedHashMap<>();

        @Override
        public void add(String key, String value) {
            values.put(key, value);
        }
    }
}
