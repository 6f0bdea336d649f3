package com.bosch.kitchenexperience.droid.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

/**
 * This code is generated using dagger's type adapter.
 */
public final class HttpUtils$$InjectAdapter extends Binding<HttpUtils> implements MembersInjector<HttpUtils>, Provider<HttpUtils> {
  /**
   * The binding for the injected client field; it is resolved in attach.
   */
  private Binding<OkHttpClient> _httpClient;

  public HttpUtils$$InjectAdapter() {
    super("com.bosch.kitchenexperience.droid.utils.HttpUtils", "members/com.bosch.kitchenexperience.droid.utils.HttpUtils", true, HttpUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    // Resolved lazily when the graph links, keyed by the fully qualified type name.
    _httpClient = (Binding<OkHttpClient>) linker.requestBinding("okhttp3.OkHttpClient", HttpUtils.class, getClass().getClassLoader());
  }

  /**
   * Used internally retrieve any other needed bindings. This is only necessary
   * when using a MembersInjector and should simply add any needed bindings to
   * the {@code Set<Binding<?>>} parameters.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The client is a members-injection dependency, not a constructor one.
    injectMembersBindings.add(_httpClient);
  }

  @Override
  public HttpUtils get() {
    // The constructor already injects from the application graph, so the field is set twice.
    HttpUtils result = new HttpUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(HttpUtils object) {
    object._httpClient = _httpClient.get();
  }
}
