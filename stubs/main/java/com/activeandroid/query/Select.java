package com.activeandroid.query;

import android.text.TextUtils;

import com.activeandroid.Model;

/**
 * Part of the ActiveAndroid stand-in: starts a query for the given columns, or for all of them.
 */
public class Select {

    private final String columns;

    public Select(String... columns) {
        this.columns = columns.length == 0 ? "*" : TextUtils.join(", ", columns);
    }

    public From from(Class<? extends Model> table) {
        return new From(columns, table);
    }
}
