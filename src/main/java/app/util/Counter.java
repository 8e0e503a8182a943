package app.util;

/**
 * Ids of the bindable properties of the data-binding layouts: index for every property at once, step for the
 * "activity" variable.
 */
public class Counter {
    public static final int index = 0;
    public static final int step = 1;
}
