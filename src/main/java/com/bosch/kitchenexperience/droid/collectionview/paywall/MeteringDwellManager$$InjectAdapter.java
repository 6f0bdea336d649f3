/*
 * Connects Dagger's linker to the eight @Inject fields of MeteringDwellManager. attach looks up
 * one binding per field type, getDependencies reports those bindings to the graph, and
 * injectMembers copies each binding's current value into the matching field of a given instance.
 * attach must run before injectMembers, because the binding fields stay null until then.
 */
package com.bosch.kitchenexperience.droid.collectionview.paywall;

import com.bosch.kitchenexperience.droid.analytics.ArticleEvents;
import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.FontUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of MeteringDwellManager.  Note that this
 * implementation class will be used for both generic members along with
 * the implementation-specific sub-classes.  To distinctly target the
 * the specific class, it must be done through the MembersInjector that
 * this class directly implements.
 */
public final class MeteringDwellManager$$InjectAdapter extends Binding<MeteringDwellManager>
		implements MembersInjector<MeteringDwellManager> {

    /**
     * One linker binding per injected field of MeteringDwellManager, in the same order as the
     * fields there; each is null until attach runs.
     */
    private Binding<BackgroundExecutor> _executor;
    private Binding<EntitlementService> _entitlementService;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<ArticleEvents> _articleEvents;
    private Binding<ChromeCustomization> _chromeCustomization;
    private Binding<FontUtils> _fontUtils;

	/**
	 * Create a binding for members.
	 */
	public MeteringDwellManager$$InjectAdapter() {
		// The null provide key and the "members/" key register this as a binding that only fills
		// fields of an existing instance, and false marks it as not a singleton.
		super(null, "members/com.bosch.kitchenexperience.droid.collectionview.paywall.MeteringDwellManager", false, MeteringDwellManager.class);
	}

    /**
     * {@inheritDoc}
     * Gather bindings for all members injections.
     */
	@SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Each binding is looked up by the type's fully qualified name and resolved through this
        // adapter's class loader, with MeteringDwellManager passed as the requesting type;
        // changing an injected field's type means changing its key here too.
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor", MeteringDwellManager.class, getClass().getClassLoader());
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.bosch.kitchenexperience.droid.entitlement.EntitlementService", MeteringDwellManager.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.DeviceUtils", MeteringDwellManager.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.bosch.kitchenexperience.droid.configuration.SettingsService", MeteringDwellManager.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils", MeteringDwellManager.class, getClass().getClassLoader());
        _articleEvents = (Binding<ArticleEvents>) linker.requestBinding("com.bosch.kitchenexperience.droid.analytics.ArticleEvents", MeteringDwellManager.class, getClass().getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.bosch.kitchenexperience.droid.chrome.ChromeCustomization", MeteringDwellManager.class, getClass().getClassLoader());
        _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.FontUtils", MeteringDwellManager.class, getClass().getClassLoader());
    }

    /**
     * {@inheritDoc}
     * Add the bindings to the injection list.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All eight go into the members-injection set and none into the get set, because
        // MeteringDwellManager receives them by field injection rather than through its
        // constructor.
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_articleEvents);
        injectMembersBindings.add(_chromeCustomization);
        injectMembersBindings.add(_fontUtils);
    }

    /**
	 * Injects any member fields of the specified object based on their
	 * previously set bindings.
	 */
	@Override
	public void injectMembers(MeteringDwellManager object) {
		// Each get() is evaluated at injection time; this assigns MeteringDwellManager's fields
		// directly, so those fields cannot be private and their names must match these
		// assignments.
		object._executor = _executor.get();
		object._entitlementService = _entitlementService.get();
		object._deviceUtils = _deviceUtils.get();
		object._settingsService = _settingsService.get();
		object._threadUtils = _threadUtils.get();
		object._articleEvents = _articleEvents.get();
		object._chromeCustomization = _chromeCustomization.get();
		object._fontUtils = _fontUtils.get();
	}
}
