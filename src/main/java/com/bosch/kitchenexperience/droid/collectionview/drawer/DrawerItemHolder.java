/*
 * Binds one DrawerMenuItem to a recycled row: it sets the label by item type, shows the shared
 * Selector's choice as a selected style, and routes clicks to the CollectionActivity. A click
 * posts a runnable that reads _menuItem when it runs, so it reports the item the holder is bound
 * to at that moment. The View constructor leaves _itemView null, so for such views select and
 * deselect only flip the flag without restyling.
 */
package com.bosch.kitchenexperience.droid.collectionview.drawer;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.auth.AuthenticationModel;
import com.bosch.kitchenexperience.droid.chrome.DrawerMenuItemView;
import com.bosch.kitchenexperience.droid.collectionview.CollectionActivity;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;

public class DrawerItemHolder extends RecyclerView.ViewHolder {

    public DrawerItemHolder(View itemView, Selector<CollectionElement> selector, CollectionActivity activity) {
        super(itemView);
        _selector = selector;
        _activity = activity;
        _itemView = null;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public DrawerItemHolder(DrawerMenuItemView itemView, Selector<CollectionElement> selector, CollectionActivity activity) {
        super(itemView);
        _selector = selector;
        _activity = activity;
        _itemView = itemView;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Runs on every bind, replacing the runnable and the click listener, so a recycled holder
     * never navigates to its previous item.
     */
    public void bindMenuItem(DrawerMenuItem menuItem) {
        _menuItem = menuItem;
        _navTo = new Runnable() {
            @Override
            public void run() {
                _activity.onDrawerItemSelected(_menuItem);
            }
        };

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posting runs the activity callback in a later message rather than inside the
                // click dispatch.
                itemView.post(_navTo);
            }
        });

        switch (menuItem.type) {
            case COLLECTION_ELEMENT:
                // A null element leaves the text and selection style from the recycled row
                // unchanged.
                CollectionElement element = (CollectionElement)menuItem.extra;

                if (element != null) {
                    ((TextView)itemView).setText(getContentElementText(element.getContentElement()));

                    if (_selector.isSelected(element)) {
                        select();
                    } else {
                        deselect();
                    }
                }

                break;
            case SIGN_IN:
                AuthenticationModel authModel = (AuthenticationModel)menuItem.extra;
                // The label is chosen at bind time. The adapter rebuilds and rebinds when
                // isSignedIn changes.
                if (authModel.isSignedIn()) {
                    ((TextView)itemView).setText(itemView.getResources().getText(R.string.menu_sign_out));
                } else {
                    ((TextView)itemView).setText(itemView.getResources().getText(R.string.menu_sign_in));
                }
                deselect();
                break;
            case SETTINGS:
                ((TextView)itemView).setText(itemView.getResources().getText(R.string.menu_settings));
                deselect();
                break;
            case TEST_ACTIVITY:
                ((TextView)itemView).setText("Test Activity");
                deselect();
                break;
            // No text is set for this type; the row is only deselected.
            case MY_PROJECTS:
                deselect();
                break;
            default:
                // Dividers and branding images are not clickable.
                itemView.setClickable(false);
                break;
        }
    }

    /**
     * Tries the short title, then the title, then a type-specific fallback string. Example: an
     * empty short title and the title "Pasta" give "Pasta". Content that is neither an Article nor
     * a Collection and has no titles gives an empty string.
     */
    private String getContentElementText(ContentElement content) {
        String textString = "";

        if (content.getShortTitle() != null && !content.getShortTitle().isEmpty()) {
            textString = content.getShortTitle();
        } else if (content.getTitle() != null && !content.getTitle().isEmpty()) {
            textString = content.getTitle();
        } else if (content instanceof Article) {
            textString = itemView.getResources().getText(R.string.menu_article_fallback).toString();
        } else if (content instanceof Collection) {
            textString = itemView.getResources().getText(R.string.menu_collection_fallback).toString();
        }

        return textString;
    }


    /**
     * The _isSelected flag makes repeated calls cheap, because the style is applied only on a
     * state change.
     */
    public void select() {
        if (!_isSelected) {
            // Add the "selected" style.
            _isSelected = true;
            if (_itemView != null) {
                _itemView.setSelectedWithDefault(ContextCompat.getColor(itemView.getContext(),
                        R.color.menu_selected_item_background));
            }
        }
    }

    public void deselect() {
        if (_isSelected) {
            // remove the "selected" style.
            _isSelected = false;
            if (_itemView != null) {
                _itemView.setDeselectedWithDefault(ContextCompat.getColor(itemView.getContext(),
                        R.color.menu_background));
            }
        }
    }

    private DrawerMenuItemView _itemView;
    private CollectionActivity _activity;
    private DrawerMenuItem _menuItem;
    private Runnable _navTo;
    /**
     * Starts false, so deselect on a fresh holder does nothing and the view keeps its default
     * style.
     */
    private boolean _isSelected = false;
    private Selector<CollectionElement> _selector;
}
