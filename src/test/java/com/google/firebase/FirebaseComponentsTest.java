/*
 * Exercises the Firebase component runtime directly. Components are registered in a
 * ComponentRuntime that has an inline executor and no registrars. The tests read the library
 * versions the runtime collects, check that components needing a Context fail to register without
 * one, and follow the once-a-day heartbeat codes kept in shared preferences.
 */
package com.google.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.components.MissingDependencyException;
import com.google.firebase.heartbeatinfo.DefaultHeartBeatInfo;
import com.google.firebase.heartbeatinfo.HeartBeatInfo;
import com.google.firebase.heartbeatinfo.HeartBeatInfo.HeartBeat;
import com.google.firebase.platforminfo.LibraryVersion;
import com.google.firebase.platforminfo.LibraryVersionComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FirebaseComponentsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private Context extractedFrom;

    private static ComponentRuntime runtime(Component<?>... components) {
        // Runnable::run makes any work the runtime hands to its executor run on the caller's
        // thread; the empty list means only the components passed here are known.
        return new ComponentRuntime(Runnable::run, Collections.emptyList(), components);
    }

    private Component<?> fromContext() {
        // The lambda records the Context the runtime supplies and reports version 2.0, so the test
        // can check both.
        return LibraryVersionComponent.fromContext("fire-ctx", c -> {
            extractedFrom = c;
            return "2.0";
        });
    }

    @Test
    public void libraryVersionsFromFixedVersionAndFromContext() {
        Set<String> versions = new HashSet<>();
        for (LibraryVersion v : runtime(Component.of(context, Context.class),
                LibraryVersionComponent.create("fire-fixed", "1.0"), fromContext()).setOf(LibraryVersion.class)) {
            // Each entry becomes "name version", e.g. "fire-fixed 1.0".
            versions.add(ReflectionHelpers.getField(v, "libraryName") + " " + ReflectionHelpers.getField(v, "version"));
        }
        assertEquals(new HashSet<>(Arrays.asList("fire-fixed 1.0", "fire-ctx 2.0")), versions);
        assertSame(context, extractedFrom);
    }

    @Test
    public void componentsNeedTheContext() {
        // Without a Context component, building the runtime already fails on the missing
        // dependency, before anything is requested.
        assertThrows(MissingDependencyException.class, () -> runtime(fromContext()));
        assertThrows(MissingDependencyException.class, () -> runtime(DefaultHeartBeatInfo.component()));
    }

    @Test
    public void heartbeatCodeFromTheStoragesTwoOnceADayAnswers() {
        HeartBeatInfo heartbeat =
            runtime(Component.of(context, Context.class), DefaultHeartBeatInfo.component()).get(HeartBeatInfo.class);
        // The first call for fire-a reports both the global and the SDK heartbeat as due. A second
        // call the same day reports none, and fire-b then owes only its own SDK heartbeat because
        // the global one was just sent.
        assertEquals(HeartBeat.COMBINED, heartbeat.getHeartBeatCode("fire-a"));
        assertEquals(HeartBeat.NONE, heartbeat.getHeartBeatCode("fire-a"));
        assertEquals(HeartBeat.SDK, heartbeat.getHeartBeatCode("fire-b"));

        // The global heartbeat was last sent a day ago, fire-b's just now.
        context.getSharedPreferences("FirebaseAppHeartBeat", Context.MODE_PRIVATE).edit()
            .putLong("fire-global", System.currentTimeMillis() - 24 * 60 * 60 * 1000L).commit();
        // With the global timestamp a full day old, and fire-b's SDK heartbeat sent moments ago,
        // only the global one is due.
        assertEquals(HeartBeat.GLOBAL, heartbeat.getHeartBeatCode("fire-b"));
    }
}
