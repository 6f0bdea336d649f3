/*
 * Re-enacts a refresh and a browse page meeting on the same collection, on the real application
 * graph. The refresh thread takes the collection's write lock, starts the browse-page thread,
 * which asks the filtered collection for its matrix, and then builds that matrix itself while
 * still holding the lock. Both threads are joined with a time limit; one that is still alive
 * counts as a deadlock.
 */
package com.bosch.kitchenexperience.droid.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.model.vo.CollectionDescriptor;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dagger.ObjectGraph;

/**
 * A refresh holds its collection's write lock while its chunks' signals build the filtered
 * collection's matrix; the browse page builds that matrix at the same time.
 */
@RunWith(RobolectricTestRunner.class)
public class FilteredCollectionLockTest {

    @Test
    public void theFilteredMatrixIsBuiltWhileARefreshHoldsItsCollection() throws Exception {
        AppDriver.prepareDevice();
        ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        CollectionDescriptor descriptor = CollectionMatrixTest.home(graph.get(EntityDeliveryServiceParser.class));
        final Collection collection = graph.get(EntityFactory.class).getOrCreateCollection(descriptor);
        final FilteredCollection filtered = graph.get(EntityFactory.class).getOrCreateFilteredCollection(descriptor);
        // A one-slot array lets the lambda hand its result back to the test thread.
        final CardMatrix[] shown = new CardMatrix[1];
        final Thread browsePage = new Thread(() -> shown[0] = filtered.getMatrix());
        Thread refresh = new Thread(() -> {
            collection._writeLock.lock();
            try {
                browsePage.start();
                // Spins until the browse-page thread has left NEW and RUNNABLE, so it is blocked,
                // waiting or finished before initializeMatrix runs under the lock.
                while (browsePage.getState() == Thread.State.NEW || browsePage.getState() == Thread.State.RUNNABLE) {
                    Thread.yield();
                }
                filtered.initializeMatrix();
            } finally {
                collection._writeLock.unlock();
            }
        });
        refresh.start();
        refresh.join(10000);
        browsePage.join(10000);
        // join with a timeout returns even when a thread is stuck, so isAlive tells a deadlock
        // apart from completion.
        assertFalse("deadlock", refresh.isAlive() || browsePage.isAlive());
        // The home document has four articles, so the matrix the browse page received holds four
        // cards.
        assertEquals(4, shown[0].getCount());
    }
}
