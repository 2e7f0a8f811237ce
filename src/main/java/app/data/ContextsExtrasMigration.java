package app.data;

import android.database.sqlite.SQLiteDatabase;

/**
 * Adds an {@code extras} column to {@code transport_contexts} and replaces the
 * backend/priority unique index with one that also covers {@code extras}.
 */
public final class ContextsExtrasMigration implements SchemaManager.Migration {
    public static final ContextsExtrasMigration INSTANCE = new ContextsExtrasMigration();

    @Override
    public final void migrate(final SQLiteDatabase sqLiteDatabase) {
        // Existing rows get NULL in extras.
        sqLiteDatabase.execSQL("ALTER TABLE transport_contexts ADD COLUMN extras BLOB");
        // The new index is created before the old one is dropped, so a unique index covers the
        // table throughout. SQLite treats NULL extras as distinct.
        sqLiteDatabase.execSQL("CREATE UNIQUE INDEX contexts_backend_priority_extras on transport_contexts(backend_name, priority, extras)");
        // the new unique index replaces the old one
        sqLiteDatabase.execSQL("DROP INDEX contexts_backend_priority");
    }
}
