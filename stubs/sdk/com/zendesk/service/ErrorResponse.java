// Stand-in for the Zendesk SDK's ErrorResponse (com.zendesk.service): why a support service call failed.
package com.zendesk.service;

public class ErrorResponse {

    private final String reason;

    public ErrorResponse(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
