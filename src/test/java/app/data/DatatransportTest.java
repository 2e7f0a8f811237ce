package app.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.datatransport.runtime.synchronization.SynchronizationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatatransportTest {

    @Test
    public void theMigrationsAddContextExtrasUnderTheUniqueIndexAndThePayloadEncoding() {
        try (SQLiteDatabase db = SQLiteDatabase.create(null)) {
            // These tables are the schema before the migrations run: contexts have no extras and
            // events have no payload_encoding.
            db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, priority INTEGER NOT NULL)");
            db.execSQL("CREATE UNIQUE INDEX contexts_backend_priority on transport_contexts(backend_name, priority)");
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL, payload BLOB NOT NULL)");
            // Every migration runs in list order on top of that schema.
            for (SchemaManager.Migration migration : SchemaManager.MIGRATIONS) {
                migration.migrate(db);
            }

            // These two differ only in extras and both go in, so extras has to be part of the
            // unique index.
            db.insertOrThrow("transport_contexts", null, context(new byte[]{1}));
            db.insertOrThrow("transport_contexts", null, context(new byte[]{2}));
            try {
                // Repeating backend, priority and extras must break the index.
                db.insertOrThrow("transport_contexts", null, context(new byte[]{2}));
                fail("the same backend, priority and extras twice");
            } catch (SQLiteConstraintException expected) {
            }

            ContentValues event = new ContentValues();
            event.put("context_id", 1);
            event.put("payload", new byte[]{1, 2, 3});
            // The count query below depends on this name being "proto".
            event.put("payload_encoding", EventStore.ENCODING.getName());
            db.insertOrThrow("events", null, event);
            event.put("payload", new byte[]{4, 5});
            db.insertOrThrow("events", null, event);

            try (Cursor blobs = db.rawQuery("SELECT payload FROM events ORDER BY _id", null)) {
                // The payloads of all rows are joined in cursor order: {1,2,3} followed by {4,5}.
                assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, (byte[]) CloseParamConsumer.blobFactory.apply(blobs));
            }
            try (Cursor count = db.rawQuery("SELECT count(*) FROM events WHERE payload_encoding = ?", new String[]{"proto"})) {
                assertEquals(2L, CloseParamFunction.longFactory.apply(count));
                // The cursor is already past its only row, so a second read gives null.
                assertNull(CloseParamFunction.longFactory.apply(count));
            }
        }
    }

    private static ContentValues context(byte[] extras) {
        ContentValues values = new ContentValues();
        values.put("backend_name", "cct");
        values.put("priority", 0);
        values.put("extras", extras);
        return values;
    }

    @Test
    public void theTimeoutFunctionsFailWithTheirCause() {
        Exception cause = new Exception("locked");
        try {
            // This call always throws, with the lock timeout message and the given exception as
            // its cause.
            ImageMapper.mapFactory.apply(cause);
            fail();
        } catch (SynchronizationException e) {
            assertEquals("Timed out while trying to acquire the lock.", e.getMessage());
            assertSame(cause, e.getCause());
        }
        try {
            // This call throws the same exception type with the database-open message.
            FunctionHelper.sdkFactory.apply(cause);
            fail();
        } catch (SynchronizationException e) {
            assertEquals("Timed out while trying to open db.", e.getMessage());
        }
    }
}
