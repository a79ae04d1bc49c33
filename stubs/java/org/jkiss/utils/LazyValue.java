/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.utils;

/**
 * A value created on first use.
 */
public abstract class LazyValue<T, E extends Throwable> {
    protected T value;

    public synchronized T getInstance() throws E {
        if (value == null) {
            value = initialize();
        }
        return value;
    }

    protected abstract T initialize() throws E;
}
