/*
 * Holds the app's custom permission name and permission group name as string constants for code to
 * reference.
 */
package com.almero.app.beta.todo;

public final class Manifest {
    public static final class permission {
        public static final String READ_TASKS="com.almero.app.beta.todo.permission.READ_TASKS";
    }
    public static final class permission_group {
        public static final String permission="com.almero.app.beta.todo.permission";
    }
}
