/*
 * Builds operations with the same wiring their factory applies and records, as strings in one
 * list, every signal they dispatch. The constructor first points the static signal factory of
 * SignalingHashMap at this instance's factory, then builds one real OperationManager over the
 * shared executor. prepare assigns the factory, manager and executor, calls postConstruct, and
 * then sets the owner. record and RecordingOwner append "name:STATE" strings to events, and
 * ScriptedAuthenticationProvider lets a test hold a sign-in open or make it fail. Handlers are
 * kept in _handlers for as long as this object lives.
 */
package com.bosch.kitchenexperience.droid.operation;

import android.app.Application;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.auth.AuthenticationProvider;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.signal.collection.SignalingHashMap;
import com.bosch.kitchenexperience.droid.utils.ActivityLifecycleService;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.TimeUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Builds operations the way OperationFactory does (inject, postConstruct, setOwner) against a real
 * OperationManager, and records the signals they dispatch.
 */
final class OperationTestSupport
{
    final SignalFactory signalFactory = new SignalFactory();
    final BackgroundExecutor executor = new BackgroundExecutor();
    final OperationManager operationManager;
    /**
     * Wrapped in a synchronized list so that appends from whichever thread dispatches a signal go
     * in one at a time, in the order they happen.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Signals hold handlers weakly, so the recording handlers are kept here.
     */
    private final List<Signal.Handler<?>> _handlers = new ArrayList<Signal.Handler<?>>();

    OperationTestSupport() throws Exception
    {
        // What SignalingHashMap$$StaticInjection does when the graph is built.
        Field factoryField = SignalingHashMap.class.getDeclaredField("_signalFactory");
        // The field is private and static, so it must be made accessible first, and it is set with
        // a null target.
        factoryField.setAccessible(true);
        factoryField.set(null, this.signalFactory);

        Application application = RuntimeEnvironment.getApplication();
        this.operationManager = new OperationManager(this.executor, new NetworkUtils(this.signalFactory, application),
                new ActivityLifecycleService(new MainApplication(), this.signalFactory), new TimeUtils());
    }

    <T extends Operation<?>> T prepare(T operation, OperationOwner owner)
    {
        // The dependencies are assigned before postConstruct runs, in the
        // inject-then-postConstruct order. A null owner skips setOwner and leaves the operation
        // unowned.
        operation._signalFactory = this.signalFactory;
        operation._operationManager = this.operationManager;
        operation._defaultExecutor = this.executor;
        operation.postConstruct();
        if (owner != null)
        {
            operation.setOwner(owner);
        }
        return operation;
    }

    SignInOperation signIn(AuthenticationProvider provider, OperationOwner owner)
    {
        // Fixed credentials are used because the scripted provider ignores them. The provider is
        // assigned before prepare, so it is already in place when postConstruct runs.
        SignInOperation operation = new SignInOperation("user", "password");
        operation._authenticationProvider = provider;
        return this.prepare(operation, owner);
    }

    /**
     * Records "name:STATE" for the state change, work done and removed signals of the operation.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void record(final String name, Operation<?> operation)
    {
        // Each signal gets its own handler and suffix. For example, record("signIn", op) yields
        // entries such as "signIn.state:" followed by the operation's state at dispatch time.
        Signal.Handler<Operation<?>> stateChange = this.recorder(name + ".state");
        Signal.Handler<Operation<?>> workDone = this.recorder(name + ".workDone");
        Signal.Handler<Operation<?>> removed = this.recorder(name + ".removed");
        ((Signal) operation.getStateChangeSignal()).add(stateChange);
        ((Signal) operation.getWorkDoneSignal()).add(workDone);
        ((Signal) operation.getRemovedSignal()).add(removed);
    }

    private Signal.Handler<Operation<?>> recorder(final String prefix)
    {
        Signal.Handler<Operation<?>> handler = new Signal.Handler<Operation<?>>()
        {
            @Override
            public void onDispatch(Operation<?> operation)
            {
                // The state is read when the handler runs, not when the signal was raised.
                events.add(prefix + ":" + operation.getState());
            }
        };
        // This keeps a strong reference; without it, the weakly held handler could be collected
        // and its events would silently disappear.
        this._handlers.add(handler);
        return handler;
    }

    /**
     * Owner that records when an operation completes with it.
     */
    final class RecordingOwner extends OperationOwnerDelegate
    {
        RecordingOwner()
        {
            super(null);
        }

        @Override
        public void operationComplete(Operation<?> operation)
        {
            // The event is logged before delegating, so it appears in events ahead of anything
            // that super.operationComplete triggers.
            events.add("owner.operationComplete:" + operation.getState());
            super.operationComplete(operation);
        }
    }

    /**
     * Answers sign-in as the test sets it up: waits until released if asked to, then throws the
     * given failure or signs in.
     */
    static final class ScriptedAuthenticationProvider implements AuthenticationProvider
    {
        /**
         * Counted down on every call, which opens it at the first call, so a test can await it to
         * know that authentication has started.
         */
        final CountDownLatch entered = new CountDownLatch(1);
        final CountDownLatch release;
        private final Exception _failure;
        volatile int calls = 0;

        ScriptedAuthenticationProvider(boolean blocks, Exception failure)
        {
            // A non-blocking provider gets a latch already at zero, so release.await() returns at
            // once.
            this.release = new CountDownLatch(blocks ? 1 : 0);
            this._failure = failure;
        }

        @Override
        public boolean authenticate(String userName, String password, String domain) throws Exception
        {
            this.calls++;
            this.entered.countDown();
            // Holds the calling thread here until the test counts release down, and only then
            // throws the scripted failure or reports success.
            this.release.await();
            if (this._failure != null)
            {
                throw this._failure;
            }
            return true;
        }

        @Override
        public void logout()
        {
        }

        @Override
        public boolean isAuthenticated()
        {
            return false;
        }

        @Override
        public boolean isAuthenticationEnabled()
        {
            return true;
        }

        @Override
        public boolean isAuthenticationUsingWebView()
        {
            return false;
        }

        @Override
        public Signal<PropertyChange<AuthenticationProvider>> getChangedSignal()
        {
            return null;
        }
    }
}
