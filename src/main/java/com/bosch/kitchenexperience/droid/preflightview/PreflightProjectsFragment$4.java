package com.bosch.kitchenexperience.droid.preflightview;

/**
 * Runnable that shows the fragment's project view, so that step can be posted to run later.
 */
class PreflightProjectsFragment$4
    implements Runnable
{
    final PreflightProjectsFragment this$0;

    PreflightProjectsFragment$4(PreflightProjectsFragment fragment)
    {
        super();
        this$0 = fragment;
    }

    @Override
    public void run()
    {
        this$0.showProjectView();
    }
}
