/*
 * Abstract class with nothing but an empty public no-argument constructor.
 */
package app.autostart;

public abstract class AbstractStubJ {
    public AbstractStubJ() {
    }
}
