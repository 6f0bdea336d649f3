package com.bosch.kitchenexperience.droid.preflightview;

import android.support.v7.widget.GridLayoutManager;

/**
 * Publication cards (type 1) take one column, and every other type spans the full row. For
 * example, with 3 columns a header spans 3 columns and then three cards share the next row.
 */
class PreflightProjectsFragment$3 extends GridLayoutManager.SpanSizeLookup
{
    final PreflightProjectsFragment this$0;
    final int columns;

    PreflightProjectsFragment$3(PreflightProjectsFragment fragment, int i)
    {
        super();
        this$0 = fragment;
        columns = i;
    }

    @Override
    public int getSpanSize(int position)
    {
        int result = columns;
        switch (this$0._projectsAdapter.getItemViewType(position))
        {
            case 1:
                result = 1;
                break;
        }

        return result;
    }
}
