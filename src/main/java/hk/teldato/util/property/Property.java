/*
 * A typed value read and written through an Android Context.
 */
package hk.teldato.util.property;

import android.content.Context;

public interface Property<T> {
    void set(Context context, T object);
    T get(Context context);
    T defaultValue();
    boolean isPersistent();
}
