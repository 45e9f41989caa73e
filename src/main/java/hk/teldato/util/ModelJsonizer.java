/*
 * Converts ActiveAndroid models to and from JSON by reflection over their public fields, using
 * Gson's streaming reader and writer. Only fields marked Jsonable or MigrateIdentifer take part.
 * On export, the MigrateIdentifer field carries the row id and a model reference is written as
 * that model's id. On import, numbers arrive as doubles and are converted to the target field's
 * type, and a migrateField redirects the value for DatabaseJsonizer.resolveRelationship to link
 * later. Writer and Reader each need their calls in order: start, then the objects, then end.
 */
package hk.teldato.util;

import android.util.Log;

import com.activeandroid.Model;
import com.google.common.collect.Lists;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

public class ModelJsonizer {

    private static final String TAG = "ModelJsonizer";

    /**
     * migrateField names another public field of the same class that receives this field's value
     * on import; when it is empty, the annotated field keeps the value.
     */
    @Target({ElementType.FIELD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Jsonable {
        String migrateField() default "";
    }

    /**
     * Marks the field written with the row id on export and filled with that old id on import.
     */
    @Target({ElementType.FIELD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface MigrateIdentifer {}

    /**
     * Everything the JsonWriter emits builds up in the StringWriter, which Writer.toString
     * returns.
     */
    public static <T extends Model> Writer<T> newWriter() {
        Writer<T> writer = new Writer<T>();
        writer.stringWriter = new StringWriter();
        writer.jsonWriter = new JsonWriter(writer.stringWriter);
        return writer;
    }

    public static <T extends Model> Reader<T> newReader(Class<T> clazz) {
        return new Reader<T>(clazz);
    }

    private ModelJsonizer() {
    }

    /**
     * Writes one flat JSON object, and a MigrateIdentifer field gets getId() rather than its own
     * value. Other Jsonable values become numbers, booleans, enum ordinals, Date epoch
     * milliseconds or toString text, so an enum at ordinal 2 is written as 2. A null object writes
     * nothing. A null reference or value is left out, because the NullPointerException is raised
     * before the name is written.
     */
    private static <T extends Model> void jsonizeObject(T object, JsonWriter jsonWriter) {
        if (object != null) {
            try {
                jsonWriter.beginObject();
                for (Field f : object.getClass().getFields()) {
                    if (f.isAnnotationPresent(MigrateIdentifer.class)) {
                        jsonWriter.name(f.getName()).value(object.getId());
                    } else {
                        Jsonable annotation = f.getAnnotation(Jsonable.class);
                        if (annotation != null) {
                            if (Model.class.isAssignableFrom(f.getType())) {
                                try {
                                    Model m = (Model) f.get(object);
                                    Long id = m.getId();
                                    jsonWriter.name(f.getName()).value(id);
                                } catch (IllegalAccessException | NullPointerException e) {

                                }
                            } else {
                                try {
                                    Object o = f.get(object);
                                    if (o instanceof Number) {
                                        jsonWriter.name(f.getName()).value((Number) o);
                                    } else if (o instanceof Boolean) {
                                        jsonWriter.name(f.getName()).value(((Boolean) o).booleanValue());
                                    } else if (o.getClass().isEnum()) {
                                        Enum e = (Enum) o;
                                        jsonWriter.name(f.getName()).value(e.ordinal());
                                    } else if (o instanceof Date) {
                                        jsonWriter.name(f.getName()).value(((Date) o).getTime());
                                    } else {
                                        jsonWriter.name(f.getName()).value(o.toString());
                                    }
                                } catch (IllegalAccessException | NullPointerException e) {
                                    // A null value is left out, like a null reference above.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                jsonWriter.endObject();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fields without either annotation, and names the class lacks, are ignored apart from a
     * printed stack trace. Numeric, Date and enum targets need the Double that parseObject gives
     * for every JSON number. For example, 3.0 into an enum field picks getEnumConstants()[3], and
     * 1.4E12 into a Date gives new Date(1400000000000). Only primitive float, long and int are
     * matched, and every other type takes the parsed value as it is.
     */
    private static <T extends Model> void setObjectField(T object, String fieldName, Object value) {
        try {
            Field field = object.getClass().getField(fieldName);
            if (field.isAnnotationPresent(MigrateIdentifer.class)) {
                field.set(object, ((Double)value).longValue());
            } else {
                Jsonable annotation = field.getAnnotation(Jsonable.class);
                if (annotation != null) {
                    // The redirect field is converted according to its own type, not the type of
                    // the annotated field.
                    if (!annotation.migrateField().isEmpty()) {
                        Field redirect = object.getClass().getField(annotation.migrateField());
                        if (redirect != null) {
                            field = redirect;
                        }
                    }
                    if (float.class.isAssignableFrom(field.getType())) {
                        field.set(object, ((Double)value).floatValue());
                    } else if (long.class.isAssignableFrom(field.getType())){
                        field.set(object, ((Double)value).longValue());
                    } else if (int.class.isAssignableFrom(field.getType())) {
                        field.set(object, ((Double)value).intValue());
                    } else if (Date.class.isAssignableFrom(field.getType())) {
                        field.set(object, new Date(((Double)value).longValue()));
                    } else if (field.getType().isEnum()) {
                        field.set(object, field.getType().getEnumConstants()[((Double)value).intValue()]);
                    } else {
                        field.set(object, value);
                    }
                }
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the model with its no-argument constructor and reads name/value pairs until the
     * object closes. o is cleared at each name, so a field is set once, right after its string,
     * number or boolean value. Nulls, arrays and nested objects are skipped and leave the field at
     * its default, and any read or instantiation error gives null.
     */
    private static <T extends Model> T parseObject(JsonReader jsonReader, Class<T> clazz) {
        T model = null;
        try {
            model = clazz.newInstance();
            String currentFieldName = null;
            Object o = null;
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                JsonToken token = jsonReader.peek();
                if (token.equals(JsonToken.NAME)) {
                    currentFieldName = jsonReader.nextName();
                    o = null;
                } else if (token.equals(JsonToken.STRING)) {
                    o = jsonReader.nextString();
                } else if (token.equals(JsonToken.NUMBER)) {
                    o =jsonReader.nextDouble();
                } else if (token.equals(JsonToken.BOOLEAN)) {
                    o = jsonReader.nextBoolean();
                } else {
                    jsonReader.skipValue();
                }
                if (currentFieldName != null && o != null) {
                    setObjectField(model, currentFieldName, o);
                }
            }
            jsonReader.endObject();
        } catch (IOException e) {
            e.printStackTrace();
            model = null;
        } catch (InstantiationException e) {
            e.printStackTrace();
            model = null;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            model = null;
        }
        return model;
    }

    /**
     * The call order is start, then writeObject or writeObjects as often as needed, then end and
     * then toString. start("devices") followed by one object yields {"devices":[{...}]}.
     */
    public static class Writer<T extends Model> {
        private JsonWriter jsonWriter;
        private StringWriter stringWriter;

        private Writer(){}

        public void start(String name) throws IOException {
            jsonWriter.beginObject();
            jsonWriter.name(name);
            jsonWriter.beginArray();
        }

        /**
         * A null element writes nothing, and each element is logged before and after it is
         * written.
         */
        public void writeObjects(List<T> objects) {
            for (T object: objects) {
                Log.d(TAG, "ExportManager writeObjects - start object: " + object);
                writeObject(object);
                Log.d(TAG, "ExportManager writeObjects - end object: " + object);
            }
        }

        public void writeObject(T object) {
            ModelJsonizer.jsonizeObject(object, jsonWriter);
        }

        /**
         * The writer is closed even when closing the array or object throws, so a Writer is used
         * only once.
         */
        public void end() throws IOException {
            try {
                jsonWriter.endArray();
                jsonWriter.endObject();
                jsonWriter.flush();
            } finally {
                jsonWriter.close();
            }
        }

        @Override
        public String toString() {
            return stringWriter.toString();
        }
    }

    /**
     * Reads a top-level JSON array of objects into instances of clazz. The order is start,
     * readObjects, end and then getObjects, and calling start again replaces the list with a new,
     * empty one.
     */
    public static class Reader<T extends Model> {

        private JsonReader jsonReader;
        private List<T> objects;
        private Class<T> clazz;

        private Reader(Class<T> clazz) {
            this.clazz = clazz;
        }

        public void start(String json) throws IOException {
            objects = Lists.newArrayList();
            jsonReader = new JsonReader(new StringReader(json));
            jsonReader.beginArray();
        }

        /**
         * Reads until the array closes, and an element that fails to parse is added as null.
         */
        public void readObjects() throws IOException {
            while (jsonReader.hasNext()) {
                T object = readObject();
                objects.add(object);
            }
        }

        private T readObject() {
            return parseObject(jsonReader, clazz);
        }

        public void end() throws IOException {
            try {
                jsonReader.endArray();
            } finally {
                jsonReader.close();
            }
        }

        /**
         * Returns the list itself, which is null before start has been called.
         */
        public List<T> getObjects() {
            return objects;
        }
    }
}
