/*
 * Supplies the drawer's rows: a profile header at position 0, one row for each label and URI pair,
 * and a legal row last. The view type is the layout resource ID itself. onCreateViewHolder
 * inflates that layout directly and picks the holder class from it, and onBindViewHolder works the
 * type out again to decide what to fill. Because the header comes first, dataset indexes are the
 * position minus one.
 */
package com.bosch.kitchenexperience.droid.preflightview;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.utils.UriUtils;

import java.util.List;

public class PreflightDrawerAdapter extends RecyclerView.Adapter<PreflightDrawerAdapter.ViewHolder> {
    /**
     * View Holders
     */

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView _textView;

        public ViewHolder(View view) {
            super(view);
            _textView = (TextView) view.findViewById(R.id.option_text);
        }
    }

    public static class ProfileViewHolder extends ViewHolder {
        public final ImageView _profilePic;
        public final TextView _profileName;
        public final TextView _profileEmail;

        public ProfileViewHolder(View view) {
            super(view);
            _profilePic = (ImageView) view.findViewById(R.id.drawer_profile_picture);
            _profileName = (TextView) view.findViewById(R.id.drawer_profile_name);
            _profileEmail = (TextView) view.findViewById(R.id.drawer_profile_email);
        }
    }

    /**
     * Variables
     */

    private final List<Pair<String, Uri>> _dataset;
    private final Context _context;

    /**
     * Public methods
     */

    public PreflightDrawerAdapter(List<Pair<String, Uri>> dataset, Context context) {
        _dataset = dataset;
        _context = context;
    }

    @Override
    public int getItemViewType(int position) {
        // With three pairs, getItemCount is 5: position 0 is the profile, position 4 is legal, and
        // positions 1 to 3 are menu rows. With an empty list the count is 2: position 0 is the
        // profile, position 1 is legal, and there are no menu rows.
        return ((position == 0) ? R.layout.drawer_preflight_profile_item : ((position == getItemCount() - 1) ? R.layout.drawer_preflight_legal_item : R.layout.drawer_preflight_menu_item));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout is inflated without attaching it to the parent, because RecyclerView attaches
        // item views itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

        ViewHolder holder;
        if (viewType == R.layout.drawer_preflight_profile_item) {
            // The holder wraps the inner layout, not the inflated root, so its itemView and click
            // target are that layout. ProfileViewHolder still runs the base lookup of option_text.
            LinearLayout profileLayout = (LinearLayout) v.findViewById(R.id.drawer_profile_layout);
            holder = new ProfileViewHolder(profileLayout);
        } else {
            RelativeLayout optionLayout = (RelativeLayout) v.findViewById(R.id.option_layout);
            holder = new ViewHolder(optionLayout);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final int viewType = getItemViewType(position);
        //noinspection StatementWithEmptyBody
        if (viewType == R.layout.drawer_preflight_profile_item) {
            final ProfileViewHolder profileHolder = (ProfileViewHolder) holder;

            // Reads the current user from the shared auth manager on every bind, so the header
            // reflects the account that is signed in now.
            AdobeAuthUserProfile profile = AdobeAuthManager.sharedAuthManager().getUserProfile();

            profileHolder._profileName.setText(profile.getDisplayName());
            profileHolder._profileEmail.setText(profile.getEmail());

            profileHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PreflightNavigator.goToProfileActivity((Activity) _context);
                }
            });

            updateProfilePicture();
        } else if (viewType == R.layout.drawer_preflight_legal_item) {

        } else if (viewType == R.layout.drawer_preflight_menu_item) {
            // Shifted by one for the header: position 1 shows dataset index 0.
            holder._textView.setText(_dataset.get(position - 1).first);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the position captured at bind time and passes that pair's URI to
                    // UriUtils.handleUri.
                    UriUtils.handleUri(null, null, _dataset.get(position - 1).second, false);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Two extra rows: the profile header and the legal row.
        return _dataset.size() + 2;
    }

    private void updateProfilePicture() {
        // TODO: Figure out how to get the user's profile picture from the AdobeAuth SDK, then add that to the profile header view.
    }
}
