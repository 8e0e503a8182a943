/*
 * Declares a single accessor that returns a string tag for implementers.
 */
package app.model;

public interface Tagged {
    String getTag();
}
