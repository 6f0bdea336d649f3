/*
 * Runs an OperationBucket over two sign-in operations built by OperationTestSupport. One provider
 * blocks until the test releases it, and the other fails at once. The test checks that the bucket
 * does not wait for the first item before the second runs to its end. It also checks that the
 * bucket waits for both, ends FAILED with the failing item's throwable and calls
 * onOperationFailure but not onOperationSuccess. A 10-second timeout ends the test if a latch is
 * never reached.
 */
package com.bosch.kitchenexperience.droid.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bosch.kitchenexperience.droid.operation.OperationTestSupport.ScriptedAuthenticationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OperationBucketTest
{
    @Test(timeout = 10000)
    public void bucketRunsItemsTogetherAndFailsWithTheFailedItemsThrowable() throws Exception
    {
        final OperationTestSupport support = new OperationTestSupport();
        // From its use below: with true, the provider counts down `entered` and then blocks until
        // `release` is counted down.
        ScriptedAuthenticationProvider slowProvider = new ScriptedAuthenticationProvider(true, null);
        Exception failure = new Exception("wrong password");
        final SignInOperation slow = support.signIn(slowProvider, support.new RecordingOwner());
        final SignInOperation failing = support.signIn(new ScriptedAuthenticationProvider(false, failure), support.new RecordingOwner());
        OperationBucket bucket = support.prepare(new OperationBucket()
        {
            @Override
            protected OperationBucketItem[] getItems()
            {
                // The slow item is listed first, so the bucket finishing the failing one first
                // shows that the items run together.
                return new OperationBucketItem[] { this.startItem(slow), this.startItem(failing) };
            }

            private OperationBucketItem startItem(final Operation<?> operation)
            {
                return new OperationBucketItem()
                {
                    @Override
                    public boolean needsToPerformOperation()
                    {
                        return true;
                    }

                    @Override
                    public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws Exception
                    {
                        // Each item starts its operation itself and returns it, so the bucket only
                        // tracks and waits on it.
                        operation.start();
                        return operation;
                    }
                };
            }

            @Override
            protected FileListDownloadProgress getInitialDownloadProgress()
            {
                return null;
            }

            @Override
            protected void onOperationSuccess()
            {
                // The bucket's outcome callbacks append to the shared events list, so the test can
                // tell which one ran.
                support.events.add("bucket.success");
            }

            @Override
            protected void onOperationFailure()
            {
                support.events.add("bucket.failure");
            }
        }, null);

        bucket.start();
        // Waits until the slow provider is inside sign-in, so the slow operation is ACTIVE from
        // here on.
        slowProvider.entered.await();
        // The second item runs to its end while the first is still signing in.
        while (!failing.isDone())
        {
            Thread.sleep(10);
        }
        // The failing item has finished while the slow one is still ACTIVE, so the bucket did not
        // run the items one after the other.
        assertEquals(OperationState.ACTIVE, slow.getState());
        slowProvider.release.countDown();
        // waitForCompletion returns only after both items have ended, with the slow one now
        // released.
        bucket.waitForCompletion();

        assertEquals(OperationState.COMPLETED, slow.getState());
        assertEquals(OperationState.FAILED, bucket.getState());
        // The bucket keeps the very exception object the failing provider threw.
        assertSame(failure, bucket.getThrowable());
        assertTrue(support.events.contains("bucket.failure"));
        assertFalse(support.events.contains("bucket.success"));
    }
}
