package com.bosch.kitchenexperience.droid.utils;

import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<DownloadAndParseArticlesJsonOperation>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 *
 * 
 *     Injecting injectable members
 * 
 */
public final class DownloadAndParseArticlesJsonOperation$$InjectAdapter extends Binding<DownloadAndParseArticlesJsonOperation>
    implements MembersInjector<DownloadAndParseArticlesJsonOperation>, Provider<DownloadAndParseArticlesJsonOperation> {
  private Binding<HttpUtils> _httpUtils;
  private Binding<ArticlesJsonParser> _articlesJsonParser;
  private Binding<BackgroundExecutor> _executor;

  public DownloadAndParseArticlesJsonOperation$$InjectAdapter() {
    // The false argument means this binding is not a singleton. Each get() builds a fresh
    // operation, so the result field is not shared between injections.
    super("com.bosch.kitchenexperience.droid.utils.DownloadAndParseArticlesJsonOperation", "members/com.bosch.kitchenexperience.droid.utils.DownloadAndParseArticlesJsonOperation", false, DownloadAndParseArticlesJsonOperation.class);
  }

  /**
   * Used internally link bindings/providers together at run time
   * according to their dependencies.  This method is called internally
   * by the Dagger framework and should not be called explicitly.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // String keys must match the fully qualified names of HttpUtils, ArticlesJsonParser and
    // BackgroundExecutor; a rename breaks linking at runtime rather than at compile time.
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.HttpUtils", DownloadAndParseArticlesJsonOperation.class, getClass().getClassLoader());
    _articlesJsonParser = (Binding<ArticlesJsonParser>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.ArticlesJsonParser", DownloadAndParseArticlesJsonOperation.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor", DownloadAndParseArticlesJsonOperation.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.  This method is called internally by the Dagger framework
   * and should not be called explicitly.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These are listed as member-injection dependencies, which lets Dagger check the graph for
    // cycles across field injections.
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_articlesJsonParser);
    injectMembersBindings.add(_executor);
  }

  /**
   * Used internally to create instances of
   * {@link DownloadAndParseArticlesJsonOperation} as needed by
   * Dagger to satisfy a dependency.
   */
  @Override public DownloadAndParseArticlesJsonOperation get() {
    // The object is created first with its fields null, then filled by injectMembers. Calling
    // execute before injection would fail on the null executor.
    DownloadAndParseArticlesJsonOperation result = new DownloadAndParseArticlesJsonOperation();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code Inject} annotated fields in the given instance,
   * satisfying the dependencies of {@code DownloadAndParseArticlesJsonOperation}.  This method can be called explicitly if an
   * instance of this {@code DownloadAndParseArticlesJsonOperation} is created without using Dagger.
   */
  @Override public void injectMembers(DownloadAndParseArticlesJsonOperation object) {
    // Each get() may return a shared or a new instance, depending on how the dependency itself is
    // bound.
    object._httpUtils = _httpUtils.get();
    object._articlesJsonParser = _articlesJsonParser.get();
    object._executor = _executor.get();
  }
}
