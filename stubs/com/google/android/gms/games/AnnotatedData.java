// Stand-in for Google Play Games Services' AnnotatedData; not the real library.
package com.google.android.gms.games;

/**
 * Loaded data with a flag saying it came from a cache that may be out of date.
 */
public class AnnotatedData<T> {
    private final T data;
    private final boolean stale;

    public AnnotatedData(T data, boolean stale) {
        this.data = data;
        this.stale = stale;
    }

    public T get() {
        return data;
    }

    public boolean isStale() {
        return stale;
    }
}
