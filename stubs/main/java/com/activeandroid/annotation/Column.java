package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Part of the ActiveAndroid stand-in: marks a field stored in the column of the given name. Columns
 * that share a unique group are unique together, with the matching entry of onUniqueConflicts as
 * the conflict action; columns that share an index group are indexed together.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

    enum ConflictAction {
        /**
         * Only IGNORE here; ActiveAndroid also has ROLLBACK, ABORT, FAIL and REPLACE.
         */
        IGNORE
    }

    String name();

    ConflictAction[] onUniqueConflicts() default {};

    String[] uniqueGroups() default {};

    String[] indexGroups() default {};
}
