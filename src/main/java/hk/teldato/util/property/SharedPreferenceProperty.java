/*
 * Stores one value under a key in a named SharedPreferences file, either the fixed default name or
 * one passed to the second constructor.
 */
package hk.teldato.util.property;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceProperty<T> implements Property<T> {
    private final String key;
    private final T defaultValue;
    private final static String DEFAULT_SP_KEY =
            ".util.property.sharedpreferenceproperty";
    private final String sPKey;


    public SharedPreferenceProperty(String key, T defaultValue) {
        sPKey = DEFAULT_SP_KEY;
        this.key = key;
        this.defaultValue = defaultValue;
    }
    public SharedPreferenceProperty(String SPKey, String key, T defaultValue) {
        this.sPKey = SPKey;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public void set(Context context, T object) {
        SharedPreferences.Editor spe = sp(context).edit();

        // Null removes the key. Only String, Float, Integer and Boolean are written, so for any
        // other type commit saves nothing and the earlier stored value stays.
        if(object == null){
            spe.remove(key);
        }
        else if (object instanceof String) {
            spe.putString(key, (String) object);
        } else if (object instanceof Float) {
            spe.putFloat(key, (Float) object);
        } else if (object instanceof Integer) {
            spe.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            spe.putBoolean(key, (Boolean) object);
        }
        // commit writes synchronously on the calling thread before returning.
        spe.commit();
    }

    @Override
    public T get(Context context) {
        // getAll returns each value in the type it was saved with, so no typed getter is needed,
        // and a missing key yields the default. The cast to T is unchecked, so a mismatched type
        // fails only where the caller uses the result.
        Object object = sp(context).getAll().get(key);
        return (T) (object != null ? object : defaultValue);
    }

    @Override
    public T defaultValue() {
        return defaultValue;
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    private SharedPreferences sp(Context context) {
        return context.getSharedPreferences(sPKey, Context.MODE_PRIVATE);
    }

}
