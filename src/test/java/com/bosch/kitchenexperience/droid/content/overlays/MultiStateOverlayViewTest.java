/*
 * Tests MultiStateOverlayView alone, without an article. A three-state overlay "slides", starting
 * on state "two", is built on a collection context whose only set field is its activity. A
 * next-state action is then run on it as a click binding would. Results are read from the visible
 * child view, from the state id written to the in-memory data store, and from the property changes
 * the view publishes. JUnit makes a new instance for each test, so the store and the published
 * list start empty every time.
 */
package com.bosch.kitchenexperience.droid.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;

import com.bosch.kitchenexperience.droid.articlemodel.MultiStateOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.NextStateOverlayAction;
import com.bosch.kitchenexperience.droid.articlemodel.OnEventOverlayBinding;
import com.bosch.kitchenexperience.droid.articlemodel.Overlay;
import com.bosch.kitchenexperience.droid.collectionview.CollectionActivity;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.DynamicContentContext;
import com.bosch.kitchenexperience.droid.content.overlays.binding.IBindableOverlayView;
import com.bosch.kitchenexperience.droid.content.overlays.binding.IOverlayActionTarget;
import com.bosch.kitchenexperience.droid.model.SharedResource;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sun.misc.Unsafe;

@RunWith(RobolectricTestRunner.class)
public class MultiStateOverlayViewTest
{
    /**
     * Shared by the overlay factory and every view, so all signals here come from one factory.
     */
    private final SignalFactory _signalFactory = new SignalFactory();
    /**
     * Keyed by Overlay; the tests read a view's entry with view.getData().
     */
    private final Map<Overlay, Object> _store = new HashMap<Overlay, Object>();
    private final List<String> _published = new ArrayList<String>();
    /**
     * Signals hold handlers weakly, so the handler is kept here.
     */
    private final Signal.Handler<IBindableOverlayView.PropertyChange> _recorder = new Signal.Handler<IBindableOverlayView.PropertyChange>()
    {
        @Override
        public void onDispatch(IBindableOverlayView.PropertyChange change)
        {
            // Records each change as name=value in order, so the whole list compares with one
            // string.
            _published.add(change.name + "=" + change.value);
        }
    };
    private CollectionContext _collectionContext;
    private OverlayFactory _overlayFactory;
    /**
     * Set by the delegate's done() and reset before each action, so a true left from an earlier
     * call cannot pass the check.
     */
    private boolean _done;

    /**
     * Only the activity of the collection context is used by these views, so the context is made
     * without running its constructor.
     */
    @Before
    public void createContext() throws Exception
    {
        // Unsafe.allocateInstance makes the context without running any constructor, which leaves
        // every field other than _activity at null or zero.
        Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        _collectionContext = (CollectionContext) ((Unsafe) unsafeField.get(null)).allocateInstance(CollectionContext.class);
        Field activityField = CollectionContext.class.getDeclaredField("_activity");
        activityField.setAccessible(true);
        activityField.set(_collectionContext, Robolectric.buildActivity(CollectionActivity.class).get());

        _overlayFactory = new OverlayFactory();
        // The factory is made directly and gets its signal factory through the field rather than
        // from an application graph.
        _overlayFactory._signalFactory = _signalFactory;
    }

    private MultiStateOverlayView createView(boolean circular)
    {
        MultiStateOverlay overlay = new MultiStateOverlay("slides");
        overlay.bounds = new Rect(0, 0, 100, 100);
        overlay.circularViewEnabled = circular;
        for (String id : new String[] { "one", "two", "three" })
        {
            // States are added as one, two, three; the next-state order the tests expect follows
            // this order.
            overlay.states.put(id, new MultiStateOverlay.State(id, overlay));
        }
        // Starting on "two" leaves one step to the last state, so one next reaches "three" and a
        // second next tests what happens at the end.
        overlay.defaultState = overlay.states.get("two");

        IOverlayDataStore store = new IOverlayDataStore()
        {
            @Override
            public void storeDataForOverlay(Overlay overlay, Object data)
            {
                _store.put(overlay, data);
            }

            @Override
            public Object retrieveDataForOverlay(Overlay overlay)
            {
                return _store.get(overlay);
            }
        };
        MultiStateOverlayView view = new MultiStateOverlayView(_collectionContext, new DynamicContentContext(null, null, new ArrayList<SharedResource>()),
                overlay, store, _overlayFactory, new MultiStateOverlayView.PlaySlideshowTaskFactory(), _signalFactory, new ThreadUtils());
        // The recorder is attached after construction, so anything published while the view is
        // built is not recorded.
        view.getPropertyChangeSignal().add(_recorder);
        return view;
    }

    private void next(MultiStateOverlayView view)
    {
        _done = false;
        view.executeAction(new NextStateOverlayAction(true), new IOverlayActionTarget.ExecutionDelegate()
        {
            @Override
            public void done()
            {
                _done = true;
            }

            @Override
            public void cancel()
            {
            }
        }, OnEventOverlayBinding.Type.CLICK);
        // The action must finish synchronously, since done() has to have run by the time
        // executeAction returns.
        assertTrue(_done);
    }

    @Test
    public void nextStateActionShowsAndPublishesTheFollowingState()
    {
        MultiStateOverlayView view = createView(false);

        next(view);

        // Child index 2 is the third state's view, in the order the states were added.
        assertEquals(View.VISIBLE, view.getChildAt(2).getVisibility());
        assertEquals("three", _store.get(view.getData()));
        assertEquals("[state=three]", _published.toString());
    }

    @Test
    public void nextStateOnTheLastStateWrapsOnlyWhenCircular()
    {
        MultiStateOverlayView straight = createView(false);
        next(straight);
        // From "two", the first next reaches "three" and the second finds no following state;
        // without circular the state stays at "three".
        next(straight);
        assertEquals("three", _store.get(straight.getData()));

        // Clearing means the later read can only see what the circular view stored.
        _store.clear();
        MultiStateOverlayView circular = createView(true);
        next(circular);
        next(circular);
        // With circular set, the second next wraps from "three" back to the first state, "one".
        assertEquals("one", _store.get(circular.getData()));
    }
}
