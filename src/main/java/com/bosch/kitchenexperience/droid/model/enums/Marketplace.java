/*
 * Lists the two purchase store values the setting selects between.
 */
package com.bosch.kitchenexperience.droid.model.enums;

/**
 * The store purchases go through: GOOGLE for the setting Marketplace "GooglePlay", NONE otherwise.
 */
public enum Marketplace {
    GOOGLE,
    NONE
}
