// Stand-in for the Zendesk SDK's ZendeskConfig (com.zendesk.sdk.network.impl): holds the URL of the
// support-ticket service, given at the app's start through init, and the identity of the user.
package com.zendesk.sdk.network.impl;

import com.zendesk.sdk.model.access.Identity;

public enum ZendeskConfig {
    INSTANCE;

    private final ProviderStore providerStore = new ProviderStore(this);
    private volatile String url;
    private volatile Identity identity;

    /** @param url where RequestProvider.createRequest posts its tickets */
    public void init(String url) {
        this.url = url;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public ProviderStore provider() {
        return providerStore;
    }

    String getUrl() {
        return url;
    }

    Identity getIdentity() {
        return identity;
    }
}
