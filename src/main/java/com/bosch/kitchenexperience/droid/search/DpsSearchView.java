/*
 * SearchView that declines a downward focus request lacking a previously focused rectangle by
 * returning false without taking focus; every other request uses the default SearchView handling.
 */
package com.bosch.kitchenexperience.droid.search;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.SearchView;
import android.view.View;

public class DpsSearchView extends SearchView {

	public DpsSearchView(Context context) {
		super(context);
	}

	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        if(View.FOCUS_DOWN == direction && previouslyFocusedRect == null) {
            return false;
        } else {
            return super.requestFocus(direction, previouslyFocusedRect);
        }
	}
}
