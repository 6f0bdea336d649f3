/*
 * Shows a dialog that lists storage locations, one radio row each, and stores the user's pick as
 * the selected location. Injection runs in the constructor, so the injected fields are set before
 * onCreate subscribes a handler to the storage-changed signal; onDestroy removes that handler.
 * Each refresh loads the locations on the background executor and hands the list back on the UI
 * thread, where the adapter is notified. A row's radio is checked when its volume id equals the
 * stored selection. A click stores that location's volume id and capacity, or nulls for internal
 * storage, and then closes the dialog.
 */
package com.bosch.kitchenexperience.droid.library.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.utils.FileUtils;
import com.bosch.kitchenexperience.droid.utils.PreferencesService;
import com.bosch.kitchenexperience.droid.utils.StorageLocation;
import com.bosch.kitchenexperience.droid.utils.StorageUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Objects;

import java.util.List;

import javax.inject.Inject;

public class StorageSelectorFragment extends DialogFragment
        implements AdapterView.OnItemClickListener
{
    @Inject
    BackgroundExecutor _executor;

    @Inject
    StorageUtils _storageUtils;

    @Inject
    FileUtils _fileUtils;

    @Inject
    PreferencesService _preferencesService;

    /**
     * Runs whenever the storage signal fires, reloading the list so it shows the current locations
     * while the dialog is open.
     */
    private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(final Void t)
        {
            refreshUi();
        }
    };

    /**
     * Written in refreshUi and read by the adapter, both on the UI thread; null
     * until the first refresh, which getCount treats as an empty list.
     */
    private List<StorageLocation> _locations;
    /**
     * Serves rows straight from _locations, so it only shows new data after refreshUi swaps the
     * list and calls notifyDataSetChanged.
     */
    BaseAdapter _storageAdapter = new BaseAdapter()
    {
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent)
        {
            ViewHolder holder;
            // Inflates and looks up the three views only for a new row; a recycled row reuses the
            // holder kept in its tag.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.simple_list_item_2_single_choice, parent, false);

                holder = new ViewHolder();
                holder.titleView = (TextView)convertView.findViewById(R.id.text1);
                holder.sizeView = (TextView)convertView.findViewById(R.id.text2);
                holder.radioButton = (RadioButton)convertView.findViewById(R.id.radio);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }
            final StorageLocation location = (StorageLocation)getItem(position);
            // External rows show total capacity: getReadableFileSize returns a pair whose first
            // and second fill the format string's two slots, such as a value and its unit.
            if (location.isInternal())
            {
                holder.titleView.setText(R.string.storage_location_internal);
            }
            else
            {
                holder.titleView.setText(String.format(getResources().getString(R.string.storage_location_external), _fileUtils.getReadableFileSize(location.getTotalBytes()).first, _fileUtils.getReadableFileSize(location.getTotalBytes()).second));
            }

            // A location that cannot be written to shows the removed text and is drawn at 40%
            // opacity; isEnabled also makes it unclickable.
            if (location.canWrite())
            {
                holder.sizeView.setText(String.format(getResources().getString(R.string.storage_location_free_space), _fileUtils.getReadableFileSize(location.getFreeBytes()).first, _fileUtils.getReadableFileSize(location.getFreeBytes()).second));
                convertView.setAlpha(1);
            }
            else
            {
                holder.sizeView.setText(getResources().getString(R.string.storage_location_removed));
                convertView.setAlpha(0.4f);
            }

            // Objects.equal treats two nulls as equal, so a null stored selection checks any row
            // whose volume id is also null, matching how onItemClick records an internal choice.
            if (Objects.equal(location.getVolumeId(), _storageUtils.getSelectedLocationVolumeId()))
            {
                holder.radioButton.setChecked(true);
            }
            else
            {
                holder.radioButton.setChecked(false);
            }

            return convertView;
        }

        @Override
        public long getItemId(final int position)
        {
            // The id is just the position, so it does not follow a location across refreshes.
            return position;
        }

        @Override
        public Object getItem(final int position)
        {
            return _locations.get(position);
        }

        @Override
        public int getCount()
        {
            // Before the first refresh the list is null and the adapter reports zero rows, so
            // getItem is not reached with a null list.
            return _locations == null ? 0 : _locations.size();
        }

        @Override
        public boolean isEnabled(final int position)
        {
            // Returning false here keeps onItemClick from ever receiving a location that cannot be
            // written to.
            return ((StorageLocation)getItem(position)).canWrite();
        }
    };

    public StorageSelectorFragment()
    {
        // Injecting here means _storageUtils and the other fields are ready before onCreate
        // touches them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The handler is added here and removed in onDestroy.
        _storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Removing the handler stops the signal from calling refreshUi on a destroyed fragment.
        _storageUtils.getStorageChangedSignal().remove(_storageChangedHandler);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The first load waits for the activity, because refreshUi posts its result through
        // getActivity().
        refreshUi();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        // The list starts empty and fills in once the background refresh finishes.
        ListView listView = (ListView)LayoutInflater.from(getActivity()).inflate(R.layout.storage_selector, null);;
        listView.setAdapter(_storageAdapter);
        listView.setOnItemClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.storage_location_dialog_title);
        builder.setView(listView);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View v, final int position, final long id)
    {
        final StorageLocation location = (StorageLocation)_storageAdapter.getItem(position);
        // Internal storage is stored as a null volume id and null capacity; any other location
        // stores its volume id and total bytes.
        if (location.isInternal())
        {
            _storageUtils.setSelectedLocationVolumeId(null);
            _storageUtils.setSelectedLocationCapacity(null);
        }
        else
        {
            _storageUtils.setSelectedLocationVolumeId(location.getVolumeId());
            _storageUtils.setSelectedLocationCapacity(location.getTotalBytes());
        }
        // Allowing state loss lets the dialog close even if the activity has already saved its
        // state.
        dismissAllowingStateLoss();
    }

    private void refreshUi()
    {
        // getLocations runs on the executor to keep it off the UI thread; only the posted runnable
        // writes _locations, so the adapter reads it on one thread.
        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                final List<StorageLocation> locations = _storageUtils.getLocations();
                // If the fragment was detached while loading, the result is dropped.
                if (isAdded())
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            _locations = locations;
                            _storageAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    /**
     * Caches the title, size and radio views of one row, stored as that row's tag.
     */
    class ViewHolder
    {
        TextView titleView;
        TextView sizeView;
        RadioButton radioButton;
    }
}
