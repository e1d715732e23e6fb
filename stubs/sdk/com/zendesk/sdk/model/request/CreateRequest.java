// Stand-in for the Zendesk SDK's CreateRequest (com.zendesk.sdk.model.request): a support ticket to
// create; the answer of RequestProvider.createRequest also carries the id the service gave it.
package com.zendesk.sdk.model.request;

public class CreateRequest {

    private String id;
    private String subject;
    private String description;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
