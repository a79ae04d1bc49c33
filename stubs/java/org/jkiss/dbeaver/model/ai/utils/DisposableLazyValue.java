/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.ai.utils;

import org.jkiss.utils.LazyValue;

/**
 * A lazy value that can be released; the next getInstance() creates it anew.
 */
public abstract class DisposableLazyValue<T, E extends Throwable> extends LazyValue<T, E> {
    public synchronized void dispose() {
        if (value != null) {
            onDispose(value);
            value = null;
        }
    }

    protected abstract void onDispose(T disposedValue);
}
