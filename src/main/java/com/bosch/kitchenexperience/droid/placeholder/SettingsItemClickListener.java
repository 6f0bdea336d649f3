package com.bosch.kitchenexperience.droid.placeholder;

import android.view.View;
import android.widget.AdapterView;

/**
 * {@link AdapterView.OnItemClickListener} for the list view items in
 * {@link TestSettingsFragment}
 */
class SettingsItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * Keeps a reference to the owning fragment for the lifetime of the listener.
     */
    final TestSettingsFragment fragment;

    SettingsItemClickListener(TestSettingsFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * A click toggles the setting at that position.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        fragment.toggleSetting(position);
    }

}
