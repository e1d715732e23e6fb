// Stand-in for the Zendesk SDK's ContactZendeskActivity (com.zendesk.sdk.feedback.ui): a plain screen
// (built in code) where the user writes a message that goes out as a support ticket through
// ZendeskConfig's request provider. The subject and additional information come from the starting
// intent's extras, when SupportActivity passes a contact configuration.
package com.zendesk.sdk.feedback.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

public class ContactZendeskActivity extends Activity {

    public static final String EXTRA_SUBJECT = "com.zendesk.sdk.feedback.SUBJECT";
    public static final String EXTRA_ADDITIONAL_INFO = "com.zendesk.sdk.feedback.ADDITIONAL_INFO";

    private static final String DEFAULT_SUBJECT = "Feedback";

    private EditText message;
    private Button send;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Contact us");

        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView prompt = new TextView(this);
        prompt.setText("How can we help you?");
        layout.addView(prompt);

        message = new EditText(this);
        message.setMinLines(5);
        message.setGravity(Gravity.TOP | Gravity.START);
        layout.addView(message, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        send = new Button(this);
        send.setText("Send");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        layout.addView(send);

        status = new TextView(this);
        layout.addView(status);

        setContentView(layout);
    }

    private void sendMessage() {
        String text = message.getText().toString().trim();
        if (text.isEmpty()) {
            status.setText("Please enter a message.");
            return;
        }

        String subject = getIntent().getStringExtra(EXTRA_SUBJECT);
        String additionalInfo = getIntent().getStringExtra(EXTRA_ADDITIONAL_INFO);

        CreateRequest request = new CreateRequest();
        request.setSubject(TextUtils.isEmpty(subject) ? DEFAULT_SUBJECT : subject);
        request.setDescription(TextUtils.isEmpty(additionalInfo) ? text : text + "\n\n" + additionalInfo);

        send.setEnabled(false);
        status.setText("Sending…");
        ZendeskConfig.INSTANCE.provider().requestProvider().createRequest(request, new ZendeskCallback<CreateRequest>() {
            @Override
            public void onSuccess(CreateRequest result) {
                if (isFinishing()) {
                    return;
                }
                Toast.makeText(ContactZendeskActivity.this, "Your message was sent.", Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onError(ErrorResponse errorResponse) {
                if (isFinishing()) {
                    return;
                }
                send.setEnabled(true);
                status.setText("The message could not be sent: " + errorResponse.getReason());
            }
        });
    }
}
