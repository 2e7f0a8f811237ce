package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import app.ads.NativeMediaContent;
import app.device.ResponseListener;
import app.device.TextRequest;
import app.range.IntRange;
import app.range.IntRangeIterator;
import app.state.ExtendableSavedState;
import app.version.ComponentHolder;
import app.version.LibraryVersionComponents;
import app.version.LibraryVersionRegistrar;
import app.version.VersionInfo;
import app.version.VersionStringProvider;

import com.android.volley.NetworkResponse;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.components.Dependency;

import component.ComponentFactory;
import component.HeartbeatListener;
import component.HeartbeatStatusSource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import messaging.MessengerRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import scoring.ArtifactKey;
import scoring.PowerScorer;

/** The library copies' public calls, run the way a caller runs them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCopiesTest {

    @SuppressWarnings("unchecked")
    private static ComponentRuntime firebaseRuntime() {
        Context context = RuntimeEnvironment.getApplication();
        // Runnable::run runs any posted work on the calling thread, so nothing has to be awaited.
        // Each call builds a new runtime holding Context, the two version entries, the provider
        // that joins every VersionInfo, and the heartbeat source.
        return new ComponentRuntime(Runnable::run, Collections.emptyList(),
                Component.of(context, Context.class),
                LibraryVersionComponents.create("fire-core", "20.1.0"),
                LibraryVersionComponents.createWithContext("android-target-sdk",
                        c -> String.valueOf(c.getApplicationInfo().targetSdkVersion)),
                Component.builder(VersionStringProvider.class).add(Dependency.setOf(VersionInfo.class))
                        .factory(LibraryVersionRegistrar.INSTANCE).build(),
                Component.builder(HeartbeatStatusSource.class).add(Dependency.required(Context.class))
                        .add(Dependency.setOf(HeartbeatListener.class)).factory(ComponentFactory.INSTANCE).build());
    }

    @Test
    public void userAgentListsEveryRegisteredLibrary() {
        String userAgent = firebaseRuntime().get(VersionStringProvider.class).getVersionString();
        // The entries are compared as sets so the order the runtime gives them does not matter. 34
        // is the target SDK of the application Robolectric runs.
        assertEquals(new HashSet<>(Arrays.asList("fire-core/20.1.0", "android-target-sdk/34")),
                new HashSet<>(Arrays.asList(userAgent.split(" "))));
    }

    @Test
    public void heartbeatIsDueOnceADayPerSdkAndGlobally() {
        HeartbeatStatusSource heartbeat = firebaseRuntime().get(HeartbeatStatusSource.class);
        assertEquals(4, heartbeat.checkStatus("fire-iid"));
        // Asked again at once, the same SDK gets a different status, because its daily heartbeat
        // was taken by the first call.
        assertEquals(1, heartbeat.checkStatus("fire-iid"));
        // A second SDK still gets its own status, not the one for a repeat call.
        assertEquals(2, heartbeat.checkStatus("fire-fcm"));
    }

    @Test
    public void aNativeAdViewsDelegateGetsTheMediaContentSet() {
        NativeAdView view = new NativeAdView(RuntimeEnvironment.getApplication(), null);
        List<Object> set = new ArrayList<>();
        // The delegate records whatever it is handed.
        view.delegate = set::add;
        NativeMediaContent content = new NativeMediaContent();
        // The holder passes the content on to the view's delegate exactly once, the same object
        // and not a copy.
        new ComponentHolder(view).setMediaContent(content);
        assertEquals(List.of(content), set);
    }

    @Test
    public void textRequestDecodesTheBodyInTheNamedCharset() throws Exception {
        ResponseListener<String> listener = new ResponseListener<>();
        List<String> results = new ArrayList<>();
        // The last argument receives every delivered string in addition to the listener.
        TextRequest request = new TextRequest(0, "http://localhost/", listener, null, null, null, results::add);
        byte[] body = "café".getBytes(StandardCharsets.UTF_8);
        Object text = request.parseNetworkResponse(
                new NetworkResponse(body, Map.of("Content-Type", "text/plain; charset=UTF-8"))).result;
        // Delivery feeds both the listener and the results consumer.
        request.deliverResponse(text);
        assertEquals("café", listener.get());
        assertEquals(List.of("café"), results);
        // Without a charset the body is read as ISO-8859-1.
        assertEquals("cafÃ©", request.parseNetworkResponse(new NetworkResponse(body, Map.of())).result);
    }

    @Test
    public void messengerRequestTakesOnlyMessengerBinders() throws Exception {
        Binder messenger = new Binder();
        // Only the interface descriptor makes a binder count as a Messenger's; the owner can stay
        // null.
        messenger.attachInterface(null, "android.os.IMessenger");
        assertTrue(new MessengerRequest(messenger).primary instanceof Messenger);
        Binder other = new Binder();
        // Any other descriptor makes the constructor throw RemoteException.
        other.attachInterface(null, "other");
        assertThrows(RemoteException.class, () -> new MessengerRequest(other));
    }

    @Test
    public void intRangeAndItsIterator() {
        // Both ranges are empty (first above last), and all empty ranges are equal whatever their
        // bounds.
        assertEquals(new IntRange(1, 0), new IntRange(5, 2));
        // An empty range hashes to -1.
        assertEquals(-1, new IntRange(5, 2).hashCode());
        assertFalse(new IntRange(1, 3).isEmpty());
        assertEquals("1..3", new IntRange(1, 3).toString());
        // The arguments are first, last and step, and last is included.
        IntRangeIterator iterator = new IntRangeIterator(1, 3, 1);
        List<Integer> values = new ArrayList<>();
        iterator.forEachRemaining(values::add);
        assertEquals(List.of(1, 2, 3), values);
        // Once exhausted, the iterator throws instead of returning a value.
        assertThrows(NoSuchElementException.class, iterator::nextInt);
    }

    @Test
    public void savedStateKeepsItsNamedBundlesThroughAParcel() {
        // The parcel is written in the order createFromParcel reads it: the super state (null),
        // the count, the keys, then the bundles.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(null, 0);
        parcel.writeInt(1);
        parcel.writeStringArray(new String[]{"toolbar"});
        Bundle bundle = new Bundle();
        bundle.putInt("offset", 7);
        parcel.writeTypedArray(new Bundle[]{bundle}, 0);
        // Rewinding is needed before reading back what was just written.
        parcel.setDataPosition(0);
        ExtendableSavedState state = ExtendableSavedState.CREATOR.createFromParcel(parcel);
        Parcel copy = Parcel.obtain();
        // This is a round trip through writeToParcel, so both directions must agree on the layout.
        state.writeToParcel(copy, 0);
        copy.setDataPosition(0);
        assertEquals(7, ExtendableSavedState.CREATOR.createFromParcel(copy).states.get("toolbar").getInt("offset"));
    }

    @Test
    public void scores() {
        PowerScorer scorer = new PowerScorer(2, 2, 1);
        // A second argument of 0 gives -1 instead of a score.
        assertEquals(-1, scorer.computeScore(10, 0), 0);
        assertEquals(Math.pow(0.5, 10), scorer.computeScore(10, 5), 1e-12);
        assertEquals(9, scorer.computeScore(10, 20), 1e-9);
        ArtifactKey key = new ArtifactKey("name", "space", "module", "Label");
        // Label case is ignored, so all four parts match.
        assertEquals(4, key.matchScore(new ArtifactKey("name", "space", "module", "label")));
        // Only module and label match here, which gives 2.
        assertEquals(2, key.matchScore(new ArtifactKey("x", "y", "module", "LABEL")));
        // A differing label gives 0 even though the other three parts match.
        assertEquals(0, key.matchScore(new ArtifactKey("name", "space", "module", "other")));
    }
}
