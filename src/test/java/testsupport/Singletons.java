package testsupport;

import java.lang.reflect.Field;

/**
 * Test support: the app's singletons (BLEManager, DB, WIFIManager, NormalDB...) keep the first
 * test's context in a static mInstance, and Robolectric reuses classes between tests. Call
 * reset(...) in @Before so each test gets fresh instances bound to its own application.
 */
public final class Singletons {

    private Singletons() {
    }

    public static void reset(Class<?>... classes) {
        for (Class<?> type : classes) {
            try {
                Field field = type.getDeclaredField("mInstance");
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(type + " has no static mInstance", e);
            }
        }
    }
}
