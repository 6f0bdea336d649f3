/*
 * Lets the Dagger object graph create and fill a PreflightProjectsFragment. attach resolves
 * bindings for ThreadUtils and PreflightModel, and getDependencies lists them as member-injection
 * dependencies. get builds the fragment with its no-argument constructor, and injectMembers
 * assigns the two fields. No supertype binding is requested, so only these two fields are set.
 */
package com.bosch.kitchenexperience.droid.preflightview;

import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreflightProjectsFragment$$InjectAdapter extends Binding<PreflightProjectsFragment> implements MembersInjector<PreflightProjectsFragment>, Provider<PreflightProjectsFragment>
{
  private Binding<ThreadUtils> _threadUtils;
  private Binding<PreflightModel> _preflightModel;

  public PreflightProjectsFragment$$InjectAdapter()
  {
    // Registers under both the plain key for get and the "members/" key for injection; false means
    // not a singleton.
    super("com.bosch.kitchenexperience.droid.preflightview.PreflightProjectsFragment", "members/com.bosch.kitchenexperience.droid.preflightview.PreflightProjectsFragment", false, PreflightProjectsFragment.class);
  }

  @Override
  public void attach(Linker linker)
  {
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils", PreflightProjectsFragment.class, getClass().getClassLoader());
    _preflightModel = (Binding<PreflightModel>)linker.requestBinding("com.bosch.kitchenexperience.droid.preflightview.PreflightModel", PreflightProjectsFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_preflightModel);
  }

  @Override
  public PreflightProjectsFragment get()
  {
    PreflightProjectsFragment result = new PreflightProjectsFragment();
    // Fields are filled right after construction, before the caller receives the fragment.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreflightProjectsFragment object)
  {
    object._threadUtils = _threadUtils.get();
    object._preflightModel = _preflightModel.get();
  }

}
