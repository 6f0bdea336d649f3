/*
 * Empty marker type passed to KeyValidator.validateKey; it carries no state.
 */
package com.bosch.kitchenexperience.droid.utils;

public class ModificationKey
{
}
