/*
 * Static helpers that store one Java-serialized object per file in the app's private files area
 * through the Context. Writing null deletes the file rather than serializing null. Both methods
 * swallow their checked exceptions, so a failed write gives no signal and a failed read returns
 * null.
 */
package hk.teldato.util.property;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class LocalPersistence {

    private static final String TAG = "LocalPersistence";

    public static void writeObjectToFile(Context context, Serializable object, String fileName) {
        if (object == null) {
            context.deleteFile(fileName);
        } else {
            // MODE_PRIVATE replaces any earlier content, and try-with-resources closes both
            // streams even when writeObject throws.
            try (FileOutputStream fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                 ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {
                objectOutputStream.writeObject(object);
            } catch (IOException e) {
            }
        }
    }

    public static Serializable readObjectFromFile(Context context, String fileName) {
        // Stays null when the file is absent (openFileInput throws FileNotFoundException, an
        // IOException) or its bytes cannot be read or resolved to a class.
        Serializable object = null;
        try (FileInputStream fileInputStream = context.openFileInput(fileName);
             ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {
            object = (Serializable) objectInputStream.readObject();

        } catch (IOException | ClassNotFoundException e) {
        }
        return object;
    }
}
