package app.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;

import io.selvedex.sdk.domain.function.MapFunction;
import io.selvedex.sdk.domain.model.DfnGrowthEventParam;
import io.selvedex.sdk.domain.model.IDataModel;
import io.selvedex.sdk.functional.MapConsumer;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONObject;

/** Shared callback implementations; {@link #kind} selects which one an instance performs. */
public final class CloseParamFunction implements EventStore.Function, app.version.LibraryVersionComponents.VersionExtractor, MapFunction, MapConsumer {
    /** Returns the target SDK version of the given context's application, or an empty string. */
    @Override
    public String extract(Object o) {
        // When there is no ApplicationInfo, the result is an empty string rather than null.
        final ApplicationInfo application_info = ((Context) o).getApplicationInfo();
        String targetSdk;
        if (application_info != null) {
            targetSdk = String.valueOf(application_info.targetSdkVersion);
        } else {
            targetSdk = "";
        }
        return targetSdk;
    }

    @Override
    public Object apply(final Object o) {
        // Kind 3 maps a JSONObject and kind 2 expects a model (a Kakao button, which nothing here
        // makes) and gives its JSON. Kind 1 reads a cursor. Kind 4 falls to the default and
        // expects a DfnGrowthEventParam.
        switch (this.kind) {
            case 1: {
                return readLong(o);
            }
            default: {
                return ((DfnGrowthEventParam) o).getJson();
            }
            case 3: {
                return CommonUtils.getMapFromJSONObject((JSONObject) o);
            }
            case 2: {
                return ((IDataModel) o).getJson();
            }
        }
    }

    private Object readLong(final Object o) {
        Cursor cursor = (Cursor) o;
        // Reads the first column of the next row only. An exhausted or empty cursor yields null.
        // Closing the cursor is left to the caller.
        return (cursor.moveToNext() ? cursor.getLong(0) : null);
    }

    /**
     * None of these constants uses kind 2.
     */
    public static final CloseParamFunction longFactory = new CloseParamFunction(1),
    mapFactory = new CloseParamFunction(3),
    jsonFactory = new CloseParamFunction(4);

    public final int kind;

    public CloseParamFunction(final int kind) {
        this.kind = kind;
    }
}
