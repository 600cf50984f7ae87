/*
 * Declares an empty abstract base class with no fields or methods.
 */
package app.device;

public abstract class SdkBaseEntity {
}
