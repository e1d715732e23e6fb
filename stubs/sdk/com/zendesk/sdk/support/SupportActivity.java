// Stand-in for the Zendesk SDK's SupportActivity (com.zendesk.sdk.support): a plain help screen (built
// in code) started by its Builder, showing what was asked for (the categories, or the articles of a
// section) and a "Contact us" button that opens ContactZendeskActivity with the builder's contact
// configuration. No help-center content is fetched.
package com.zendesk.sdk.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendesk.sdk.feedback.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;

public class SupportActivity extends Activity {

    private static final String EXTRA_SECTION_ID = "com.zendesk.sdk.support.SECTION_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Help");

        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        long sectionId = getIntent().getLongExtra(EXTRA_SECTION_ID, -1L);
        TextView heading = new TextView(this);
        heading.setText(sectionId >= 0 ? "Help articles (section " + sectionId + ")" : "Help categories");
        layout.addView(heading);

        Button contact = new Button(this);
        contact.setText("Contact us");
        contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SupportActivity.this, ContactZendeskActivity.class);
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    intent.putExtras(extras);
                }
                startActivity(intent);
            }
        });
        layout.addView(contact);

        setContentView(layout);
    }

    public static class Builder {
        private BaseZendeskFeedbackConfiguration contactConfiguration;
        private long sectionId = -1L;

        public Builder withContactConfiguration(BaseZendeskFeedbackConfiguration configuration) {
            contactConfiguration = configuration;
            return this;
        }

        public Builder listCategories() {
            sectionId = -1L;
            return this;
        }

        public Builder listArticles(long sectionId) {
            this.sectionId = sectionId;
            return this;
        }

        /** The contact configuration is read here, so the activity holds only its strings. */
        public void show(Context context) {
            Intent intent = new Intent(context, SupportActivity.class);
            if (sectionId >= 0) {
                intent.putExtra(EXTRA_SECTION_ID, sectionId);
            }
            if (contactConfiguration != null) {
                intent.putExtra(ContactZendeskActivity.EXTRA_SUBJECT, contactConfiguration.getRequestSubject());
                intent.putExtra(ContactZendeskActivity.EXTRA_ADDITIONAL_INFO, contactConfiguration.getAdditionalInfo());
            }
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
