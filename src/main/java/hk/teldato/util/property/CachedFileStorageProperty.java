package hk.teldato.util.property;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.Serializable;

/**
 * Keeps the latest value in memory and writes it to a file on a dedicated background thread, so
 * set returns without waiting for disk I/O.
 */
public class CachedFileStorageProperty<T extends Serializable> implements Property<T>{
    private final Property<T> file;
    private final Property<T> cache;
    private final Handler handler;
    private boolean isFirstGet = true;

    private static final String TAG = "CachedFileStorageProperty";

    public CachedFileStorageProperty(String file, T defaultValue){
        this.file = new FileStorageProperty<T>(file, defaultValue);
        cache = new SimpleProperty<T>(defaultValue);

        // One HandlerThread per instance, named after the file; posted writes run one at a time in
        // the order set was called.
        HandlerThread handlerThread = new HandlerThread(file);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void set(final Context context, final T object) {
        cache.set(context, object);
        // The cache now holds the newest value, so no later get may load an older one from the file.
        isFirstGet = false;
        // The file is written on the background handler thread
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Locks on the file property so a background write cannot overlap the first-read
                // load in get.
                synchronized (file){
                    file.set(context, object);
                }
            }
        });
    }

    @Override
    public T get(Context context) {
        T object;
        // The first read loads the stored value into the cache
        if(isFirstGet){
            // Only the first get reads the file; later calls trust the cache, which set keeps
            // current.
            isFirstGet = false;
            synchronized (file){
                object = file.get(context);
                cache.set(context, object);
            }
        }
        else{
            object = cache.get(context);
        }
        return object;
    }

    @Override
    public T defaultValue() {
        return cache.defaultValue();
    }

    @Override
    public boolean isPersistent() {
        return true;
    }


}
