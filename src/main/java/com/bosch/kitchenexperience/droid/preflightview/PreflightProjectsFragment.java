/*
 * Shows a loading spinner until the preflight model first dispatches its account list, then a grid
 * built from a flat item list. The handler flattens the accounts off the UI thread. A posted
 * runnable then swaps the contents of _items and calls showProjectView, which hides the spinner,
 * ends any pull-to-refresh and notifies the adapter. The adapter holds the same _items list, so
 * that list is changed only on the UI thread. The handler is registered before the first
 * refreshAccounts call and removed in onDestroyView.
 */
package com.bosch.kitchenexperience.droid.preflightview;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.model.preflight.MasterAccount;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * The preflight project list: a pull-to-refresh grid of master accounts, each followed by its
 * projects, rebuilt whenever the model dispatches a refreshed account list. The refresh listener,
 * span lookup and show runnable are the nested classes RefreshListener, ProjectSpanSizeLookup and
 * ShowProjectViewRunnable.
 */
public class PreflightProjectsFragment extends Fragment {

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    PreflightModel _preflightModel;

    /**
     * Package-private so the nested span lookup can ask it for view types. It is set in
     * onCreateView.
     */
    PreflightProjectsAdapter _projectsAdapter;

    /**
     * Shared with the adapter, which reads it directly. Its contents are replaced, but the field
     * itself is never reassigned.
     */
    private final List<Object> _items = new ArrayList<Object>();
    private SwipeRefreshLayout _refreshLayout;
    private ProgressBar _loadingView;

    /**
     * Held in a field because signals keep their handlers weakly.
     */
    private final Signal.Handler<List<MasterAccount>> _accountsRefreshedHandler = new Signal.Handler<List<MasterAccount>>() {
        @Override
        public void onDispatch(List<MasterAccount> accounts) {
            // Items are built in a new list first, so the list the adapter reads is untouched
            // until the UI thread swaps its contents.
            final List<Object> items = new ArrayList<Object>();
            if (accounts == null || accounts.isEmpty()) {
                items.add(new PreflightProjectsAdapter.NoAccountsError());
            } else {
                // Each account is followed by its publications in order, or by one
                // NoProjectsError. For example, account A with two publications and account B with
                // none give A, A's two publications, B, NoProjectsError. A null or empty account
                // list gives a single NoAccountsError.
                for (MasterAccount account : accounts) {
                    items.add(account);
                    if (account.getPublications().isEmpty()) {
                        items.add(new PreflightProjectsAdapter.NoProjectsError());
                    } else {
                        items.addAll(account.getPublications());
                    }
                }
            }
            _threadUtils.runOnUiThread(new ShowProjectViewRunnable(PreflightProjectsFragment.this) {
                @Override
                public void run() {
                    // Clearing and refilling in place keeps the adapter's reference valid.
                    // super.run then shows the view.
                    _items.clear();
                    _items.addAll(items);
                    super.run();
                }
            });
        }
    };

    public PreflightProjectsFragment() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Tablets get three columns and other devices two. The same count goes to the span lookup,
        // so full-width rows span exactly the grid's width.
        int columns = MainApplication.isTablet() ? 3 : 2;
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);
        _projectsAdapter = new PreflightProjectsAdapter(getActivity(), _items);
        layoutManager.setSpanSizeLookup(new ProjectSpanSizeLookup(this, columns));

        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(_projectsAdapter);

        _refreshLayout = new SwipeRefreshLayout(getActivity());
        _refreshLayout.setOnRefreshListener(new RefreshListener(this));
        _refreshLayout.addView(recyclerView);
        // The grid stays hidden until the first account list arrives; until then only the centred
        // spinner shows.
        _refreshLayout.setVisibility(View.GONE);

        _loadingView = new ProgressBar(getActivity());
        _loadingView.setIndeterminate(true);

        FrameLayout root = new FrameLayout(getActivity());
        root.addView(_refreshLayout);
        root.addView(_loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));

        // Registering before refreshAccounts means the dispatch that this call leads to reaches
        // this fragment.
        _preflightModel.getAccountListRefreshedSignal().add(_accountsRefreshedHandler);
        _preflightModel.refreshAccounts();
        return root;
    }

    @Override
    public void onDestroyView() {
        // Removed here so that no further account lists are posted for this fragment after its
        // views are gone.
        _preflightModel.getAccountListRefreshedSignal().remove(_accountsRefreshedHandler);
        super.onDestroyView();
    }

    void showProjectView() {
        // Returns early when onCreateView has not built the views yet.
        if (_refreshLayout == null) {
            return;
        }
        _loadingView.setVisibility(View.GONE);
        _refreshLayout.setVisibility(View.VISIBLE);
        // Stops the pull-to-refresh indicator that a swipe started, now that the new list is in.
        _refreshLayout.setRefreshing(false);
        _projectsAdapter.notifyDataSetChanged();
    }

    /**
     * Swipe-to-refresh listener. It only asks the model to reload the accounts.
     */
    static class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        final PreflightProjectsFragment _fragment;

        RefreshListener(PreflightProjectsFragment fragment) {
            super();
            _fragment = fragment;
        }

        @Override
        public void onRefresh() {
            _fragment._preflightModel.refreshAccounts();
        }
    }

    /**
     * Publication cards (type 1) take one column, and every other type spans the full row. For
     * example, with 3 columns a header spans 3 columns and then three cards share the next row.
     */
    static class ProjectSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        final PreflightProjectsFragment _fragment;
        final int columns;

        ProjectSpanSizeLookup(PreflightProjectsFragment fragment, int columns) {
            super();
            _fragment = fragment;
            this.columns = columns;
        }

        @Override
        public int getSpanSize(int position) {
            int result = columns;
            switch (_fragment._projectsAdapter.getItemViewType(position)) {
                case 1:
                    result = 1;
                    break;
            }

            return result;
        }
    }

    /**
     * Runnable that shows the fragment's project view, so that step can be posted to run later.
     */
    static class ShowProjectViewRunnable implements Runnable {
        final PreflightProjectsFragment _fragment;

        ShowProjectViewRunnable(PreflightProjectsFragment fragment) {
            super();
            _fragment = fragment;
        }

        @Override
        public void run() {
            _fragment.showProjectView();
        }
    }
}
