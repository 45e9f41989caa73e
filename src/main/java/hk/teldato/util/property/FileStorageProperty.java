/*
 * Persists a Serializable value by delegating to LocalPersistence. Each set writes the named file
 * and each get reads it back, with no copy kept in memory between calls.
 */
package hk.teldato.util.property;

import android.content.Context;

import java.io.Serializable;

public class FileStorageProperty<T extends Serializable> implements Property<T> {
    protected final String file;
    protected final T defaultValue;

    public FileStorageProperty(String file, T defaultValue){
        this.file = file;
        this.defaultValue = defaultValue;
    }

    @Override
    public void set(Context context, T object) {
        LocalPersistence.writeObjectToFile(context, object, file);
    }

    @Override
    public T get(Context context) {
        T object = (T)LocalPersistence.readObjectFromFile(context, file);
        // A missing file, a read or deserialization failure, or a value set to null (which deletes
        // the file) all arrive here as null, so the default is returned instead.
        if(object == null){
            object = defaultValue();
        }
        return object;
    }

    @Override
    public T defaultValue() {
        return defaultValue;
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

}
