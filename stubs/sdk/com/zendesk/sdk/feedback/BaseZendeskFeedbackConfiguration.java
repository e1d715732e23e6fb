// Stand-in for the Zendesk SDK's BaseZendeskFeedbackConfiguration (com.zendesk.sdk.feedback): what a
// ticket sent from the contact screen is titled and what it carries besides the user's message.
package com.zendesk.sdk.feedback;

public abstract class BaseZendeskFeedbackConfiguration {

    public abstract String getRequestSubject();

    public abstract String getAdditionalInfo();
}
