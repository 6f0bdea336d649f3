/*
 * Describes one publication listed in an account and keeps its logo location current. The
 * constructor and Java deserialization both end in init, which injects dependencies from the
 * application graph, creates the logo signal and builds the task that asks the delivery endpoint
 * for the logo. refreshLogo runs that task on the network executor, one run at a time. A redirect
 * answer yields the logo URL and edge auth token, and setLogo dispatches the signal when either
 * changes.
 */
package com.bosch.kitchenexperience.droid.model.preflight;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Publication;
import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.HttpUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.NetworkExecutor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PreflightPublication implements Serializable, Comparable<PreflightPublication>
{
    private static final long serialVersionUID = 1L;

    @Inject static SignalFactory _signalFactory;
    @Inject EntityFactory _entityFactory;
    @Inject NetworkExecutor _netExecutor;
    @Inject SettingsService _settingsService;
    @Inject HttpUtils _httpUtils;
    
    private String _id;
    private String _title;
    private String _name;
    private String _href;
    private String _logoUrl;
    private ArrayList<String> _permissions = null;
    
    private String _logoEdgeAuthToken;
    
    private SignalFactory.SignalImpl<String> _logoChanged = null;
    
    private AtomicBoolean _isRecent = new AtomicBoolean(false);

    private AtomicBoolean _hasLoadedEdsPublication = new AtomicBoolean(false);
    private UnversionedReference<Publication> _edsPublication = null;

    private AtomicBoolean _isLogoUrlUpdating = new AtomicBoolean(false);
    private Runnable _updateLogoUrlRunnable;

    public PreflightPublication(String id, String title, String name, String href,
                                ArrayList<String> permissions)
    {
        super();

        _id = id;
        _title = title;
        _name = name;
        if (href != null) {
            _href = href;
        } else {
            // With no href the path is built from the id, so id "abc" gives "/publication/abc".
            _href = "/publication/" + id;
        }
        _permissions = permissions;

        // init must come first: it injects _settingsService, which the next line reads.
        init();
        // Gives for example "/publication/abc?deviceSegment=" plus the segment name. Deserialized
        // objects keep the href as written and do not append the segment again.
        _href = _href + "?deviceSegment=" + _settingsService.getSegmentName();
    }

    private void init()
    {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _logoChanged = _signalFactory.createSignal();

        // Deserialization does not run this class's field initializers, so the flags, the signal
        // and the task are created here for both construction paths.
        _isRecent = new AtomicBoolean(false);
        _hasLoadedEdsPublication = new AtomicBoolean(false);
        _isLogoUrlUpdating = new AtomicBoolean(false);
        _updateLogoUrlRunnable = new Runnable() {
            @Override
            public void run() {
                Response resp = null;
                try {
                    Request req = _httpUtils.createRequestBuilder().url(_settingsService.getDeliveryEndpoint() + "/publication/" + _id + "/logo").build();
                    OkHttpClient ohc = _httpUtils.getHttpClient();
                    // A client that does not follow redirects lets the code read the redirect's
                    // Location header instead of fetching the logo itself.
                    ohc = ohc.newBuilder().followRedirects(false).build();

                    resp = ohc.newCall(req).execute();
                    if (resp.isRedirect()) {
                        // The redirect target carries the edge auth token as a query parameter;
                        // keep the URL without its query and the token separately.
                        String edgeAuthURL = resp.header("Location");
                        // Everything before the last "?" becomes the logo URL, and the token is
                        // read from the query; "…/logo?edgeAuthToken=t" yields "…/logo" and "t". A
                        // URL without "?" is kept whole.
                        int queryStart = edgeAuthURL.lastIndexOf("?");
                        String signedURL = queryStart >= 0 ? edgeAuthURL.substring(0, queryStart) : edgeAuthURL;

                        String edgeAuthToken = HttpUrl.parse(edgeAuthURL).queryParameter("edgeAuthToken");

                        setLogo(signedURL, edgeAuthToken);
                    }
                } catch (IOException e) {
                    DpsLog.d(DpsLogCategory.PREFLIGHT, "Logo check failed for %s", _id);
                } finally {
                    // Closing the body releases the connection. Resetting the flags in finally
                    // means a failed check still allows the next refreshLogo and still marks the
                    // publication recent.
                    if (resp != null && resp.body() != null) {
                        resp.body().close();
                    }
                    _isLogoUrlUpdating.set(false);
                    _isRecent.set(true);
                }
            }
        };
    }
    /**
     * Writes a fixed order that readObject must mirror: version, id, title, name, href,
     * permissions, logo URL, token. Injected services, the signal, the flags and the cached
     * reference are not written.
     */
    private void writeObject(java.io.ObjectOutputStream out) throws IOException
    {
        out.writeLong(serialVersionUID);
        out.writeObject(_id);
        out.writeObject(_title);
        out.writeObject(_name);
        out.writeObject(_href);
        out.writeObject(_permissions);
        out.writeObject(_logoUrl);
        out.writeObject(_logoEdgeAuthToken);
    }

    @SuppressWarnings("unchecked") // With the permission objects, we can't determine the type at runtime, so this is necessary.
    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.readLong();
        _id = (String) in.readObject();
        _title = (String) in.readObject();
        _name = (String) in.readObject();
        _href = (String) in.readObject();
        _permissions = (ArrayList<String>) in.readObject();
        // The logo fields come last, so a stream that ends after the permissions leaves them null
        // instead of failing the whole object.
        try
        {
            _logoUrl = (String) in.readObject();
            _logoEdgeAuthToken = (String) in.readObject();
        }
        catch (Exception e)
        {
            // Serialized data without the logo fields still deserializes.
        }
        
        init();
    }

    @Override //Comparable
    public int compareTo(PreflightPublication another)
    {
        return _title.compareToIgnoreCase(another._title);
    }

    public String getId()
    {
        return _id;
    }

    public String getTitle()
    {
        return _title;
    }

    public String getLogoUrl()
    {
        return _logoUrl;
    }
    
    public void setLogo(String url, String edgeAuthToken)
    {
        // Compares with null-safe Objects.equals and dispatches only on a real change. A repeated
        // check returning the same URL and token therefore does not mark accounts for rewriting.
        if (!Objects.equals(_logoUrl, url) || !Objects.equals(_logoEdgeAuthToken, edgeAuthToken)) {
            _logoUrl = url;
            _logoEdgeAuthToken = edgeAuthToken;
            _logoChanged.dispatch(_logoUrl);
        }
    }
    
    public String getLogoEdgeAuthToken()
    {
        return _logoEdgeAuthToken;
    }

    public ArrayList<String> getPermissions()
    {
        return _permissions;
    }

    public Signal<String> getLogoChangedSignal()
    {
        return _logoChanged;
    }

    public boolean isRecent() {
        return _isRecent.get();
    }

    public UnversionedReference<Publication> getEdsPublication() {
        // Locking on the flag and claiming it with compareAndSet makes the lookup run once per
        // object. Later calls return the stored reference without querying again.
        synchronized(_hasLoadedEdsPublication)
        {
            if(_hasLoadedEdsPublication.compareAndSet(false, true))
            {
                // The stored reference is keyed by "urn:" plus the id, so id "abc" gives
                // "urn:abc".
                final String projectId = "urn:" + _id;

                // Attempt to load it from the database first.
                synchronized(UnversionedReference.DATABASE_LOCK)
                {
                    try
                    {
                        _edsPublication = (UnversionedReference<Publication>) UnversionedReference.getDao().queryForId(projectId);
                    }
                    catch (SQLException e)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load unversioned Publication reference from database");
                    }
                }

                // A missing row or a query error falls through to creating the Publication, which
                // is saved in the background.
                if(_edsPublication == null)
                {
                    Publication publication = _entityFactory.createPublication(_id, _href);
                    publication.backgroundPersist();
                    _edsPublication = publication.getPublication();
                }
            }
        }

        return _edsPublication;
    }

    public void refreshLogo( )
    {
        // Only the caller that flips the flag from false to true schedules the task; the task
        // clears the flag in its finally block.
        if (_isLogoUrlUpdating.compareAndSet(false, true)) {
            _netExecutor.execute(_updateLogoUrlRunnable);
        }
    }
}
