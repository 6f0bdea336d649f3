/*
 * Shows each TestSetting as a checkable row and turns a click into a startService call. Each row's
 * check is read from preferences when the view is built. The list position doubles as the enum
 * ordinal, because the adapter lists TestSetting.values() in that order.
 */
package com.bosch.kitchenexperience.droid.placeholder;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.content.MemoryManager;
import com.bosch.kitchenexperience.droid.utils.PreferencesService;

import javax.inject.Inject;

/**
 * Lists the {@link TestSetting} toggles, checked as stored. A click sends the setting to
 * {@link TestService} as its action, and the service flips the stored value and its notification.
 */
public class TestSettingsFragment extends Fragment {

    @Inject
    PreferencesService _preferencesService;

    @Inject
    MemoryManager _memoryManager;

    public TestSettingsFragment() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        list.setAdapter(new ArrayAdapter<TestSetting>(getActivity(), android.R.layout.simple_list_item_multiple_choice, TestSetting.values()));
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        for (TestSetting setting : TestSetting.values()) {
            // The preference key is the setting's name field, and the row is unchecked when
            // nothing is stored.
            list.setItemChecked(setting.ordinal(), _preferencesService.getBoolean(setting.name, false));
        }
        list.setOnItemClickListener(new SettingsItemClickListener(this));
        return list;
    }

    void toggleSetting(int position) {
        // The intent's action is the setting's toString, and setClass makes the intent explicit to
        // TestService. In multiple-choice mode the list flips its own check on a click, so the row
        // and the stored value change separately.
        Intent intent = new Intent(TestSetting.values()[position].toString());
        intent.setClass(getActivity(), TestService.class);
        getActivity().startService(intent);
    }
}
