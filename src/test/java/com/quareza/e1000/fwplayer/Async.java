package com.quareza.e1000.fwplayer;

import android.os.Looper;

import org.robolectric.Shadows;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import retrofit2.Retrofit;

/** Test support: waits for network replies while running the main looper (its clock 100 ms a step). */
final class Async {
    private Async() {
    }

    /**
     * Retrofit picks its callback thread from java.vm.name: "Dalvik" gives Android's main thread, as on a
     * phone. Its platform is chosen once, so it is chosen here with that name, which is then put back.
     */
    static void retrofitOnMainThread() throws ClassNotFoundException {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, Retrofit.class.getClassLoader());
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
