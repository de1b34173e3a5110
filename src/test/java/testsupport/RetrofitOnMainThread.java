package testsupport;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Test support: on a phone Retrofit hands its callbacks to the main thread (it knows Android by
 * java.vm.name "Dalvik"); under Robolectric's JVM it would call them on OkHttp's threads, where
 * the app's Toasts and views do not work. install() makes Retrofit use its Android platform (main
 * looper executor), as on a phone, whichever test touched Retrofit first.
 */
public final class RetrofitOnMainThread {

    private RetrofitOnMainThread() {
    }

    public static void install() {
        String vmName = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class<?> platform = Class.forName("retrofit2.Platform");
            Field field = platform.getDeclaredField("PLATFORM");
            field.setAccessible(true);
            Object current = field.get(null);
            if (!current.getClass().getName().equals("retrofit2.Platform$Android")) {
                Constructor<?> android = Class.forName("retrofit2.Platform$Android").getDeclaredConstructor();
                android.setAccessible(true);
                Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
                unsafeField.setAccessible(true);
                Unsafe unsafe = (Unsafe) unsafeField.get(null);
                unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), android.newInstance());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vmName);
        }
    }
}
