/*
 * Creates and opens the SQLite store for in-app message campaigns, with every table carrying a
 * CampaignId column. Each table is a TableSchema object that supplies its own create and drop
 * statements. onCreate runs all five create statements on a fresh database. onUpgrade drops and
 * rebuilds only the InAppMessage table, so the other four tables keep both their columns and their
 * rows across a version change.
 */
package io.selvedex.sdk.inappmessage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.component.AbxLog;

public class InAppMessageDatabase extends SQLiteOpenHelper {

    /**
     * Each helper instance builds its own schema objects, and onCreate and onUpgrade read their
     * SQL from these fields.
     */
    public final TableSchema inAppMessageTable = new InAppMessageTable();
    public final TableSchema triggersTable = new TriggersTable();
    public final TableSchema availableTimeTable = new AvailableTimeTable();
    public final TableSchema currentFrequencyTable = new CurrentFrequencyTable();
    public final TableSchema imageTable = new ImageTable();

    public InAppMessageDatabase(Context context) {
        // Version 2 is compared with the version stored on the device, so raising this number
        // makes SQLiteOpenHelper call onUpgrade on existing installs.
        super(context, "InAppMessage.db", null, 2);
    }

    public void onCreate(SQLiteDatabase db) {
        // Every create statement uses IF NOT EXISTS, so running one again against an existing
        // table does nothing.
        db.execSQL(inAppMessageTable.createSql());
        db.execSQL(triggersTable.createSql());
        db.execSQL(availableTimeTable.createSql());
        db.execSQL(currentFrequencyTable.createSql());
        db.execSQL(imageTable.createSql());
        AbxLog.d("InAppMessage Database onCreate", true);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This only defers to the framework default, which refuses to open a database whose stored
        // version is higher than 2.
        super.onDowngrade(db, oldVersion, newVersion);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Dropping the table deletes all of its stored campaigns, so the table is empty after
            // an upgrade until it is filled again.
            db.execSQL(inAppMessageTable.dropSql());
            db.execSQL(inAppMessageTable.createSql());
            AbxLog.d("InAppMessage Database onUpgrade", true);
        } catch (Exception e) {
            // The failure is only logged and not rethrown, so the code that opened the database is
            // never told that the upgrade failed.
            AbxLog.e("InAppMessage Database onUpgrade failed!", true);
        }
    }

    /**
     * Each implementation returns a fixed statement for one table, which lets the helper run the
     * same create and drop calls on every table.
     */
    public interface TableSchema {
        String createSql();

        String dropSql();
    }

    public static class ImageTable implements TableSchema {

        @Override
        public String createSql() {
            // There is no UNIQUE constraint here, so one campaign can have several image rows.
            return "CREATE TABLE IF NOT EXISTS Image (CampaignId TEXT,Orientation TEXT,Url TEXT,ImagePathString TEXT,ClickAction TEXT,IsFirstShow INT)";
        }

        @Override
        public String dropSql() {
            return "DROP TABLE IF EXISTS Image";
        }
    }

    public static class CurrentFrequencyTable implements TableSchema {

        @Override
        public String createSql() {
            // CampaignId is UNIQUE, so inserting a second row for the same campaign fails unless
            // the insert names a conflict rule.
            return "CREATE TABLE IF NOT EXISTS CurrentFrequency (CampaignId TEXT UNIQUE,CurrentFrequencyCapPerSession INT,CurrentFrequencyCapPerUser INT, FrequencyLastGroupStartTime INT, FrequencyLastGroupCount INT)";
        }

        @Override
        public String dropSql() {
            return "DROP TABLE IF EXISTS CurrentFrequency";
        }
    }

    public static class AvailableTimeTable implements TableSchema {

        @Override
        public String createSql() {
            // As with Triggers and Image, nothing limits how many rows one campaign can have.
            return "CREATE TABLE IF NOT EXISTS AvailableTime (CampaignId TEXT,Day TEXT,StartMin INT,EndMin INT)";
        }

        @Override
        public String dropSql() {
            return "DROP TABLE IF EXISTS AvailableTime";
        }
    }

    public static class TriggersTable implements TableSchema {

        @Override
        public String createSql() {
            return "CREATE TABLE IF NOT EXISTS Triggers (CampaignId TEXT,Type TEXT,EventName TEXT, Priority INT)";
        }

        @Override
        public String dropSql() {
            return "DROP TABLE IF EXISTS Triggers";
        }
    }

    public static class InAppMessageTable implements TableSchema {
        @Override
        public String createSql() {
            // CampaignId is UNIQUE, so this table holds one row per campaign.
            return "CREATE TABLE IF NOT EXISTS InAppMessage (CampaignId TEXT UNIQUE,PortraitAvailable INT,LandscapeAvailable INT,ExternalAttr TEXT,TimezoneOffset INT,TimezoneType TEXT,Type TEXT,Layout TEXT,html TEXT,BgStyleBgColor TEXT,BgStyleOverlayColor TEXT,ContentsText TEXT,ContentsButtons TEXT,DefaultCloseButtonColor TEXT,DefaultCloseButtonBgColor TEXT,StickyBannerOption TEXT,ScrollableImageOption TEXT,FrequencyCapPerSession INT,FrequencyCapPerUser INT,FrequencyCapForPeriodInMinutes INT,FrequencyCapForPeriodPerPeriod INT,StartDateTime INT,EndDateTime INT,LastUpdatedTime INT,UnavailableDay TEXT,UnavailableTime INT,ExtConfig TEXT)";
        }

        @Override
        public String dropSql() {
            return "DROP TABLE IF EXISTS InAppMessage";
        }
    }
}
