// Stand-in for the Zendesk SDK's provider store (what ZendeskConfig.provider() returns): gives out the
// request provider that sends support tickets.
package com.zendesk.sdk.network.impl;

import com.zendesk.sdk.network.RequestProvider;

public final class ProviderStore {

    private final RequestProvider requestProvider;

    ProviderStore(ZendeskConfig config) {
        requestProvider = new TicketRequestProvider(config);
    }

    public RequestProvider requestProvider() {
        return requestProvider;
    }
}
