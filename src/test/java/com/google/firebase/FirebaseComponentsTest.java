package com.google.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.components.MissingDependencyException;
import com.google.firebase.l.d_2;
import com.google.firebase.l.f_2.a_2;
import com.google.firebase.o.f_2;
import com.google.firebase.o.h;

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
        return new ComponentRuntime(Runnable::run, Collections.emptyList(), components);
    }

    private Component<?> fromContext() {
        return h.b("fire-ctx", c -> {
            extractedFrom = c;
            return "2.0";
        });
    }

    @Test
    public void libraryVersionsFromFixedVersionAndFromContext() {
        Set<String> versions = new HashSet<>();
        for (f_2 v : runtime(Component.of(context, Context.class), h.a("fire-fixed", "1.0"), fromContext())
                .setOf(f_2.class)) {
            versions.add(ReflectionHelpers.getField(v, "a") + " " + ReflectionHelpers.getField(v, "b"));
        }
        assertEquals(new HashSet<>(Arrays.asList("fire-fixed 1.0", "fire-ctx 2.0")), versions);
        assertSame(context, extractedFrom);
    }

    @Test
    public void componentsNeedTheContext() {
        assertThrows(MissingDependencyException.class, () -> runtime(fromContext()));
        assertThrows(MissingDependencyException.class, () -> runtime(d_2.b()));
    }

    @Test
    public void heartbeatCodeFromTheStoragesTwoOnceADayAnswers() {
        com.google.firebase.l.f_2 heartbeat =
            runtime(Component.of(context, Context.class), d_2.b()).get(com.google.firebase.l.f_2.class);
        assertEquals(a_2.COMBINED, heartbeat.a("fire-a"));
        assertEquals(a_2.NONE, heartbeat.a("fire-a"));
        assertEquals(a_2.SDK, heartbeat.a("fire-b"));

        // The global heartbeat was last sent a day ago, fire-b's just now.
        context.getSharedPreferences("FirebaseAppHeartBeat", Context.MODE_PRIVATE).edit()
            .putLong("fire-global", System.currentTimeMillis() - 24 * 60 * 60 * 1000L).commit();
        assertEquals(a_2.GLOBAL, heartbeat.a("fire-b"));
    }
}
