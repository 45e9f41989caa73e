/*
 * Exports ActiveAndroid model rows to JSON and links imported rows back together. jsonizeClass
 * finds the one public method of a model class tagged with JsonDataSource, calls it, and writes
 * the result through ModelJsonizer.Writer as an object holding one named array.
 * resolveRelationship runs after import. It fills each Jsonable model reference by matching the
 * old id kept in its migrateField against each row's MigrateIdentifer field, then saves the
 * object.
 */
package hk.teldato.util;

import com.activeandroid.Model;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class DatabaseJsonizer {

    private static final String TAG = "DatabaseJsonizer";
    private static final String TAG_DEFAULT = "JsonDataSource";

    /**
     * Returns the first key of a top-level object, for example devices for {"devices":[...]}. Any
     * exception is swallowed, so a name read before a later failure is still returned, and input
     * that cannot be read gives null.
     */
    public static String nameForJsonObject(String json) {
        String name = null;
        JsonReader jsonReader = new JsonReader(new StringReader(json));
        try {
            jsonReader.beginObject();
            name = jsonReader.nextName();
            jsonReader.endObject();
        } catch (Exception e) {
        }
        return name;
    }

    public String jsonizeClass(Class<? extends Model> clazz) {
        return jsonizeClass(clazz, TAG_DEFAULT);
    }

    /**
     * Exactly one public method of clazz, inherited ones included, must carry JsonDataSource with
     * this tag. Finding none or a second one throws IllegalStateException, which is not caught
     * here, while an IOException from the writer is printed and null is returned.
     */
    public String jsonizeClass(Class<? extends Model> clazz, String tag) {
        String s = null;
        try {
            boolean exportTargetFound = false;
            ModelJsonizer.Writer jsonizer = ModelJsonizer.newWriter();
            for (Method m : clazz.getMethods()) {
                JsonDataSource annotation = m.getAnnotation(JsonDataSource.class);
                if (annotation != null && annotation.tag().equals(tag)) {
                    if (exportTargetFound) {
                        throw new IllegalStateException(clazz.getName() + " is having more than one JsonDataSource with tag: " + tag);
                    }
                    exportTargetFound = true;
                    jsonizeWithDataSource(m, annotation, jsonizer);
                }
            }
            // end closes the array and object that start opened, so the text is read only after
            // that.
            if (exportTargetFound) {
                jsonizer.end();
                s = jsonizer.toString();
            } else {
                throw new IllegalStateException(clazz.getName() + " does not have a method annotated as JsonDataSource with tag: " + tag);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * The method is invoked with no receiver and no arguments, so it has to be static and
     * parameterless. A failed call is printed and leaves the array empty. A List result is written
     * element by element, and any other result as a single model.
     */
    private void jsonizeWithDataSource(Method m, JsonDataSource annotation, ModelJsonizer.Writer jsonizer) throws IOException {
        jsonizer.start(annotation.objectName());
        Object objectToBeExported = null;
        try {
            objectToBeExported = m.invoke(null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        if (objectToBeExported != null) {
            if (objectToBeExported instanceof List) {
                jsonizer.writeObjects((List<Model>) objectToBeExported);
            } else {
                jsonizer.writeObject((Model) objectToBeExported);
            }
        }
    }

    /**
     * objectName becomes the key of the exported array, and tag lets one class offer several
     * exports.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD})
    public @interface JsonDataSource {
        public String tag() default TAG_DEFAULT;
        public String objectName();
    }

    /**
     * Uses the first public field of clazz marked MigrateIdentifer, which must hold a Long.
     * Returns the first row whose value equals id, or null when there is no such field or row.
     */
    private Model itemForMigrateId(Long id, Class clazz, List<Model> table) {
        Field migratedIdField = null;

        for (Field f : clazz.getFields()) {
            if (f.isAnnotationPresent(ModelJsonizer.MigrateIdentifer.class)) {
                migratedIdField = f;
                break;
            }
        }

        if (migratedIdField != null) {
            for (Model model : table) {
                try {
                    Long i = (Long) migratedIdField.get(model);
                    if (i.equals(id)) {
                        return model;
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * With the default empty migrateField, getField fails and the field is skipped. Every table
     * whose first row fits the field's type is searched, so a later matching table overrides an
     * earlier one, and finding no match sets the field to null.
     */
    public void resolveRelationship(Model object, List<? extends Model>... tables) {
        for (Field f : object.getClass().getFields()) {
            ModelJsonizer.Jsonable annotation = f.getAnnotation(ModelJsonizer.Jsonable.class);
            if (annotation != null) {
                String redirect = annotation.migrateField();
                Field redirectField = null;
                try {
                    redirectField = object.getClass().getField(redirect);
                } catch (NoSuchFieldException e ) {
                }
                if (redirectField != null) {
                    try {
                        Long targetId = (Long) redirectField.get(object);
                        for (List table : tables) {
                            if (table.size() != 0) {
                                Model model = (Model) table.get(0);
                                // The field's type must be the first row's class or a supertype
                                // of it for the table to be used.
                                if (f.getType().isAssignableFrom(model.getClass())) {
                                    Model item = itemForMigrateId(targetId, f.getType(), table);
                                    f.set(object, item);
                                }
                            }
                        }
                    } catch (IllegalAccessException e) {

                    }
                }
            }
        }
        object.save();
    }
}
