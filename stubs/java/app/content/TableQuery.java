// Stand-in for the Google configuration loader's query (not served): the content resolver and the
// table Uri whose key and value columns are read.
package app.content;

import android.content.ContentResolver;
import android.net.Uri;

public final class TableQuery {
    public static final String[] columns = {"key", "value"};

    public final ContentResolver database;
    public final Uri table;

    public TableQuery(ContentResolver database, Uri table) {
        this.database = database;
        this.table = table;
    }
}
