/*
 * Builds a vertical layout in code with two containers and fills them with the download panel and
 * the settings list in a single fragment transaction.
 */
package com.bosch.kitchenexperience.droid.placeholder;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.bosch.kitchenexperience.droid.utils.DpsActivity;

/**
 * Debug host opened by the TestService notification and the drawer's test item: the test setting
 * toggles above a single-download test panel.
 */
public class TestActivity extends DpsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout downloadContainer = new FrameLayout(this);
        // Generated ids give each container a distinct id, which the fragment transaction needs to
        // place each fragment in its own container.
        downloadContainer.setId(View.generateViewId());
        FrameLayout settingsContainer = new FrameLayout(this);
        settingsContainer.setId(View.generateViewId());
        layout.addView(downloadContainer);
        // The settings container gets height 0 and weight 1, so it takes all the space the
        // download panel leaves, while the panel keeps its wrapped height.
        layout.addView(settingsContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        getSupportFragmentManager().beginTransaction()
                .replace(downloadContainer.getId(), new TestDpsDownloadTaskFragment())
                .replace(settingsContainer.getId(), new TestSettingsFragment())
                .commit();
    }
}
