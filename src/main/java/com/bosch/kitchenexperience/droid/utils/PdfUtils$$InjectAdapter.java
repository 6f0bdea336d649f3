/*
 * Dagger binding that supplies PdfUtils: get builds a new instance with the no-argument
 * constructor, and the false flag marks the binding as not singleton, so each request gets its own
 * object.
 */
package com.bosch.kitchenexperience.droid.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class PdfUtils$$InjectAdapter extends Binding<PdfUtils> implements Provider<PdfUtils> {

  public PdfUtils$$InjectAdapter() {
    super("com.bosch.kitchenexperience.droid.utils.PdfUtils", "members/com.bosch.kitchenexperience.droid.utils.PdfUtils", false, PdfUtils.class);
  }

  @Override
  public PdfUtils get() {
    PdfUtils result = new PdfUtils();
    return result;
  }

}
