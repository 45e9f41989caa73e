package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Database;
import com.activeandroid.Model;

import java.util.List;

/**
 * Part of the ActiveAndroid stand-in: a query on the table of one model class, run with its
 * arguments bound as parameters.
 */
public class From {

    private final String columns;
    private final Class<? extends Model> table;
    private final StringBuilder joins = new StringBuilder();
    private String where;
    private String[] arguments = new String[0];
    private String orderBy;

    From(String columns, Class<? extends Model> table) {
        this.columns = columns;
        this.table = table;
    }

    public Join innerJoin(Class<? extends Model> table) {
        return new Join(this, table);
    }

    public From where(String clause, Object... arguments) {
        where = clause;
        this.arguments = new String[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            // Booleans bind as "true" or "false" here, while ActiveAndroid binds them as 1 or 0,
            // matching how they are stored.
            this.arguments[i] = String.valueOf(arguments[i]);
        }
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        return Database.rows((Class<T>) table, query(columns, ""));
    }

    public <T extends Model> T executeSingle() {
        List<T> rows = Database.rows((Class<T>) table, query(columns, " LIMIT 1"));
        return rows.isEmpty() ? null : rows.get(0);
    }

    public int count() {
        Cursor cursor = query("COUNT(*)", "");
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    private Cursor query(String selection, String limit) {
        String sql = "SELECT " + selection + " FROM " + Database.table(table) + joins
                + (where == null ? "" : " WHERE " + where)
                + (orderBy == null ? "" : " ORDER BY " + orderBy) + limit;
        return Database.db().rawQuery(sql, arguments);
    }

    public static class Join {

        private final From from;
        private final Class<? extends Model> table;

        Join(From from, Class<? extends Model> table) {
            this.from = from;
            this.table = table;
        }

        public From on(String condition) {
            from.joins.append(" INNER JOIN ").append(Database.table(table)).append(" ON ").append(condition);
            return from;
        }
    }
}
