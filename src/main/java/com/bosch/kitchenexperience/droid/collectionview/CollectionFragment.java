/*
 * Hosts one collection inside CollectionActivity. onCreateView builds the layout and a
 * CollectionViewController for the LoadAt taken from the fragment arguments or the activity
 * intent. The lifecycle callbacks forward resume, stop, destroy and state saving to that
 * controller. View and controller outlive the fragment's view, so a return from the back stack
 * reuses them, and setFragmentAdded tells the controller whether its fragment is current. Four
 * Void signals report start, stop, resume and destroy, and an optional transition view is the
 * target of the card's shared element transition.
 */
package com.bosch.kitchenexperience.droid.collectionview;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.transition.Transition;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.collectionview.controller.CollectionViewController;
import com.bosch.kitchenexperience.droid.collectionview.controller.CollectionViewUtils;
import com.bosch.kitchenexperience.droid.collectionview.controller.LoadAt;
import com.bosch.kitchenexperience.droid.collectionview.controller.ViewControllerFactory;
import com.bosch.kitchenexperience.droid.collectionview.pinning.PinManager;
import com.bosch.kitchenexperience.droid.collectionview.view.CollectionView;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.transition.SimpleTransitionListener;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.bosch.kitchenexperience.droid.utils.factories.ViewFactory;

import javax.inject.Inject;

/**
 * Shows one collection in the {@link CollectionActivity}: its splash screen and pages, run by a
 * {@link CollectionViewController}. The collection comes from the "load_at" argument, else from
 * the activity's intent. Each navigation adds a new fragment to the back stack; the fragments
 * below keep their view and controller and get them back when the user returns.
 */
public class CollectionFragment extends Fragment {

    /**
     * Key of the Serializable LoadAt in the fragment arguments.
     */
    private static final String LOAD_AT_ARGUMENT = "load_at";

    /**
     * These fields are filled by the injection in the constructor, not by the framework.
     */
    @Inject ViewControllerFactory _controllerFactory;
    @Inject CollectionViewUtils _collectionViewUtils;
    @Inject SignalFactory _signalFactory;
    @Inject ChromeCustomization _chromeCustomization;
    @Inject DeviceUtils _deviceUtils;
    @Inject BackgroundExecutor _executor;
    @Inject ThreadUtils _threadUtils;
    @Inject ViewFactory _viewFactory;
    @Inject PinManager _pinManager;

    /**
     * Created once in the constructor, so handlers added early stay attached while the view is
     * torn down and rebuilt.
     */
    private final SignalFactory.SignalImpl<Void> _startedSignal;
    private final SignalFactory.SignalImpl<Void> _stoppedSignal;
    private final SignalFactory.SignalImpl<Void> _resumedSignal;
    private final SignalFactory.SignalImpl<Void> _destroyedSignal;

    private CollectionView _collectionView = null;
    private CollectionViewController _controller = null;
    private View _transitionView = null;
    private String _transitionName = null;

    public CollectionFragment() {
        // Injection must run first: the signals below come from the injected _signalFactory, which
        // is null before it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _startedSignal = _signalFactory.createSignal();
        _stoppedSignal = _signalFactory.createSignal();
        _resumedSignal = _signalFactory.createSignal();
        _destroyedSignal = _signalFactory.createSignal();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null view means first creation; otherwise the fragment is returning from the back
        // stack with its view and controller kept.
        if (_collectionView == null) {
            // The host must be a CollectionActivity; any other activity makes this cast throw
            // ClassCastException.
            CollectionActivity activity = (CollectionActivity) getActivity();
            _collectionView = _viewFactory.createCollectionFragmentLayout(activity);

            LoadAt loadAt = null;
            Bundle arguments = getArguments();
            if (arguments != null) {
                // An explicit argument wins over the intent, so each pushed fragment shows its own
                // target while a fragment without one falls back to the intent.
                loadAt = (LoadAt) arguments.getSerializable(LOAD_AT_ARGUMENT);
            }
            if (loadAt == null) {
                loadAt = _collectionViewUtils.getLoadAtFromIntent(activity.getIntent());
            }
            DpsLog.d(DpsLogCategory.FRAGMENT, "CollectionFragment(%x).onCreateView loadAt=%s", hashCode(), loadAt);

            _controller = _controllerFactory.createCollectionViewController(activity, activity.getHudViewController(),
                    this, _collectionView, loadAt);
            // savedInstanceState is null on a fresh start; the controller receives it either way.
            _controller.onRestoreInstanceState(savedInstanceState);
            // Registered only on first creation, so a fragment returning from the back stack does
            // not add a second listener.
            listenForEnterTransition();
        } else {
            // Back from the back stack: the view and controller were kept.
            ViewGroup parent = (ViewGroup) _collectionView.getParent();
            // The kept view may still hang in the container it was in. Returning it with a parent
            // would make the framework's addView throw IllegalStateException.
            if (parent != null) {
                parent.removeView(_collectionView);
            }
            // Pairs with the false set in onDestroyView, telling the controller its fragment is
            // current again.
            _controller.setFragmentAdded(true);
        }

        // The target view is made only once a name is set, as an empty full size child of the
        // layout.
        if (_transitionName != null && _transitionView == null) {
            _transitionView = new View(getActivity());
            _collectionView.addView(_transitionView,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (_transitionView != null) {
            // Reapplied on every view creation so the name also holds for a view kept across the
            // back stack.
            ViewCompat.setTransitionName(_transitionView, _transitionName);
        }
        return _collectionView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Dispatched after the framework call, so handlers see a started fragment; Void signals
        // carry null.
        _startedSignal.dispatch(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null checks cover a fragment whose view, and so whose controller, was never created.
        if (_controller != null) {
            _controller.onResume();
        }
        _resumedSignal.dispatch(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (_controller != null) {
            // The controller stops before handlers of the stopped signal run.
            _controller.onStop();
        }
        _stoppedSignal.dispatch(null);
    }

    /**
     * The view goes when another fragment covers this one (it is kept for the return) or when
     * this one is removed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (_controller != null) {
            // Only marks the controller as not current; the controller itself stays for the
            // return.
            _controller.setFragmentAdded(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_controller != null) {
            // The controller is destroyed only here, when the fragment itself ends, not when just
            // its view goes.
            _controller.onDestroy();
        }
        _destroyedSignal.dispatch(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (_controller != null) {
            // The controller writes into the same bundle it later reads in onRestoreInstanceState
            // from onCreateView.
            _controller.onSaveInstanceState(outState);
        }
    }

    /**
     * @return the context of the shown collection, or null until the controller has built it
     */
    public CollectionContext getCollectionContext() {
        return _controller != null ? _controller.getCollectionContext() : null;
    }

    public Signal<Void> getStartedSignal() {
        return _startedSignal;
    }

    public Signal<Void> getStoppedSignal() {
        return _stoppedSignal;
    }

    public Signal<Void> getResumedSignal() {
        return _resumedSignal;
    }

    public Signal<Void> getDestroyedSignal() {
        return _destroyedSignal;
    }

    /**
     * Names the view that the tapped card's transition view moves into when this fragment opens.
     */
    public void setTransitionName(String transitionName) {
        // Stored so that a later onCreateView creates the target view and names it.
        _transitionName = transitionName;
        // If the view already exists, the new name applies at once.
        if (_transitionView != null) {
            ViewCompat.setTransitionName(_transitionView, transitionName);
        }
    }

    /**
     * @return the target of the card transition, or null when the fragment was not opened from a
     * card
     */
    public View getTransitionView() {
        return _transitionView;
    }

    public void hideTransitionView() {
        if (_transitionView != null) {
            // INVISIBLE rather than GONE keeps the view's size in the layout.
            _transitionView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The controller is told once the shared element transition that opens this fragment ends.
     */
    private void listenForEnterTransition() {
        // The framework returns an Object; only a platform Transition gets a listener, so with
        // none set the controller is not told by this path.
        Object enterTransition = getSharedElementEnterTransition();
        if (enterTransition instanceof Transition) {
            ((Transition) enterTransition).addListener(new SimpleTransitionListener() {
                @Override
                public void onTransitionEnd(Transition transition) {
                    // Removed first, so the end is handled once even if the same transition object
                    // plays again.
                    transition.removeListener(this);
                    if (_controller != null) {
                        _controller.setActivityTransitionCompleted();
                    }
                }
            });
        }
    }
}
