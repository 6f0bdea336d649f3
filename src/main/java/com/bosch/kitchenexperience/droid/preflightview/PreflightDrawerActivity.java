/*
 * Hosts the preflight home screen: a navigation drawer with a profile header and legal links, a
 * toolbar whose icon toggles that drawer, and a projects fragment in the main container. The
 * constructor fills _preferencesService from the application graph, so it is ready before any
 * lifecycle callback. onCreate builds the drawer list, adapter, toolbar and toggle. onStart may
 * then send the user on to a saved collection or to the login screen. onPostCreate and
 * onConfigurationChanged keep the toggle's icon in step, and back closes an open drawer before
 * leaving.
 */
package com.bosch.kitchenexperience.droid.preflightview;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.utils.DpsActivity;
import com.bosch.kitchenexperience.droid.utils.PreferencesService;
import com.bosch.kitchenexperience.droid.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class PreflightDrawerActivity extends DpsActivity {

    @Inject PreferencesService _preferencesService;

    private DrawerLayout _drawerLayout;
    private RecyclerView _drawerList;
    private List<Pair<String, Uri>> _drawerOptions;
    private ActionBarDrawerToggle _drawerToggle;
    private Toolbar _toolbar;
    private TextView _title;
    private PreflightDrawerAdapter _drawerAdapter;

    /**
     * Injection runs here, before onCreate, so the application graph must already exist when the
     * system constructs this activity.
     */
    public PreflightDrawerActivity() {
        final MainApplication application = MainApplication.getApplication();
        application.getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preflight_drawer);

        _drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        _drawerList = (RecyclerView) findViewById(R.id.left_drawer);

        // Three label and URI pairs are read from resources. The adapter adds a header row before
        // them and a legal row after them, so the drawer shows five rows, with these pairs at
        // positions 1 to 3.
        _drawerOptions = new ArrayList<Pair<String, Uri>>();
        _drawerOptions.add(new Pair<>(getResources().getString(R.string.preflight_drawer_terms_of_use),
                UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_terms_of_use_url))));
        _drawerOptions.add(new Pair<>(getResources().getString(R.string.preflight_drawer_privacy_policy),
                UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_privacy_policy_url))));
        _drawerOptions.add(new Pair<>(getResources().getString(R.string.preflight_drawer_third_party_notices),
                UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_third_party_notices_url))));

        // Keep the menu options from changing size
        _drawerList.setHasFixedSize(true);

        // Use a linear layout manager
        _drawerList.setLayoutManager(new LinearLayoutManager(this));

        // Specify the adapter
        _drawerAdapter = new PreflightDrawerAdapter(_drawerOptions, this);
        _drawerList.setAdapter(_drawerAdapter);

        // Add toolbar
        _toolbar = (Toolbar) findViewById(R.id.drawer_toolbar);
        // The toolbar becomes the support action bar here, so the next two calls configure it. Its
        // built-in title is hidden because the drawer_title TextView shows the title instead.
        setSupportActionBar(_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Set toolbar title
        _title = (TextView) findViewById(R.id.drawer_title);
        _title.setText(R.string.preflight_my_projects);

        // Add drawer toggle
        _drawerToggle = new ActionBarDrawerToggle(this, _drawerLayout, _toolbar, R.string.openDrawer, R.string.closeDrawer);
        _drawerToggle.setDrawerIndicatorEnabled(true);
        _drawerLayout.setDrawerListener(_drawerToggle);

        FragmentManager fragmentManager = getSupportFragmentManager();
        PreflightProjectsFragment projectsFragment = new PreflightProjectsFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // savedInstanceState is not checked, so every onCreate, including one after recreation,
        // commits a new PreflightProjectsFragment in place of whatever fragment is in the
        // container.
        transaction.replace(R.id.preflight_fragment_container, projectsFragment, "projects_fragment_tag");
        transaction.commit();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A saved publication sends the user straight to its collection with the saved
        // orientation. The preference is read twice. Both this check and the login check below can
        // fire in the same onStart.
        if (_preferencesService.getString("PreflightPublication") != null) {
            PreflightNavigator.goToCollectionActivity(this, _preferencesService.getString("PreflightPublication"), _preferencesService.getString("PreflightOrientation"));
        }
        if (!AdobeAuthManager.sharedAuthManager().isAuthenticated()) {
            // Detaching the adapter keeps the list from binding rows, including the profile row
            // that reads the signed-in user's profile, while the login screen is opened.
            _drawerList.setAdapter(null);
            PreflightNavigator.goToLoginActivity(this);
        }
        // Rebinds every row, for example to show the user's name and email after a return from
        // login. After a detach above, this only touches the detached adapter.
        _drawerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Run after the activity's state is restored, so the indicator matches whether the drawer
        // is open.
        _drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        _drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Only when the drawer is closed does the activity
        // handle back normally.
        if (_drawerLayout.isDrawerOpen(_drawerList)) {
            _drawerLayout.closeDrawer(_drawerList);
        } else {
            super.onBackPressed();
        }
    }
}
