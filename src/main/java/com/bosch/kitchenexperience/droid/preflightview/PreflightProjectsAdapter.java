/*
 * Feeds a RecyclerView with a mixed list of master accounts, preflight publications and two error
 * markers. getItemViewType maps each item's class to a view type, onCreateViewHolder inflates a
 * header, card or error layout for it, and onBindViewHolder casts the item to match and fills the
 * holder. Publication cards track their publication's logo-changed signal and load the logo
 * through Glide with an auth header. Tapping a card stores the chosen publication and orientation
 * and navigates to the collection screen. The item list is kept by reference, so the caller must
 * notify the adapter after changing it.
 */
package com.bosch.kitchenexperience.droid.preflightview;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.model.preflight.MasterAccount;
import com.bosch.kitchenexperience.droid.model.preflight.PreflightPublication;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.PreferencesService;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.util.List;

import javax.inject.Inject;

public class PreflightProjectsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    @Inject
    PreferencesService _preferencesService;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    EntitlementService _entitlementService;

    /**
     * Entries are MasterAccount, PreflightPublication, NoAccountsError or NoProjectsError
     * instances; position in this list is the adapter position.
     */
    private List<Object> _items;
    private Activity _context;

    public PreflightProjectsAdapter(Activity context, List<Object> items)
    {
        _context = context;
        _items = items;

        // Fills the four injected fields; the click handler and logo loading rely on them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder result;

        // Types 2 and 3 share the error layout and differ only in the text bound later; an unknown
        // type is logged and yields a null holder.
        switch (viewType) {
            case 0:
                result = new AccountViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_project_header, parent, false));
                break;

            case 1:
                result = new PublicationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_project_card, parent, false));
                break;

            case 2:
            case 3:
                result = new ErrorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_project_error, parent, false));
                break;
            default:
                result = null;
                DpsLog.e(DpsLogCategory.PREFLIGHT, "Unknown view type for recycler view");
                break;
        }

        return result;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = _items.get(position);

        // The type is recomputed from the item, so each case's casts match what getItemViewType
        // chose for this position.
        switch (getItemViewType(position)) {
            case 0:
            {
                AccountViewHolder accountHolder = (AccountViewHolder)holder;
                MasterAccount account = (MasterAccount)item;
                accountHolder.accountView.setText(account.getTitle());
                break;
            }
            case 1:
            {
                PublicationViewHolder publicationHolder = (PublicationViewHolder) holder;
                final PreflightPublication publication = (PreflightPublication) item;
                publicationHolder.nameView.setText(publication.getTitle());
                publicationHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sets the global publication, saves orientation and publication id under
                        // fixed preference keys, points the entitlement service at the project,
                        // then navigates. The orientation is read twice, once for storage and once
                        // for the navigator.
                        MainApplication.setPublication(publication.getEdsPublication());
                        _preferencesService.setString("PreflightOrientation", _deviceUtils.getCurrentOrientation().toString());
                        _preferencesService.setString("PreflightPublication", publication.getId());
                        _entitlementService.setProjectId(publication.getId());
                        PreflightNavigator.goToCollectionActivity(_context, publication.getId(), _deviceUtils.getCurrentOrientation().toString());
                    }
                });
                publicationHolder.setPublication(publication);

                // Publications not marked recent are asked to refresh their logo; a new URL comes
                // back through the logo-changed signal handled in PublicationViewHolder.
                if (!publication.isRecent())
                {
                    publication.refreshLogo();
                }
                break;
            }
            case 2:
            {
                ErrorViewHolder accountErrorHolder = (ErrorViewHolder)holder;
                accountErrorHolder.descriptionView.setText(R.string.preflight_error_no_accounts);
                break;
            }
            case 3:
            {
                ErrorViewHolder projectErrorHolder = (ErrorViewHolder)holder;
                projectErrorHolder.descriptionView.setText(R.string.preflight_error_no_projects);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return _items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Items of any other class are logged and fall back to type 0.
        int result = 0;
        Object item = _items.get(position);

        if (item instanceof MasterAccount) {
            result = 0;
        } else if (item instanceof PreflightPublication) {
            result = 1;
        } else if (item instanceof NoAccountsError) {
            result = 2;
        } else if (item instanceof NoProjectsError) {
            result = 3;
        } else {
            DpsLog.e(DpsLogCategory.PREFLIGHT, "Unknown object in recycler view");
        }

        return result;
    }

    private static class AccountViewHolder extends RecyclerView.ViewHolder
    {
        public TextView accountView;

        public AccountViewHolder(View view)
        {
            super(view);

            accountView = (TextView)view.findViewById(R.id.account_name);
        }
    }

    /**
     * Not static, so it can reach _threadUtils and _context of the enclosing adapter.
     */
    private class PublicationViewHolder extends RecyclerView.ViewHolder
    {
        public TextView nameView;
        public ImageView logoView;

        private PreflightPublication _publication;
        /**
         * Null data is ignored. Otherwise the current publication is captured, and on the UI
         * thread the load only runs if the holder still shows that publication and it has a logo
         * URL, so a recycled holder doesn't get another item's logo.
         */
        private Signal.Handler<String> _logoChangedHandler = new Signal.Handler<String>() {
            @Override
            public void onDispatch(String data) {
                if (data != null) {
                    final PreflightPublication publicationAtRequestTime = _publication;
                    // only load the logo if the holder still shows the same publication
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (_publication == publicationAtRequestTime && _publication.getLogoUrl() != null) {
                                loadLogo();
                            }
                        }
                    });
                }
            }
        };

        public PublicationViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.project_name);
            logoView = (ImageView) view.findViewById(R.id.project_logo);
        }

        /**
         * Moves the logo listener from the previous publication to the new one, so a recycled
         * holder stops reacting to its old item. The placeholder is shown first; with no URL,
         * Glide.clear cancels any load still targeting this view.
         */
        private void setPublication(PreflightPublication publication) {
            if (_publication != null) {
                _publication.getLogoChangedSignal().remove(_logoChangedHandler);
            }

            _publication = publication;
            _publication.getLogoChangedSignal().add(_logoChangedHandler);
            logoView.setImageResource(R.drawable.preflight_placeholder);

            if (_publication.getLogoUrl() != null) {
                loadLogo();
            } else {
                Glide.clear(logoView);
            }
        }

        private void loadLogo()
        {
            // Glide.with rejects a destroyed Activity, so loading is skipped once the host is
            // gone.
            if (!_context.isDestroyed())
            {
                LazyHeaders.Builder builder = new LazyHeaders.Builder();
                // The logo request carries the publication's edge-auth token as a header; SOURCE
                // caches the downloaded original rather than resized results.
                builder.addHeader("x-dps-edgeauth-token", _publication.getLogoEdgeAuthToken());
                Glide.with(_context)
                        .load(new GlideUrl(_publication.getLogoUrl(), builder.build()))
                        .fitCenter()
                        .animate(R.anim.abc_fade_in)
                        .placeholder(R.drawable.preflight_placeholder)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(logoView);
            }
        }
    }

    private static class ErrorViewHolder extends RecyclerView.ViewHolder
    {
        public TextView descriptionView;

        public ErrorViewHolder(View view)
        {
            super(view);
            descriptionView = (TextView)view.findViewById(R.id.error_description);
            // Lets links inside the error text respond to taps.
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Empty marker: an instance in the item list produces the no-accounts error row (type 2).
     */
    static class NoAccountsError
    {

    }

    /**
     * Empty marker for the no-projects error row (type 3).
     */
    static class NoProjectsError
    {

    }
}
