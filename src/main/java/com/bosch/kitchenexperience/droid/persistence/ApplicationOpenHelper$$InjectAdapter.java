/*
 * Builds ApplicationOpenHelper objects for Dagger and fills their injected fields. attach looks up
 * bindings for Context, UpgradeHelper and the members of OrmLiteSqliteOpenHelper. getDependencies
 * reports Context as a construction need and the other two as member-injection needs. get passes
 * the resolved Context to the constructor and then runs injectMembers. attach must run before get
 * or injectMembers, or the binding fields are still null.
 */
package com.bosch.kitchenexperience.droid.persistence;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ApplicationOpenHelper$$InjectAdapter extends Binding<ApplicationOpenHelper> implements Provider<ApplicationOpenHelper>, MembersInjector<ApplicationOpenHelper> {
  private Binding<Context> parameter_context;
  private Binding<UpgradeHelper> field__upgradeHelper;
  private Binding<OrmLiteSqliteOpenHelper> supertype;

  public ApplicationOpenHelper$$InjectAdapter() {
    // The two keys are the provide key and the "members/" key; true marks the binding as a
    // singleton, which matches the @Singleton class.
    super("com.bosch.kitchenexperience.droid.persistence.ApplicationOpenHelper", "members/com.bosch.kitchenexperience.droid.persistence.ApplicationOpenHelper", true, ApplicationOpenHelper.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    parameter_context = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationOpenHelper.class, getClass().getClassLoader());
    field__upgradeHelper = (Binding<UpgradeHelper>) linker.requestBinding("com.bosch.kitchenexperience.droid.persistence.UpgradeHelper", ApplicationOpenHelper.class, getClass().getClassLoader());
    // The "members/" key asks only for field injection on the superclass, not for a way to
    // construct it.
    supertype = (Binding<OrmLiteSqliteOpenHelper>) linker.requestBinding("members/com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper", ApplicationOpenHelper.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(parameter_context);
    injectMembersBindings.add(field__upgradeHelper);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ApplicationOpenHelper get() {
    ApplicationOpenHelper result = new ApplicationOpenHelper(parameter_context.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ApplicationOpenHelper object) {
    // _upgradeHelper is only set here, after the constructor has returned.
    object._upgradeHelper = field__upgradeHelper.get();
    supertype.injectMembers(object);
  }

}
