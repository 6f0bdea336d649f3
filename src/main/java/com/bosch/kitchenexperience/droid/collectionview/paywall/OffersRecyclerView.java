package com.bosch.kitchenexperience.droid.collectionview.paywall;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

import com.bosch.kitchenexperience.droid.collectionview.view.DpsRecyclerView;

/**
 * <p><b>Abstract:</b></p>
 * Specialization of DpsRecyclerView in order to show offers in a linear fashion.
 */
public class OffersRecyclerView extends DpsRecyclerView
{
   //
   // Constructors
   //

   public OffersRecyclerView(final Context context, final AttributeSet attrs)
   {
      // The layout manager is set right after the super call, so the view never lays out children
      // without one; only the inflation constructor exists, so this view is built from XML.
      super(context, attrs);

      // Set manager
      this.setLayoutManager(new LinearLayoutManager(context));
   }
}
