/*
 * Checks the Operation lifecycle on SignInOperation and on an OperationList. It covers the order
 * of state and completion events, the release of the owner's modification key, the rejection of a
 * second start, a kept failure throwable and cancelling before start. It also checks that a paused
 * list holds back its next item until it is resumed. Each test gets a new OperationTestSupport,
 * whose events list gathers what record() and the owners report; the 10-second timeouts end any
 * test left stuck on a latch.
 */
package com.bosch.kitchenexperience.droid.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.bosch.kitchenexperience.droid.operation.OperationTestSupport.ScriptedAuthenticationProvider;
import com.bosch.kitchenexperience.droid.operation.exceptions.OperationException;
import com.bosch.kitchenexperience.droid.utils.ModificationKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OperationTest
{
    private OperationTestSupport _support;

    @Before
    public void setUp() throws Exception
    {
        this._support = new OperationTestSupport();
    }

    @Test(timeout = 10000)
    public void signInCompletesInOrderAndReleasesTheOwnersKey() throws Exception
    {
        OperationTestSupport.RecordingOwner owner = this._support.new RecordingOwner();
        SignInOperation signIn = this._support.signIn(new ScriptedAuthenticationProvider(false, null), owner);
        // The operation registers its key with the owner when it is built: the owner already names
        // it as the current state-changing operation and accepts its key.
        ModificationKey key = signIn._key;
        assertSame(signIn, owner.getCurrentStateChangingOperation());
        assertTrue(owner.validateKey(key));
        this._support.record("signIn", signIn);

        signIn.start();
        signIn.waitForCompletion();

        assertEquals(OperationState.COMPLETED, signIn.getState());
        // The events come in a fixed order: the ACTIVE and COMPLETED states, then workDone, then
        // the owner's operationComplete and last removed; changing the dispatch order breaks this
        // assertion.
        assertEquals(Arrays.asList("signIn.state:ACTIVE", "signIn.state:COMPLETED", "signIn.workDone:COMPLETED",
                "owner.operationComplete:COMPLETED", "signIn.removed:COMPLETED"), this._support.events);
        // Completion gives the key back: the owner rejects it and has no current operation.
        assertFalse(owner.validateKey(key));
        assertNull(owner.getCurrentStateChangingOperation());
        try
        {
            // A finished operation still refuses a second start with DoubleStartException.
            signIn.start();
            fail("started twice");
        }
        catch (Operation.DoubleStartException expected)
        {
        }
    }

    @Test(timeout = 10000)
    public void failedSignInKeepsItsThrowable() throws Exception
    {
        Exception failure = new Exception("wrong password");
        SignInOperation signIn = this._support.signIn(new ScriptedAuthenticationProvider(false, failure), this._support.new RecordingOwner());

        // run() is called on the test thread without start(), and it still sets the FAILED state
        // and the throwable.
        signIn.run();

        assertEquals(OperationState.FAILED, signIn.getState());
        assertSame(failure, signIn.getThrowable());
    }

    @Test(timeout = 10000)
    public void cancelBeforeStartFinishesWithoutWorkAndDispatchesRemoved() throws Exception
    {
        ScriptedAuthenticationProvider provider = new ScriptedAuthenticationProvider(false, null);
        SignInOperation signIn = this._support.signIn(provider, this._support.new RecordingOwner());
        this._support.record("signIn", signIn);
        try
        {
            // Waiting on an operation that was never started throws OperationException instead of
            // blocking.
            signIn.waitForCompletion();
            fail("waited for an operation that was never started");
        }
        catch (OperationException expected)
        {
        }

        // Cancelling before start succeeds, ends in CANCELLED and still dispatches removed; a
        // cancelled operation cannot be resumed, and the provider is never called.
        assertTrue(signIn.cancel());
        signIn.waitForCompletion();

        assertEquals(OperationState.CANCELLED, signIn.getState());
        assertTrue(this._support.events.contains("signIn.removed:CANCELLED"));
        assertFalse(signIn.resume());
        assertEquals(0, provider.calls);
    }

    @Test(timeout = 10000)
    public void pausedListHoldsItsNextItemUntilResumed() throws Exception
    {
        ScriptedAuthenticationProvider firstProvider = new ScriptedAuthenticationProvider(true, null);
        final SignInOperation first = this._support.signIn(firstProvider, this._support.new RecordingOwner());
        final SignInOperation second = this._support.signIn(new ScriptedAuthenticationProvider(false, null), this._support.new RecordingOwner());
        OperationList list = this._support.prepare(new OperationList()
        {
            @Override
            protected OperationListItem[] getItems()
            {
                return new OperationListItem[] { this.resumeItem(first), this.resumeItem(second) };
            }

            // Starts its operation through resume(), as PinCollectionOperationList does.
            private OperationListItem resumeItem(final Operation<?> operation)
            {
                return new OperationListItem()
                {
                    @Override
                    public boolean needsToPerformOperation()
                    {
                        return true;
                    }

                    @Override
                    @SuppressWarnings("unchecked")
                    public Operation<OperationProgress> submitOperation()
                    {
                        // The item starts its operation through resume(), not start().
                        operation.resume();
                        return (Operation<OperationProgress>) operation;
                    }
                };
            }
        }, null);

        list.start();
        firstProvider.entered.await();
        // The list is paused while its first item is still inside the provider.
        assertTrue(list.pause());
        firstProvider.release.countDown();
        first.waitForCompletion();
        // The sleep gives the list time to submit the second item; since that item stays
        // INITIALIZED, the pause held it back.
        Thread.sleep(200);

        assertEquals(OperationState.PAUSED, list.getState());
        assertEquals(OperationState.INITIALIZED, second.getState());

        // Resuming submits the second item, and the list completes once that item has.
        assertTrue(list.resume());
        list.waitForCompletion();

        assertEquals(OperationState.COMPLETED, second.getState());
        assertEquals(OperationState.COMPLETED, list.getState());
    }
}
