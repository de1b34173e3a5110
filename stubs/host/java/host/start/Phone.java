/*
 * STAND-IN (the start and the tests only, never shipped): the phone's part of running the app under
 * Robolectric. The app asks Android for screens and services; Robolectric only records those
 * requests (ShadowApplication.getNextStartedActivity / getNextStartedService). This class answers
 * them as a phone does and no more: it builds each requested activity or service of the app,
 * drives the lifecycles of the screens stacked in one task (pause / resume / stop / destroy, NO_HISTORY,
 * CLEAR_TASK), hands a finished screen's result to the screen that started it for a result, runs
 * the main looper's clock, and lets a user touch the screen (a finger's down/up at a view's centre)
 * and answer the permission prompt. Intents for other apps (SMS, system settings, share) are only
 * reported. It prints the texts of each screen it shows and can draw it to a PNG file.
 */
package host.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

public class Phone {
    private static final long STEP_MS = 50;

    /** One screen of the task: its controller, and who started it for which request code. */
    public static class Screen {
        public final ActivityController<? extends Activity> mController;
        public final Intent mIntent;
        public final Screen mCaller;
        public final int mRequestCode;
        boolean mStopped;
        boolean mShown;

        Screen(ActivityController<? extends Activity> controller, Intent intent, Screen caller, int requestCode) {
            mController = controller;
            mIntent = intent;
            mCaller = caller;
            mRequestCode = requestCode;
        }

        public Activity activity() {
            return mController.get();
        }
    }

    private final Application mApp;
    private final ShadowApplication mShadowApp;
    private final List<Screen> mTask = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> mServices = new LinkedHashMap<>();
    private final List<Intent> mOtherApps = new ArrayList<>();
    private final File mScreensDir;
    private boolean mPrint;
    private Activity mAnyActivity;
    private Bitmap mFrame;
    private ShadowActivity.PermissionsRequest mAnsweredRequest;
    private int mShots;
    private int mStartId;

    /** screensDir null: no screenshots; print: echo screens and requests to stdout. */
    public Phone(Application app, File screensDir, boolean print) {
        mApp = app;
        mShadowApp = shadowOf(app);
        mScreensDir = screensDir;
        mPrint = print;
        if (screensDir != null) {
            screensDir.mkdirs();
        }
    }

    // ---------------------------------------------------------------- what the user does

    /** The user taps the app's icon: the manifest's MAIN/LAUNCHER activity starts in a new task. */
    public Activity launch() {
        Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        if (launch == null) {
            throw new IllegalStateException("the manifest has no MAIN/LAUNCHER activity");
        }
        log("phone: launch " + launch.getComponent().getClassName());
        startScreen(launch, null, -1);
        settle(300);
        return top();
    }

    /** Another app (a notification, a test) asks the phone for this screen of the app. */
    public Activity open(Intent intent) {
        log("phone: open " + intent.getComponent().getShortClassName());
        startScreen(intent, topScreen(), -1);
        settle(300);
        return top();
    }

    /** A finger touches the centre of the visible view with this id, on the window on top. */
    public void tap(int id) {
        View view = find(id);
        if (view == null || !onScreen(view)) {
            throw new IllegalStateException("no visible view " + mApp.getResources().getResourceEntryName(id) + " on " + describeTop());
        }
        log("user: tap " + mApp.getResources().getResourceEntryName(id));
        touch(view);
    }

    /** A finger touches the centre of the visible view that shows exactly this text. */
    public void tap(String text) {
        View view = findText(text);
        if (view == null) {
            throw new IllegalStateException("no visible \"" + text + "\" on " + describeTop());
        }
        log("user: tap \"" + text + "\"");
        touch(view);
    }

    /** A finger touches the centre of a view (down, then up), through the window's touch dispatch. */
    public void touch(View view) {
        View root = view.getRootView();
        int[] onScreen = new int[2];
        int[] rootOnScreen = new int[2];
        view.getLocationOnScreen(onScreen);
        root.getLocationOnScreen(rootOnScreen);
        float x = onScreen[0] - rootOnScreen[0] + view.getWidth() / 2f;
        float y = onScreen[1] - rootOnScreen[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
        root.dispatchTouchEvent(e);
        e.recycle();
        settle(100);
        e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        root.dispatchTouchEvent(e);
        e.recycle();
        settle(300);
    }

    /** The user presses the system back button. */
    public void back() {
        log("user: back");
        top().onBackPressed();
        settle(300);
    }

    /** The permission prompt of the screen in front: the user allows everything it asks. */
    public boolean allowPermissions() {
        Activity activity = top();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == mAnsweredRequest) {
            return false;
        }
        mAnsweredRequest = request;
        log("user: allow " + String.join(", ", request.requestedPermissions));
        mShadowApp.grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle(300);
        return true;
    }

    /** The user swipes the app away: every screen and service of it is destroyed. */
    public void closeApp() {
        for (int i = mTask.size() - 1; i >= 0; i--) {
            Screen screen = mTask.get(i);
            if (!screen.mStopped) {
                screen.mController.pause().stop();
            }
            screen.mController.destroy();
        }
        mTask.clear();
        for (ServiceController<? extends Service> controller : mServices.values()) {
            controller.destroy();
        }
        mServices.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---------------------------------------------------------------- what the phone does

    /** Lets ms of the phone's time pass, answering every request the app makes meanwhile. */
    public void settle(long ms) {
        long steps = Math.max(1, ms / STEP_MS);
        for (long i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            while (answerRequests()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        frame();
        Screen top = topScreen();
        if (top != null && !top.mShown) {
            top.mShown = true;
            show(top.activity().getClass().getSimpleName());
        }
    }

    /** The display draws a frame of each window in front (scrolls and animations move on draw). */
    private void frame() {
        for (View root : windows()) {
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                if (mFrame == null || mFrame.getWidth() != root.getWidth() || mFrame.getHeight() != root.getHeight()) {
                    mFrame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                }
                root.draw(new Canvas(mFrame));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One pass over what the app asked for; true when something changed. */
    private boolean answerRequests() {
        boolean changed = false;

        Intent service;
        while ((service = mShadowApp.getNextStartedService()) != null) {
            startService(service);
            changed = true;
        }
        while ((service = mShadowApp.getNextStoppedService()) != null) {
            stopService(service.getComponent() != null ? service.getComponent().getClassName() : null);
            changed = true;
        }
        for (Map.Entry<String, ServiceController<? extends Service>> entry : new ArrayList<>(mServices.entrySet())) {
            if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                stopService(entry.getKey());
                changed = true;
            }
        }

        // Both lists are filled together and read newest first: collect, then start oldest first.
        List<Intent> started = new ArrayList<>();
        List<Integer> codes = new ArrayList<>();
        Intent intent;
        while ((intent = mShadowApp.getNextStartedActivity()) != null) {
            // The request list is the instrumentation's, read through any activity's shadow.
            ShadowActivity.IntentForResult forResult = shadowOf(mAnyActivity).getNextStartedActivityForResult();
            started.add(intent);
            codes.add(forResult != null ? forResult.requestCode : -1);
        }
        Collections.reverse(started);
        Collections.reverse(codes);
        for (int i = 0; i < started.size(); i++) {
            Screen caller = topScreen();
            startScreen(started.get(i), caller, codes.get(i));
            changed = true;
        }

        // Finished screens leave the task; the one beneath comes back with the result it waited for.
        for (int i = mTask.size() - 1; i >= 0; i--) {
            Screen screen = mTask.get(i);
            if (screen.activity().isFinishing()) {
                finishScreen(screen);
                changed = true;
            }
        }
        return changed;
    }

    private void startScreen(Intent intent, Screen caller, int requestCode) {
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            log("phone: permission prompt for " + String.join(", ", intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
            return;
        }
        Class<? extends Activity> type = appActivity(intent);
        if (type == null) {
            mOtherApps.add(intent);
            log("phone: opens another app for " + intent);
            return;
        }
        log("phone: start activity " + type.getSimpleName()
                + (requestCode >= 0 ? " for result " + requestCode : "")
                + (caller != null ? " (asked by " + caller.activity().getClass().getSimpleName() + ")" : ""));

        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (Screen screen : new ArrayList<>(mTask)) {
                screen.activity().finish();
            }
        }
        Screen below = topScreen();
        if (below != null && !below.mStopped) {
            below.mController.pause();
        }
        Intent copy = new Intent(intent);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, copy).setup();
        mAnyActivity = controller.get();
        Screen screen = new Screen(controller, intent, caller, requestCode);
        mTask.add(screen);
        if (below != null && !below.mStopped && !below.activity().isFinishing()) {
            below.mController.stop();
            below.mStopped = true;
            if ((below.mIntent.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0) {
                below.activity().finish();
            }
        }
    }

    private void finishScreen(Screen screen) {
        boolean wasTop = screen == topScreen();
        mTask.remove(screen);
        log("phone: " + screen.activity().getClass().getSimpleName() + " finished");
        if (!screen.mStopped) {
            screen.mController.pause();
        }

        Screen caller = screen.mCaller;
        if (screen.mRequestCode >= 0 && caller != null && mTask.contains(caller)) {
            ShadowActivity shadow = shadowOf(screen.activity());
            log("phone: result " + shadow.getResultCode() + " to " + caller.activity().getClass().getSimpleName());
            shadowOf(caller.activity()).receiveResult(screen.mIntent, shadow.getResultCode(), shadow.getResultIntent());
        }
        Screen next = topScreen();
        if (wasTop && next != null && next.mStopped && !next.activity().isFinishing()) {
            next.mController.restart().start().resume();
            next.mStopped = false;
            next.mShown = false;
        }
        if (!screen.mStopped) {
            screen.mController.stop();
        }
        screen.mController.destroy();
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> appActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = mApp.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info == null || info.activityInfo == null) {
                return null;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (!component.getPackageName().equals(mApp.getPackageName())) {
            return null;
        }
        try {
            return (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("the app asked for a missing activity " + component, e);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(mApp.getPackageName())) {
            log("phone: refuses implicit/foreign service intent " + intent);
            return;
        }
        ServiceController<? extends Service> controller = mServices.get(component.getClassName());
        if (controller == null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
                controller = Robolectric.buildService(type, intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("the app asked for a missing service " + component, e);
            }
            mServices.put(component.getClassName(), controller);
            log("phone: start service " + component.getShortClassName());
        }
        controller.withIntent(intent).startCommand(0, ++mStartId);
    }

    private void stopService(String className) {
        ServiceController<? extends Service> controller = className != null ? mServices.remove(className) : null;
        if (controller != null) {
            log("phone: stop service " + className.substring(className.lastIndexOf('.') + 1));
            controller.destroy();
        }
    }

    // ---------------------------------------------------------------- what is on the screen

    public Activity top() {
        Screen screen = topScreen();
        return screen != null ? screen.activity() : null;
    }

    public Screen topScreen() {
        return mTask.isEmpty() ? null : mTask.get(mTask.size() - 1);
    }

    public List<Screen> task() {
        return mTask;
    }

    public Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = mServices.get(type.getName());
        return controller != null ? controller.get() : null;
    }

    public List<Intent> otherApps() {
        return mOtherApps;
    }

    /** Windows of the screen in front: the activity's, then each showing dialog's. */
    public List<View> windows() {
        List<View> roots = new ArrayList<>();
        Activity activity = top();
        if (activity == null) {
            return roots;
        }
        roots.add(activity.getWindow().getDecorView());
        if (activity instanceof FragmentActivity) {
            addDialogs(((FragmentActivity) activity).getSupportFragmentManager(), roots);
        }
        return roots;
    }

    private void addDialogs(FragmentManager fm, List<View> roots) {
        for (Fragment fragment : fm.getFragments()) {
            if (fragment instanceof DialogFragment) {
                Dialog dialog = ((DialogFragment) fragment).getDialog();
                if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
                    roots.add(dialog.getWindow().getDecorView());
                }
            }
            if (fragment.isAdded()) {
                addDialogs(fragment.getChildFragmentManager(), roots);
            }
        }
    }

    /** The visible texts of the screen in front, dialogs last (the one on top at the end). */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : windows()) {
            collectTexts(root, texts);
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!onScreen(view)) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** The view with this id, searched from the window on top down. */
    public View find(int id) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = roots.get(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /** The visible view showing exactly this text, searched from the window on top down. */
    public View findText(String text) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = findText(roots.get(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View findText(View view, String text) {
        if (!onScreen(view)) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Shown and at least partly inside its window (not on a pager's page off the side). */
    private static boolean onScreen(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new android.graphics.Rect());
    }

    /** Prints the screen's texts and, with a screens directory, draws it to NN-label.png. */
    public void show(String label) {
        Activity activity = top();
        if (activity == null) {
            return;
        }
        if (mPrint) {
            System.out.println("---- screen: " + activity.getClass().getSimpleName()
                    + (label.equals(activity.getClass().getSimpleName()) ? "" : " (" + label + ")"));
            for (String text : texts()) {
                System.out.println("     | " + text.replace('\n', ' '));
            }
        }
        if (mScreensDir != null) {
            File file = new File(mScreensDir, String.format("%02d-%s.png", ++mShots, label.replaceAll("[^A-Za-z0-9_-]+", "_")));
            try {
                writePng(file);
                if (mPrint) {
                    System.out.println("     screenshot " + file.getPath());
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void writePng(File file) throws IOException {
        List<View> roots = windows();
        View decor = roots.get(0);
        int width = Math.max(1, decor.getWidth());
        int height = Math.max(1, decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        decor.draw(canvas);
        for (int i = 1; i < roots.size(); i++) {
            View dialog = roots.get(i);
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((width - dialog.getWidth()) / 2f, (height - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private String describeTop() {
        Activity activity = top();
        return activity == null ? "(no screen)" : activity.getClass().getSimpleName() + " " + texts();
    }

    private void log(String line) {
        if (mPrint) {
            System.out.println(line);
        }
    }
}
