package org.zaldatec.seal.sdk;

/**
 * Ids of the bindable properties of the data-binding layouts: _all for every property at once, activity for the
 * "activity" variable.
 */
public class BR {
    public static final int _all = 0;
    public static final int activity = 1;
}
