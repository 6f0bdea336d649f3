/*
 * Dagger members-injection binding for DynamicContentUpdateOperationList. attach resolves a
 * binding for ArticleViewUtils and the members binding of OperationList, getDependencies reports
 * both for graph checks, and injectMembers fills the field and then hands the object to the
 * superclass binding. attach must run before injectMembers, since both binding fields stay null
 * until linking.
 */
package com.bosch.kitchenexperience.droid.operation.download;

import com.bosch.kitchenexperience.droid.collectionview.controller.ArticleViewUtils;
import com.bosch.kitchenexperience.droid.operation.OperationList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code DynamicContentUpdateOperationList}.
 */
public final class DynamicContentUpdateOperationList$$InjectAdapter extends Binding<DynamicContentUpdateOperationList> implements MembersInjector<DynamicContentUpdateOperationList> {
  private Binding<ArticleViewUtils> _articleViewUtils;

  private Binding<OperationList> supertype;

  public DynamicContentUpdateOperationList$$InjectAdapter() {
    // The null provide key with a members/ key makes this a members-only binding, and false marks
    // it as not a singleton.
    super(null, "members/com.bosch.kitchenexperience.droid.operation.download.DynamicContentUpdateOperationList", false, DynamicContentUpdateOperationList.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  public void attach(Linker linker) {
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.collectionview.controller.ArticleViewUtils", DynamicContentUpdateOperationList.class, getClass().getClassLoader());
    // The superclass members binding lets inherited @Inject fields of OperationList be filled as
    // well.
    supertype = (Binding<OperationList>) linker.requestBinding("members/com.bosch.kitchenexperience.droid.operation.OperationList", DynamicContentUpdateOperationList.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are members-injection dependencies, so the provision set getBindings is left untouched.
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(DynamicContentUpdateOperationList object) {
    object._articleViewUtils = _articleViewUtils.get();
    // The superclass fields are injected after the subclass field is set.
    supertype.injectMembers(object);
  }
}
