/*
 * Packs several single-method callback interfaces into one class, with a final kind fixed at
 * construction choosing what apply does, while get and extract ignore it. Four shared instances
 * carry kinds 1 to 4. In apply, kinds 1 and 4 drain a cursor's first column into one byte array,
 * kind 2 gives a button's text and kind 3 gives a JSON array's string form. Get hands out a fresh
 * empty HashMap, and extract classifies the device from a Context.
 */
package app.data;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import io.selvedex.sdk.domain.function.MapFunction;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.functional.FallbackSupplier;
import io.selvedex.sdk.functional.MapConsumer;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shared callback implementations; {@link #kind} selects which one an instance performs. */
public final class CloseParamConsumer implements EventStore.Function, app.version.LibraryVersionComponents.VersionExtractor, MapFunction, MapConsumer, FallbackSupplier {
    /**
     * Each call builds a new map, so callers never share one instance.
     */
    @Override
    public Object get( ) {
        return new HashMap();
    }

    /** Returns the device type derived from the system features, or an empty string. */
    @Override
    public String extract( Object o ) {
        final Context context = ( Context ) o;
        // The automotive and embedded checks are guarded by SDK levels 23 and 26, so on older
        // platforms those branches are skipped and the result falls through to the empty string.
        final int sdkInt = Build.VERSION.SDK_INT;
        String deviceType;
        // The first matching feature wins, so a device reporting both the television and watch
        // features is classified as "tv".
        if ( context.getPackageManager( ).hasSystemFeature( "android.hardware.type.television" ) ) {
            deviceType = "tv";
        } else if ( context.getPackageManager( ).hasSystemFeature( "android.hardware.type.watch" ) ) {
            deviceType = "watch";
        } else if ( sdkInt >= 23 && context.getPackageManager( ).hasSystemFeature( "android.hardware.type.automotive" ) ) {
            deviceType = "auto";
        } else if ( sdkInt >= 26 && context.getPackageManager( ).hasSystemFeature( "android.hardware.type.embedded" ) ) {
            deviceType = "embedded";
        } else {
            deviceType = "";
        }
        return deviceType;
    }

    @Override
    public Object apply( final Object o ) {
        // Kind 2 expects a JSONObject (a button) and gives its text. Kind 3 expects a JSONArray
        // and returns its string form. The other kinds read a cursor.
        switch ( this.kind ) {
            case 3: {
                return ( ( JSONArray ) o ).toString( );
            }
            case 2: {
                return DfnInAppMessage.getTextValue( ( JSONObject ) o );
            }
            // Covers kinds 1 and 4 and any other value; the input must be a Cursor or the cast
            // fails with ClassCastException.
            default: {
                return readBlobs( o );
            }
        }
    }

    /** Concatenates the blobs of all remaining cursor rows into one array. */
    private Object readBlobs( final Object o ) {
        Cursor cursor = ( Cursor ) o;
        final ArrayList<byte [ ]> list = new ArrayList<>( );
        int total = 0;
        // The first pass sums blob lengths so the result is allocated once at its exact size; rows
        // of 3 and 5 bytes give 8 bytes, copied at offsets 0 and 3. Reading starts at the cursor's
        // current position, and the cursor is left past its last row and not closed here.
        while ( cursor.moveToNext( ) ) {
            final byte [ ] blob = cursor.getBlob( 0 );
            list.add( blob );
            total += blob.length;
        }
        final byte [ ] result = new byte [total];
        int offset = 0;
        for ( int i = 0; i < list.size( ); i++ ) {
            final byte [ ] chunk = list.get( i );
            System.arraycopy( chunk, 0, result, offset, chunk.length );
            offset += chunk.length;
        }
        return result;
    }

    /**
     * An instance with kind 4 behaves like kind 1 in apply.
     */
    public static final CloseParamConsumer blobFactory = new CloseParamConsumer( 1 ),
            messageFactory = new CloseParamConsumer( 2 ),
            arrayFactory = new CloseParamConsumer( 3 ),
            mapFactory = new CloseParamConsumer( 4 );

    public final int kind;

    public CloseParamConsumer( final int kind ) {
        this.kind = kind;
    }
}
