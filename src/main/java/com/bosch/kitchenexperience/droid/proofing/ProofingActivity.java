/*
 * Lays out the proofing notification's title and subtext above a cancel-labelled button. Tapping
 * the button starts ProofingService with the DISABLE_PROOFING action and closes the screen.
 */
package com.bosch.kitchenexperience.droid.proofing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosch.kitchenexperience.droid.R;

/**
 * The screen the proofing notification opens: it says that proofing is on and stops it by sending
 * the service its own DISABLE_PROOFING action.
 */
public class ProofingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(this);
        title.setText(R.string.proofing_notification_title);
        layout.addView(title);

        TextView status = new TextView(this);
        status.setText(R.string.proofing_notification_subtext);
        layout.addView(status);

        Button stop = new Button(this);
        stop.setText(android.R.string.cancel);
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("dps.action.DISABLE_PROOFING");
                // setClass makes the intent explicit, so only ProofingService receives the action
                // string.
                intent.setClass(ProofingActivity.this, ProofingService.class);
                startService(intent);
                // The screen closes right after the request is sent, without waiting for the
                // service to act on it.
                finish();
            }
        });
        layout.addView(stop);

        setContentView(layout);
    }
}
