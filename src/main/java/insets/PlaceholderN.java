/*
 * Declares an empty abstract class with no members.
 */
package insets;

public abstract class PlaceholderN {
}
