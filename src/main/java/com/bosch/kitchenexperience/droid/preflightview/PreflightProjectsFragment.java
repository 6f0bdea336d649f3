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
 * span lookup and show runnable are the package's PreflightProjectsFragment$2, $3 and $4 classes,
 * so this class declares only one anonymous class itself.
 */
public class PreflightProjectsFragment extends Fragment {

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    PreflightModel _preflightModel;

    PreflightProjectsAdapter _projectsAdapter;

    private final List<Object> _items = new ArrayList<Object>();
    private SwipeRefreshLayout _refreshLayout;
    private ProgressBar _loadingView;

    /**
     * Held in a field because signals keep their handlers weakly.
     */
    private final Signal.Handler<List<MasterAccount>> _accountsRefreshedHandler = new Signal.Handler<List<MasterAccount>>() {
        @Override
        public void onDispatch(List<MasterAccount> accounts) {
            final List<Object> items = new ArrayList<Object>();
            if (accounts == null || accounts.isEmpty()) {
                items.add(new PreflightProjectsAdapter.NoAccountsError());
            } else {
                for (MasterAccount account : accounts) {
                    items.add(account);
                    if (account.getPublications().isEmpty()) {
                        items.add(new PreflightProjectsAdapter.NoProjectsError());
                    } else {
                        items.addAll(account.getPublications());
                    }
                }
            }
            _threadUtils.runOnUiThread(new PreflightProjectsFragment$4(PreflightProjectsFragment.this) {
                @Override
                public void run() {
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
        int columns = MainApplication.isTablet() ? 3 : 2;
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);
        _projectsAdapter = new PreflightProjectsAdapter(getActivity(), _items);
        layoutManager.setSpanSizeLookup(new PreflightProjectsFragment$3(this, columns));

        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(_projectsAdapter);

        _refreshLayout = new SwipeRefreshLayout(getActivity());
        _refreshLayout.setOnRefreshListener(new PreflightProjectsFragment$2(this));
        _refreshLayout.addView(recyclerView);
        _refreshLayout.setVisibility(View.GONE);

        _loadingView = new ProgressBar(getActivity());
        _loadingView.setIndeterminate(true);

        FrameLayout root = new FrameLayout(getActivity());
        root.addView(_refreshLayout);
        root.addView(_loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));

        _preflightModel.getAccountListRefreshedSignal().add(_accountsRefreshedHandler);
        _preflightModel.refreshAccounts();
        return root;
    }

    @Override
    public void onDestroyView() {
        _preflightModel.getAccountListRefreshedSignal().remove(_accountsRefreshedHandler);
        super.onDestroyView();
    }

    void showProjectView() {
        if (_refreshLayout == null) {
            return;
        }
        _loadingView.setVisibility(View.GONE);
        _refreshLayout.setVisibility(View.VISIBLE);
        _refreshLayout.setRefreshing(false);
        _projectsAdapter.notifyDataSetChanged();
    }
}
