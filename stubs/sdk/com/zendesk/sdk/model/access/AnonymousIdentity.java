// Stand-in for the Zendesk SDK's AnonymousIdentity (com.zendesk.sdk.model.access): a user known by
// e-mail, name and the app's own user id, sent along with each support ticket.
package com.zendesk.sdk.model.access;

public class AnonymousIdentity implements Identity {

    private final String email;
    private final String name;
    private final String externalId;

    private AnonymousIdentity(Builder builder) {
        email = builder.email;
        name = builder.name;
        externalId = builder.externalId;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getExternalId() {
        return externalId;
    }

    public static class Builder {
        private String email;
        private String name;
        private String externalId;

        public Builder withEmailIdentifier(String email) {
            this.email = email;
            return this;
        }

        public Builder withNameIdentifier(String name) {
            this.name = name;
            return this;
        }

        public Builder withExternalIdentifier(String externalId) {
            this.externalId = externalId;
            return this;
        }

        public Identity build() {
            return new AnonymousIdentity(this);
        }
    }
}
