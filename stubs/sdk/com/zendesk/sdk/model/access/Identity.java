// Stand-in for the Zendesk SDK's Identity (com.zendesk.sdk.model.access): who the support tickets
// come from.
package com.zendesk.sdk.model.access;

public interface Identity {
}
