/*
 * Builds a Dagger ObjectGraph for model tests over a TestModule. The constructor resets
 * process-wide statics, creates the graph, gives the graph back to the module, which provides it
 * and uses it to inject the open helper, and then runs the static injections. close() releases the
 * open helper and resets the statics again, so every construction must be paired with close(), as
 * the model tests do in @Before and @After.
 */
package com.bosch.kitchenexperience.droid.model;

import android.content.Context;

import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementHelper;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.joins.LayoutCardTemplate;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.operation.helpers.CollectionDependencyHelper;
import com.bosch.kitchenexperience.droid.persistence.ApplicationOpenHelper;
import com.bosch.kitchenexperience.droid.persistence.ModelObjectCache;
import com.bosch.kitchenexperience.droid.persistence.UpgradeHelper;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.signal.collection.SignalingArrayList;
import com.bosch.kitchenexperience.droid.signal.collection.SignalingHashMap;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser;
import com.bosch.kitchenexperience.droid.utils.ExceptionUtils;
import com.bosch.kitchenexperience.droid.utils.FileUtils;
import com.bosch.kitchenexperience.droid.utils.HttpUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.fasterxml.jackson.core.JsonFactory;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.DaoManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Singleton;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;

/**
 * A small object graph for the model on the Robolectric database: the real PersistenceManager,
 * ModelObjectCache, ApplicationOpenHelper (with its UpgradeHelper), EntityFactory, parser,
 * signals and a background executor that runs nothing, with the static injections the application
 * graph does. The network and entitlement services the model reaches only when it fetches are
 * left null.
 */
public final class ModelTestGraph {

    /**
     * library = true and complete = false let the module leave providers unused and dependencies
     * unbound without failing Dagger's graph checks; injects names the types the graph may get or
     * inject, and staticInjections names the classes whose static fields injectStatics fills.
     */
    @Module(
            injects = {Article.class, Collection.class, CollectionChunks.class, CollectionElement.class, PagedChunk.class,
                    Layout.class, CardTemplate.class, LayoutCardTemplate.class, UnversionedReference.class,
                    ApplicationOpenHelper.class, EntityFactory.class, EntityDeliveryServiceParser.class,
                    ModelObjectCache.class},
            staticInjections = {SignalingHashMap.class, SignalingArrayList.class, Article.class, Collection.class,
                    CollectionChunks.class, CollectionElement.class, ContentElement.class, PagedChunk.class,
                    Layout.class, CardTemplate.class, LayoutCardTemplate.class, CardMatrix.class, UnversionedReference.class},
            library = true,
            complete = false)
    static class TestModule {
        // Set by the constructor right after ObjectGraph.create; the providers that read it run
        // only once something is requested from the graph.
        ObjectGraph _graph;

        @Provides ObjectGraph provideGraph() { return _graph; }

        @Provides Context provideContext() { return RuntimeEnvironment.getApplication(); }

        // setOpenHelperClass comes before getHelper so that OpenHelperManager builds this class;
        // the helper it returns is then injected by hand, which gives it the UpgradeHelper, and
        // @Singleton keeps one helper per graph.
        @Provides @Singleton ApplicationOpenHelper provideApplicationOpenHelper(Context context) {
            OpenHelperManager.setOpenHelperClass(ApplicationOpenHelper.class);
            ApplicationOpenHelper helper = OpenHelperManager.getHelper(context, ApplicationOpenHelper.class);
            _graph.inject(helper);
            return helper;
        }

        @Provides @Singleton UpgradeHelper provideUpgradeHelper() { return new UpgradeHelper(); }

        @Provides @Singleton JsonFactory provideJsonFactory() { return new JsonFactory(); }

        @Provides @Singleton SignalFactory provideSignalFactory() { return new SignalFactory(); }

        /**
         * Background work (persisting again, entitlement prefetch) is dropped, so nothing reaches
         * the database after a test has closed it.
         */
        @Provides @Singleton BackgroundExecutor provideBackgroundExecutor() {
            // Every submitted command is silently dropped.
            return new BackgroundExecutor() {
                @Override
                public void execute(Runnable command) {
                }
            };
        }

        // Not singletons: each of these providers returns null, so any injected field of these
        // types stays null in this graph.
        @Provides OperationFactory provideOperationFactory() { return null; }

        @Provides EntitlementService provideEntitlementService() { return null; }

        @Provides EntitlementHelper provideEntitlementHelper() { return null; }

        @Provides SettingsService provideSettingsService() { return null; }

        @Provides HttpUtils provideHttpUtils() { return null; }

        @Provides ExceptionUtils provideExceptionUtils() { return null; }

        @Provides CollectionDependencyHelper provideCollectionDependencyHelper() { return null; }

        @Provides FileUtils provideFileUtils() { return null; }

        @Provides DeviceUtils provideDeviceUtils() { return null; }
    }

    public final ObjectGraph graph;

    /**
     * The statics are reset before the graph exists, so no DAO or helper left by an earlier test
     * is reused.
     */
    public ModelTestGraph() throws Exception {
        resetStatics();
        TestModule module = new TestModule();
        graph = ObjectGraph.create(module);
        // This assignment must come before injectStatics and any get, because provideGraph and
        // provideApplicationOpenHelper read the field.
        module._graph = graph;
        graph.injectStatics();
    }

    public EntityFactory entityFactory() {
        return graph.get(EntityFactory.class);
    }

    public ModelObjectCache cache() {
        return graph.get(ModelObjectCache.class);
    }

    public ApplicationOpenHelper openHelper() {
        return graph.get(ApplicationOpenHelper.class);
    }

    /**
     * Closes the database so that the next graph opens its own.
     */
    public void close() throws Exception {
        // releaseHelper lowers ORMLite's helper count and closes the helper when it reaches zero,
        // and then the statics are cleared for the next graph.
        OpenHelperManager.releaseHelper();
        resetStatics();
    }

    /**
     * The DAOs and the single open helper are process-wide, while Robolectric gives every test a
     * fresh database directory.
     */
    private static void resetStatics() throws Exception {
        // The helper's private static instance counter is set back to zero through reflection, so
        // the new graph's helper starts a fresh count.
        Field count = ApplicationOpenHelper.class.getDeclaredField("_instanceCount");
        count.setAccessible(true);
        ((AtomicInteger) count.get(null)).set(0);
        // A helper that an earlier test's application left open points at that test's database.
        OpenHelperManager.setHelper(null);
        // ORMLite caches DAOs bound to the old connection source; clearing that cache stops them
        // being handed out again.
        DaoManager.clearCache();
        // Each model class's static _dao field is nulled for the same reason, so no DAO from a
        // previous graph stays in use.
        for (Class<?> daoOwner : new Class<?>[] {Article.class, Collection.class, UnversionedReference.class,
                CollectionElement.class, PagedChunk.class, Layout.class, CardTemplate.class, LayoutCardTemplate.class,
                Publication.class}) {
            Field dao = daoOwner.getDeclaredField("_dao");
            dao.setAccessible(true);
            dao.set(null, null);
        }
    }
}
