/*
 * Keeps the value in a field only, starting at the default. The Context is ignored and nothing
 * outlives the object, so isPersistent reports false.
 */
package hk.teldato.util.property;

import android.content.Context;

public class SimpleProperty<T> implements Property<T>{
    private final T defaultValue;
    private T value;

    public SimpleProperty(T defaultValue){
        this.value = defaultValue;
        this.defaultValue = defaultValue;
    }

    @Override
    public void set(Context context, T value) {
        // Null is stored as given, so get then returns null rather than the default.
        this.value = value;
    }

    @Override
    public T get(Context context) {
        return value;
    }

    @Override
    public T defaultValue() {
        return defaultValue;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }
}
