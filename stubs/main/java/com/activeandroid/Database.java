package com.activeandroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the ActiveAndroid stand-in: the app's SQLite database, the tables of the model classes
 * (created on first use) and the identity map of loaded rows: each row has one model object, whose
 * saves keep the row current. Values are stored as: references to
 * other models by their Id, dates as milliseconds, enums by name, booleans as 0 or 1.
 */
public final class Database {

    private static SQLiteDatabase db;
    private static final Set<Class<?>> createdTables = new HashSet<>();
    private static final Map<String, Model> rows = new ConcurrentHashMap<>();

    private Database() {
    }

    public static synchronized void open(Context context) {
        if (db != null) {
            db.close();
        }
        db = context.openOrCreateDatabase("Application.db", Context.MODE_PRIVATE, null);
        createdTables.clear();
        rows.clear();
    }

    public static SQLiteDatabase db() {
        return db;
    }

    /**
     * The table of a model class, created with its unique groups and indexes on first use.
     */
    public static synchronized String table(Class<?> type) {
        String table = type.getSimpleName();
        // Each class's table and indexes are created here on its first use after open, whereas
        // ActiveAndroid creates the tables of all its models when the database is created.
        if (createdTables.add(type)) {
            Map<String, List<String>> uniqueGroups = new LinkedHashMap<>();
            Map<String, Column.ConflictAction> conflictActions = new LinkedHashMap<>();
            Map<String, List<String>> indexGroups = new LinkedHashMap<>();
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : columns(type)) {
                Column column = field.getAnnotation(Column.class);
                boolean isText = field.getType() == String.class || field.getType().isEnum();
                sql.append(", ").append(column.name()).append(isText ? " TEXT" : " INTEGER");
                for (int i = 0; i < column.uniqueGroups().length; i++) {
                    addToGroup(uniqueGroups, column.uniqueGroups()[i], column.name());
                    if (i < column.onUniqueConflicts().length) {
                        conflictActions.put(column.uniqueGroups()[i], column.onUniqueConflicts()[i]);
                    }
                }
                for (String group : column.indexGroups()) {
                    addToGroup(indexGroups, group, column.name());
                }
            }
            for (Map.Entry<String, List<String>> group : uniqueGroups.entrySet()) {
                sql.append(", UNIQUE (").append(TextUtils.join(", ", group.getValue())).append(")");
                if (conflictActions.containsKey(group.getKey())) {
                    sql.append(" ON CONFLICT ").append(conflictActions.get(group.getKey()).name());
                }
            }
            db.execSQL(sql.append(")").toString());
            for (Map.Entry<String, List<String>> group : indexGroups.entrySet()) {
                db.execSQL("CREATE INDEX IF NOT EXISTS index_" + table + "_" + group.getKey() + " ON " + table
                        + " (" + TextUtils.join(", ", group.getValue()) + ")");
            }
        }
        return table;
    }

    private static void addToGroup(Map<String, List<String>> groups, String group, String column) {
        if (!groups.containsKey(group)) {
            groups.put(group, new ArrayList<String>());
        }
        groups.get(group).add(column);
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static ContentValues values(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(model.getClass())) {
                String column = field.getAnnotation(Column.class).name();
                Object value = field.get(model);
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof Model) {
                    values.put(column, ((Model) value).getId());
                } else if (value instanceof Date) {
                    values.put(column, ((Date) value).getTime());
                } else if (value instanceof Enum) {
                    values.put(column, ((Enum<?>) value).name());
                } else if (value instanceof Boolean) {
                    values.put(column, (Boolean) value ? 1 : 0);
                } else if (value instanceof Integer) {
                    values.put(column, (Integer) value);
                } else {
                    // Any other field type, a long or a double for instance, meets this cast and
                    // throws ClassCastException, whereas ActiveAndroid stores all primitive and
                    // boxed numbers.
                    values.put(column, (String) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /**
     * The model of each row of the cursor: the one loaded already, or a new one filled with the
     * row's values. The cursor is closed.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends Model> List<T> rows(Class<T> type, Cursor cursor) {
        List<T> models = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
                T model = (T) rows.get(key(type, id));
                // A model already in the map is returned as it is, without the cursor's values,
                // whereas ActiveAndroid fills even a cached model from each row it reads.
                if (model == null) {
                    model = type.newInstance();
                    model.id = id;
                    for (Field field : columns(type)) {
                        int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                        Class fieldType = field.getType();
                        if (cursor.isNull(index)) {
                            continue;
                        } else if (fieldType == String.class) {
                            field.set(model, cursor.getString(index));
                        } else if (fieldType == int.class) {
                            field.set(model, cursor.getInt(index));
                        } else if (fieldType == boolean.class) {
                            field.set(model, cursor.getInt(index) != 0);
                        } else if (fieldType == Date.class) {
                            field.set(model, new Date(cursor.getLong(index)));
                        } else if (fieldType.isEnum()) {
                            field.set(model, Enum.valueOf(fieldType, cursor.getString(index)));
                        } else {
                            // Any other field type, a long or a double included, is taken as a
                            // model and loaded by Id, whereas ActiveAndroid reads such number
                            // columns into the field.
                            field.set(model, Model.load(fieldType, cursor.getLong(index)));
                        }
                    }
                    Model loaded = rows.putIfAbsent(key(type, id), model);
                    model = loaded != null ? (T) loaded : model;
                }
                models.add(model);
            }
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return models;
    }

    private static String key(Class<?> type, long id) {
        return type.getName() + "#" + id;
    }

    static void remember(Model model) {
        rows.put(key(model.getClass(), model.id), model);
    }

    static void forget(Model model) {
        if (model.id != null) {
            rows.remove(key(model.getClass(), model.id));
        }
    }
}
