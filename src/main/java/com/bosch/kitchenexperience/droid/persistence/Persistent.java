package com.bosch.kitchenexperience.droid.persistence;

import java.sql.SQLException;

/**
 * A model object stored through ORMLite. {@link ModelObjectCache#put} injects rows that ORMLite
 * loads and then calls {@link #postConstruct()} on them when {@link #shouldPostConstruct()} allows.
 */
public interface Persistent {

    /**
     * True while postConstruct has not run yet for this instance.
     */
    boolean shouldPostConstruct();

    /**
     * Finishes setting up the object once its injected fields are filled.
     */
    void postConstruct();

    /**
     * Writes the object to its table.
     */
    void persist() throws SQLException;
}
