/*
 * Builds the sample fixed-layout article from article.xml and an overlays document under ROOT,
 * reading them with the app's ArticleXmlReader. It also gives tests a 768 x 512 page to show
 * overlays on. The constructor fills an unconstructed CollectionContext field by field and wires
 * its binding service and navigation controller before any overlay is shown. show makes an overlay
 * through the app's factory, places and lays it out, and brings it to focus; gesture and tap then
 * feed touches through CollectionActivity to that page. The instance is also the overlays' data
 * store.
 */
package com.bosch.kitchenexperience.droid.content.overlays;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.articlemodel.Overlay;
import com.bosch.kitchenexperience.droid.articlemodel.parser.ArticleXmlReader;
import com.bosch.kitchenexperience.droid.collectionview.CollectionActivity;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.CollectionFragment;
import com.bosch.kitchenexperience.droid.collectionview.DynamicContentContext;
import com.bosch.kitchenexperience.droid.collectionview.controller.BackStackManager;
import com.bosch.kitchenexperience.droid.collectionview.controller.CollectionScrollPositionManager;
import com.bosch.kitchenexperience.droid.collectionview.controller.FixedLayoutArticleContentViewController;
import com.bosch.kitchenexperience.droid.collectionview.controller.NavigationController;
import com.bosch.kitchenexperience.droid.collectionview.controller.WindowLocation;
import com.bosch.kitchenexperience.droid.collectionview.gesture.DpsGestureListener;
import com.bosch.kitchenexperience.droid.collectionview.controller.ViewControllerFactory;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.SharedResource;
import com.bosch.kitchenexperience.droid.model.vo.ArticleDescriptor;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import sun.misc.Unsafe;

/**
 * The sample fixed-layout article as the app reads it (ArticleXmlReader on the served files), with
 * its overlay views made by the app's OverlayFactory inside a collection context. The context is
 * made without its constructor, which needs a whole browsed collection (the start-up path), and
 * gets the services the overlays use from the application graph.
 */
public final class SampleArticle implements IOverlayDataStore {

    /**
     * A relative path, so it resolves against the directory the tests run in.
     */
    public static final File ROOT = new File("stubs/server/data/content/articles/fixed-layout-oven");

    public final Article article;
    public final ArticleDescriptor descriptor;
    public final CollectionContext collectionContext;
    public final DynamicContentContext contentContext;
    public final CollectionActivity activity;
    public final FrameLayout page;
    /**
     * In-memory state the overlays save and read back through this instance; it lasts as long as
     * the SampleArticle.
     */
    private final Map<Overlay, Object> _store = new HashMap<Overlay, Object>();

    public SampleArticle() throws Exception {
        // Reads the sample's own overlays.xml as UTF-8 and hands its text to the other
        // constructor.
        this(new String(java.nio.file.Files.readAllBytes(new File(ROOT, "overlays.xml").toPath()), java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * The sample article with other overlays.
     */
    public SampleArticle(String overlays) throws Exception {
        AppDriver.prepareDevice();
        // Article's no-argument constructor is reached by reflection with access turned on;
        // readArticleXml then fills the empty instance.
        java.lang.reflect.Constructor<Article> constructor = Article.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        article = constructor.newInstance();
        InputStream articleXml = new FileInputStream(new File(ROOT, "article.xml"));
        InputStream overlaysXml = new java.io.ByteArrayInputStream(overlays.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // Both streams are closed even when readArticleXml throws.
        try {
            descriptor = graph(ArticleXmlReader.class).readArticleXml(article, articleXml, overlaysXml, ROOT.getAbsoluteFile(), false);
        } finally {
            articleXml.close();
            overlaysXml.close();
        }

        // This activity is created but never set up or resumed; it is injected from the
        // application graph so the context and the gesture path get its injected members.
        activity = Robolectric.buildActivity(CollectionActivity.class).get();
        MainApplication.getApplication().getApplicationGraph().inject(activity);
        // The page takes the collection activity as its context, while the window that shows it
        // belongs to a separate activity set up below.
        page = new FrameLayout(activity);
        // The page is shown in a resumed activity's window, so touches find the views under them by
        // screen position and dialogs can show; the app's resumed activity is the current one
        // (DpsActivity.onResume).
        android.app.Activity window = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // Fixed at 768 x 512, the size show measures to and ImageOverlaysTest.pixel draws into, so
        // screen and page positions match.
        window.setContentView(page, new ViewGroup.LayoutParams(768, 512));
        MainApplication.setCurrentActivity(window);
        // Objects from allocateInstance skip their constructors, so each field a later call
        // reaches must be set here. _fragment is set before _bindingService because the service is
        // created from collectionContext.getFragment().
        Unsafe unsafe = unsafe();
        collectionContext = (CollectionContext) unsafe.allocateInstance(CollectionContext.class);
        CollectionScrollPositionManager scrollPositionManager = (CollectionScrollPositionManager) unsafe.allocateInstance(CollectionScrollPositionManager.class);
        set(CollectionScrollPositionManager.class, scrollPositionManager, "_scrollChangedSignal", graph(SignalFactory.class).createSignal());
        set(CollectionContext.class, collectionContext, "_activity", activity);
        set(CollectionContext.class, collectionContext, "_fragment", new CollectionFragment());
        set(CollectionContext.class, collectionContext, "_scrollPositionManager", scrollPositionManager);
        set(CollectionContext.class, collectionContext, "_currentOverlays", new HashMap<Object, Object>());
        set(CollectionContext.class, collectionContext, "_bindingService",
                graph(ViewControllerFactory.class).createOverlayBindingActionService(collectionContext.getFragment()));
        set(CollectionContext.class, collectionContext, "_navController", new NavigationController(new BackStackManager()));
        // Run only once every field is set, as both receive the finished context.
        collectionContext.getOverlayBindingActionService().postConstruct(collectionContext);
        collectionContext.getNavigationController().postConstruct(collectionContext);
        // One content context shared by every overlay shown, with no first argument and an empty
        // list of shared resources.
        contentContext = new DynamicContentContext(null, article, new ArrayList<SharedResource>());
    }

    public static <T> T graph(Class<T> type) {
        return MainApplication.getApplication().getApplicationGraph().get(type);
    }

    /**
     * The overlay factory the fixed-layout controller is injected with.
     */
    public static OverlayFactory overlayFactory() throws Exception {
        // The controller is allocated without its constructor only to be injected. Its private
        // _overlayFactory is then read, so tests get the factory exactly as the graph supplies it
        // to that controller.
        FixedLayoutArticleContentViewController controller = (FixedLayoutArticleContentViewController) unsafe().allocateInstance(FixedLayoutArticleContentViewController.class);
        MainApplication.getApplication().getApplicationGraph().inject(controller);
        Field field = FixedLayoutArticleContentViewController.class.getDeclaredField("_overlayFactory");
        field.setAccessible(true);
        return (OverlayFactory) field.get(controller);
    }

    /**
     * A linear search by exact id in which the first match wins. An unknown id throws
     * IllegalArgumentException with the id as its message.
     */
    public Overlay overlay(String id) {
        for (Overlay overlay : descriptor.overlays) {
            if (overlay.id.equals(id)) {
                return overlay;
            }
        }
        throw new IllegalArgumentException(id);
    }

    /**
     * The overlay's view from the app's factory, laid out on the page at its bounds and brought
     * into view as the fixed-layout controller does.
     */
    public IOverlayView show(String id) throws Exception {
        Overlay overlay = overlay(id);
        // A factory is fetched on every call and scale 1 is passed, so overlay bounds are page
        // pixels; this instance is the overlay's data store.
        IOverlayView content = overlayFactory().contentForOverlay(collectionContext, contentContext, overlay, 1f, this);
        View view = content.getView();
        // Margins on a FrameLayout map the bounds straight to page pixels; for example, bounds
        // (400, 208, 496, 304) give a 96 x 96 box at (400, 208).
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(overlay.bounds.width(), overlay.bounds.height());
        params.leftMargin = overlay.bounds.left;
        params.topMargin = overlay.bounds.top;
        page.addView(view, params);
        collectionContext.getOverlayBindingActionService().registerOverlay(article, overlay, view);
        // Measure and layout run at once by hand, so the view has its size before the lifecycle
        // calls and tests can read sizes without waiting for a layout pass.
        page.measure(View.MeasureSpec.makeMeasureSpec(768, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(512, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 768, 512);
        // Brings the overlay to focus through near, in view and focus, in that order. Earlier
        // shown views are never removed, so several overlays can be on the page together.
        content.getLifecycleDelegate().onNear(0, WindowLocation.IN_VIEW);
        content.getLifecycleDelegate().onInView();
        content.getLifecycleDelegate().onFocus();
        return content;
    }

    /**
     * A touch gesture as the activity receives it: CollectionActivity.onTouchEvent hands it to
     * the gesture detector, whose listener routes it to the views under the touch on the page.
     */
    public void gesture(int[]... points) throws Exception {
        // The listener is reached by reflection and pointed at the page on every gesture, so
        // touches are matched against the page's views.
        Field listenerField = CollectionActivity.class.getDeclaredField("_gestureListener");
        listenerField.setAccessible(true);
        ((DpsGestureListener) listenerField.get(activity)).setRoot(page);
        // All events share one down time; event i is stamped i times 30 ms later, and 30 ms of app
        // time run after each one so handlers see a paced movement.
        long downTime = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            // The first point is DOWN, the last is UP and any between are MOVE; two points give
            // DOWN then UP, while a single point sends only DOWN.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            activity.onTouchEvent(MotionEvent.obtain(downTime, downTime + i * 30, action, points[i][0], points[i][1], 0));
            AppDriver.run(30);
        }
    }

    public void tap(int x, int y) throws Exception {
        gesture(new int[] { x, y }, new int[] { x, y });
        // Runs 400 ms after the tap so its effects take place before the caller's next step.
        AppDriver.run(400);
    }

    @Override
    public void storeDataForOverlay(Overlay overlay, Object data) {
        _store.put(overlay, data);
    }

    @Override
    public Object retrieveDataForOverlay(Overlay overlay) {
        return _store.get(overlay);
    }

    /**
     * Reads Unsafe's single instance from its private static field theUnsafe.
     */
    private static Unsafe unsafe() throws Exception {
        Field field = Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        return (Unsafe) field.get(null);
    }

    /**
     * Looks the field up on exactly the given type, so the class passed must be the one that
     * declares the name, not a subclass.
     */
    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
