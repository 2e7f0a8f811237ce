package app.data;

import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.List;

/**
 * The event store's schema steps, applied in list order to a database at the schema before them.
 */
public final class SchemaManager {
    public interface Migration {
        void migrate(SQLiteDatabase db);
    }

    /**
     * Each step expects the schema left by the one before it, so new steps go last. The list is
     * fixed-size.
     */
    public static final List<Migration> MIGRATIONS =
            Arrays.asList(ContextsExtrasMigration.INSTANCE, EventsPayloadMigration.INSTANCE);

    private SchemaManager() {}
}
