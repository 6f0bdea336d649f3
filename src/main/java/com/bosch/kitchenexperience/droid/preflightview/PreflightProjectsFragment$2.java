package com.bosch.kitchenexperience.droid.preflightview;

import android.support.v4.widget.SwipeRefreshLayout;

/**
 * Swipe-to-refresh listener. It only asks the model to reload the accounts.
 */
class PreflightProjectsFragment$2 implements SwipeRefreshLayout.OnRefreshListener
{
    final PreflightProjectsFragment this$0;

    PreflightProjectsFragment$2(PreflightProjectsFragment fragment)
    {
        super();
        this$0 = fragment;
    }

    @Override
    public void onRefresh()
    {
        this$0._preflightModel.refreshAccounts();
    }
}
