/*
 * Runs one download from a typed URL through DpsDownloadManager and shows its lifecycle callbacks
 * as text. The fragment keeps one current task in _task. Start releases the previous task and
 * creates a new one, the other buttons act on whatever task is current, and Cancel detaches it.
 * The callbacks arrive through the IDpsDownloadTaskResponse methods and are posted to the UI
 * thread by showStatus, which drops any that belong to a task that is no longer current.
 */
package com.bosch.kitchenexperience.droid.placeholder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.downloadmanager.DpsDownloadManager;
import com.bosch.kitchenexperience.droid.downloadmanager.DpsDownloadTask;
import com.bosch.kitchenexperience.droid.downloadmanager.DpsDownloadTaskStatus;
import com.bosch.kitchenexperience.droid.downloadmanager.IDpsDownloadTaskResponse;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;

/**
 * Debug panel for one {@link DpsDownloadManager} download: the URL typed in is downloaded to the
 * cache directory with start, pause, resume and cancel, and its progress and status are shown.
 */
public class TestDpsDownloadTaskFragment extends Fragment implements IDpsDownloadTaskResponse {

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    DpsDownloadManager _downloadManager;

    private DpsDownloadTask _task;
    private EditText _urlText;
    private TextView _statusText;

    public TestDpsDownloadTaskFragment() {
        // Injection runs in the constructor, so _threadUtils and _downloadManager are set before
        // any view or callback uses them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is built in code: the URL field, a row of four buttons, then the status line.
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        _urlText = new EditText(getActivity());
        _urlText.setHint("URL");
        layout.addView(_urlText);
        LinearLayout buttons = new LinearLayout(getActivity());
        buttons.addView(createButton("Start", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start();
            }
        }));
        buttons.addView(createButton("Pause", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pause and Resume do nothing until Start has produced a task.
                if (_task != null) {
                    _task.pause();
                }
            }
        }));
        buttons.addView(createButton("Resume", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_task != null) {
                    _task.resume();
                }
            }
        }));
        buttons.addView(createButton("Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_task != null) {
                    // The runnable tells only the tasks still attached, so a cancelled task hears
                    // nothing more and its own status is shown; what it told before is dropped.
                    _task.cancel();
                    _statusText.setText(_task.getStatus().toString());
                    _task = null;
                }
            }
        }));
        layout.addView(buttons);
        _statusText = new TextView(getActivity());
        layout.addView(_statusText);
        return layout;
    }

    private Button createButton(String text, View.OnClickListener listener) {
        Button button = new Button(getActivity());
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    private void start() {
        URL url;
        try {
            // A malformed URL shows the exception message and returns before the current task is
            // touched.
            url = new URL(_urlText.getText().toString());
        } catch (MalformedURLException e) {
            _statusText.setText(e.getMessage());
            return;
        }
        // Both files are in the cache directory under fixed names, so every Start reuses the same
        // two paths.
        File destination = new File(getActivity().getCacheDir(), "test_download");
        File temp = new File(getActivity().getCacheDir(), "test_download.tmp");
        // The old destination file is deleted before the new download starts, so a result from an
        // earlier run does not stay in place.
        destination.delete();
        // A finished download keeps its runnable for this destination until its task is released.
        if (_task != null) {
            _task.release();
        }
        // This fragment is passed as the response listener. When no task comes back, _task stays
        // null, no status is shown and the buttons do nothing.
        _task = _downloadManager.createDownload(url, temp, destination, null, null, null, null, false, this);
        if (_task != null) {
            _task.start();
        }
    }

    @Override
    public void onTaskStarted(DpsDownloadTask task) {
        showStatus(task, DpsDownloadTaskStatus.DOWNLOADING.toString());
    }

    @Override
    public void onTaskProgress(DpsDownloadTask task, long bytesDownloaded, long bytesTotal) {
        // The text is the status followed by the byte counts, such as 512/2048.
        showStatus(task, DpsDownloadTaskStatus.DOWNLOADING + " " + bytesDownloaded + "/" + bytesTotal);
    }

    @Override
    public void onTaskDone(DpsDownloadTask task, DpsDownloadTaskStatus status, Throwable error) {
        DpsLog.i(DpsLogCategory.TEST, "Test download done: %s", status);
        // With an error, its message follows the status after a colon.
        showStatus(task, error == null ? status.toString() : status + ": " + error.getMessage());
    }

    private void showStatus(final DpsDownloadTask task, final String status) {
        // The callbacks may come from any thread, so the text is only set inside a runnable posted
        // to the UI thread. The task and the text are captured as finals for that runnable.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Updates a cancelled or replaced task queued before do not replace the status.
                if (_statusText != null && task == _task) {
                    _statusText.setText(status);
                }
            }
        });
    }
}
