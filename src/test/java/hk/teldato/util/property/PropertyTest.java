/*
 * Checks the four property kinds. Values in shared preferences and file storage persist across
 * instances, the cached file property answers from memory and writes on a background thread, and
 * the simple property keeps its value only in memory.
 */
package hk.teldato.util.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PropertyTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sharedPreferencePropertyKeepsItsFourTypesAndFallsBackToTheDefault() {
        SharedPreferenceProperty<Object> property = new SharedPreferenceProperty<>("key", "default");
        assertEquals("default", property.get(context));
        // A fresh instance reads back each of the four supported types, so the value comes from
        // storage and not from the object.
        for (Object value : new Object[]{"text", 1.5f, 7, true}) {
            property.set(context, value);
            assertEquals(value, new SharedPreferenceProperty<>("key", "default").get(context));
        }
        // A long is not one of those types: the test expects the earlier true to remain.
        property.set(context, 9L);
        assertEquals(true, property.get(context));
        property.set(context, null);
        assertEquals("default", property.get(context));
        // With the extra leading argument the same key is not found, so the given default comes
        // back.
        assertEquals("other", new SharedPreferenceProperty<>("file", "key", "other").get(context));
    }

    @Test
    public void fileStoragePropertyKeepsAValueInAFileUntilSetToNull() {
        FileStorageProperty<String> property = new FileStorageProperty<>("name", "default");
        assertEquals("default", property.get(context));
        property.set(context, "Desk");
        assertEquals("Desk", new FileStorageProperty<>("name", "default").get(context));
        property.set(context, null);
        assertEquals("default", property.get(context));
    }

    @Test
    public void cachedFileStoragePropertyAnswersFromMemoryAndWritesTheFileBehind() {
        CachedFileStorageProperty<Integer> property = new CachedFileStorageProperty<>("count", 0);
        assertEquals(0, (int) property.get(context));
        property.set(context, 5);
        assertEquals(5, (int) property.get(context));
        FileStorageProperty<Integer> file = new FileStorageProperty<>("count", 0);
        // The file is written behind, so this polls up to 500 times, 10 ms apart, five seconds in
        // all, until the file holds 5.
        for (int i = 0; i < 500 && file.get(context) != 5; i++) {
            LockSupport.parkNanos(10_000_000L);
        }
        assertEquals(5, (int) new CachedFileStorageProperty<>("count", 0).get(context));

        new FileStorageProperty<>("size", 3).set(context, 3);
        CachedFileStorageProperty<Integer> setFirst = new CachedFileStorageProperty<>("size", 0);
        // The cached property's writer runs on a looper thread named after its key; pausing that
        // looper keeps queued work from running.
        Looper writer = ShadowLooper.getAllLoopers().stream()
                .filter(looper -> looper.getThread().getName().equals("size")).findFirst().get();
        shadowOf(writer).pause();
        setFirst.set(context, 6);
        // While that work is held, get must still give 6 from memory although the file holds 3.
        assertEquals(6, (int) setFirst.get(context));
        shadowOf(writer).unPause();
    }

    @Test
    public void simplePropertyKeepsAValueInMemoryOnly() {
        SimpleProperty<Long> property = new SimpleProperty<>(-1L);
        assertEquals(-1L, (long) property.get(context));
        property.set(context, 4L);
        assertEquals(4L, (long) property.get(context));
        // Unlike the stored kinds, null is kept and read back as null, not as the default.
        property.set(context, null);
        assertNull(property.get(context));
    }
}
