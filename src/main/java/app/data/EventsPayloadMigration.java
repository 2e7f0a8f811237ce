package app.data;

import android.database.sqlite.SQLiteDatabase;

/** Adds a nullable payload_encoding column to the events table. */
public final class EventsPayloadMigration implements SchemaManager.Migration {
    public static final EventsPayloadMigration INSTANCE = new EventsPayloadMigration();

    @Override
    public final void migrate(final SQLiteDatabase sqLiteDatabase) {
        // Existing rows read NULL for payload_encoding. The column has no default, so readers must
        // handle a missing encoding.
        sqLiteDatabase.execSQL("ALTER TABLE events ADD COLUMN payload_encoding TEXT");
    }
}
