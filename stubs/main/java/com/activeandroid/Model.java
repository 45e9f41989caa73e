package com.activeandroid;

import com.activeandroid.query.Select;

import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the ActiveAndroid ORM (the library is not served): the base of a stored model. Each
 * model class has its own table, named after the class, with key column Id and one column per
 * field annotated with {@link com.activeandroid.annotation.Column}. Rows load through one
 * identity map, so every holder of a row shares one object.
 */
public class Model {

    Long id;

    public Model() {
    }

    public final Long getId() {
        return id;
    }

    /**
     * Inserts the row on its first save and updates it afterwards.
     */
    public final void save() {
        // Returns nothing, unlike ActiveAndroid's save, which returns the row's Id.
        String table = Database.table(getClass());
        if (id == null) {
            long rowId = Database.db().insert(table, null, Database.values(this));
            // -1: a unique group with ON CONFLICT IGNORE kept the row out.
            if (rowId != -1) {
                id = rowId;
                Database.remember(this);
            }
        } else {
            Database.db().update(table, Database.values(this), "Id = ?", new String[]{id.toString()});
        }
    }

    public final void delete() {
        Database.db().delete(Database.table(getClass()), "Id = ?", new String[]{String.valueOf(id)});
        Database.forget(this);
    }

    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where(Database.table(type) + ".Id = ?", id).executeSingle();
    }

    /**
     * The rows of another model whose column foreignKey refers to this one.
     */
    protected <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where(Database.table(type) + "." + foreignKey + " = ?", getId()).execute();
    }

    @Override
    public boolean equals(Object other) {
        return this == other || (other != null && other.getClass() == getClass() && id != null
                && id.equals(((Model) other).id));
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), id);
    }
}
