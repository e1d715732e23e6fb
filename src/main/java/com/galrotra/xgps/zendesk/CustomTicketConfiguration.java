/*
 * Supplies the subject and extra text for support tickets. The subject is always "ROAM Ticket".
 * The additional info lists device details and the app's version name and code, all read from the
 * Context passed to setContext, so setContext must be called first.
 */
package com.galrotra.xgps.zendesk;

import android.content.Context;

import com.zendesk.sdk.feedback.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.model.AppVersion;
import com.zendesk.sdk.model.DeviceInfo;

import java.util.Locale;

public class CustomTicketConfiguration extends BaseZendeskFeedbackConfiguration {

    private Context context;

    public void setContext(Context c) {
        context = c;
    }

    @Override
    public String getRequestSubject() {
        return String.format(Locale.US, "%s Ticket", "roam".toUpperCase());
    }

    @Override
    public String getAdditionalInfo() {
        AppVersion version = new AppVersion(context);
        return String.format(Locale.US, "Device Information:\n\n%s\n\nApp Information:\n\nVersion Name: %s\nVersion Code: %s",
                new DeviceInfo(context).toString(), version.getAppVersionName(), version.getAppVersionCode());
    }
}
