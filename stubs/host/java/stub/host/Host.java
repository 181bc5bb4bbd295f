/*
 * Stand-in for the device: Android's activity manager, its window and a person's fingers, under
 * Robolectric. It creates nothing of the app's own: Robolectric creates the application from the
 * manifest and binds its service for real (robolectric.bindRealServices); this host starts the
 * manifest's launcher activity, starts and finishes the activities the app asks for, and reads
 * commands from standard input, one a line (see the README).
 */
package stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import rc.letshow.Configure;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON) // the app is made in run(), after keepStorage()
public class Host {
    /** The activities the app has started and not finished, bottom first. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Object[]> callers = new ArrayList<>(); // {activity, caller, request intent}
    private final PrintStream out = System.out;
    private int toastsSeen;
    /** After the Home key: the launcher is on top and the app's activities are stopped. */
    private boolean home;
    private static final ComponentName LAUNCHER = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");

    @Test
    public void run() throws Exception {
        keepStorage();
        Application app = RuntimeEnvironment.getApplication();
        // The setting that points the app's show-server connection at this machine; the service
        // reads it when Android creates it, on the first turn of the main looper.
        Configure.ins().setLastLbsAddress("127.0.0.1");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(launch, null, -1);
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        out.println("ready");
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("quit")) {
                break;
            }
            try {
                command(line);
            } catch (Throwable t) {
                out.println("error: " + t);
            }
            settle();
            reportToasts();
            out.println("ok");
        }
    }

    /**
     * With -Dstub.host.storage=DIR the app's data folder (files, preferences, databases) is DIR, kept
     * from run to run as a device keeps an installed app's storage; without it each run starts as a
     * fresh install. Robolectric makes that folder, <package>-dataDir in its temp folder, when it
     * makes the app, unless it is there already: here it is there, as a link to DIR.
     */
    private static void keepStorage() throws Exception {
        String dir = System.getProperty("stub.host.storage", "");
        if (dir.isEmpty()) {
            return;
        }
        Properties config = new Properties();
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        String pkg = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(config.getProperty("android_merged_manifest"))).getDocumentElement().getAttribute("package");
        Path storage = Paths.get(dir).toAbsolutePath();
        Files.createDirectories(storage);
        Files.createSymbolicLink(RuntimeEnvironment.getTempDirectory().getBasePath().resolve(pkg + "-dataDir"), storage);
    }

    private void command(String line) throws Exception {
        String[] w = line.split(" ", 3);
        switch (w[0]) {
            case "screen":
                screen();
                break;
            case "click":
            case "longclick": {
                boolean click = w[0].equals("click");
                View v = target(line.substring(w[0].length()).trim(), click);
                if (click && v.getParent() instanceof AdapterView) { // a row, as `item` clicks it
                    clickRow((AdapterView<?>) v.getParent(), ((AdapterView<?>) v.getParent()).getPositionForView(v));
                } else if (click) {
                    enabled(v).performClick();
                } else {
                    enabled(v).performLongClick();
                }
                break;
            }
            case "type":
                ((EditText) find(w[1])).setText(w.length > 2 ? w[2] : "");
                break;
            case "item": {
                clickRow((AdapterView<?>) find(w[1]), Integer.parseInt(w[2].trim()));
                break;
            }
            case "tap": {
                // a finger touches the middle of that view and lifts, through the window (touch listeners see it)
                View v = find(line.substring(w[0].length()).trim());
                int[] at = new int[2];
                v.getLocationInWindow(at);
                long t = SystemClock.uptimeMillis();
                for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    MotionEvent e = MotionEvent.obtain(t, t + action * 50, action, at[0] + v.getWidth() / 2f,
                            at[1] + v.getHeight() / 2f, 0);
                    v.getRootView().dispatchTouchEvent(e);
                    e.recycle();
                }
                break;
            }
            case "swipe": {
                // a finger on the window drags row N of that list from its right edge to its left edge
                AdapterView<?> list = (AdapterView<?>) find(w[1]);
                View row = list.getChildAt(Integer.parseInt(w[2].trim()) - list.getFirstVisiblePosition());
                int[] at = new int[2];
                row.getLocationInWindow(at);
                long t = SystemClock.uptimeMillis();
                for (int i = 0; i <= 10; i++) {
                    int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                    MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, at[0] + (row.getWidth() - 1) * (10 - i) / 10f,
                            at[1] + row.getHeight() / 2f, 0);
                    row.getRootView().dispatchTouchEvent(e);
                    e.recycle();
                }
                break;
            }
            case "pull": {
                // a finger on the window drags that view from its middle down (or "up") by half its height
                View v = find(w[1]);
                int[] at = new int[2];
                v.getLocationInWindow(at);
                float dy = (w.length > 2 && w[2].trim().equals("up") ? -1 : 1) * v.getHeight() / 2f;
                long t = SystemClock.uptimeMillis();
                for (int i = 0; i <= 10; i++) {
                    int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                    MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, at[0] + v.getWidth() / 2f,
                            at[1] + v.getHeight() / 2f + dy * i / 10, 0);
                    v.getRootView().dispatchTouchEvent(e);
                    e.recycle();
                }
                break;
            }
            case "open": {
                String[] parts = line.split(" ");
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), parts[1]));
                for (int i = 2; i < parts.length; i++) {
                    int eq = parts[i].indexOf('=');
                    String key = parts[i].substring(0, eq);
                    if (key.endsWith(":int")) { // an int extra, as am start --ei gives
                        intent.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(parts[i].substring(eq + 1)));
                    } else {
                        intent.putExtra(key, parts[i].substring(eq + 1));
                    }
                }
                start(intent, null, -1);
                break;
            }
            case "back":
                back();
                break;
            case "home":
                if (!home && top() != null) {
                    stack.get(stack.size() - 1).pause().stop();
                }
                home = true;
                tasks();
                break;
            case "notification":
                tapNotification(w[1]);
                break;
            case "wait":
                waitFor(Long.parseLong(w[1]));
                break;
            case "shot":
                shot(w[1]);
                break;
            default:
                out.println("unknown command: " + w[0]);
        }
    }

    // ---- the activity manager's part ----

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, Activity caller, int requestCode) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            cn = intent.resolveActivity(app.getPackageManager());
        }
        if (cn == null) {
            out.println("no activity for " + intent);
            return;
        }
        int flags = intent.getFlags();
        // singleTask (manifest): as NEW_TASK, and a running instance gets the intent (onNewIntent)
        boolean singleTask = app.getPackageManager().getActivityInfo(cn, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
        if (singleTask) {
            flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
        }
        boolean fromHome = home; // the app's top activity is stopped already
        home = false;
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            while (!stack.isEmpty()) {
                remove(stack.size() - 1);
            }
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || singleTask) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass().getName().equals(cn.getClassName())) {
                    if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || singleTask) {
                        boolean stopped = fromHome || i < stack.size() - 1;
                        while (stack.size() > i + 1) {
                            remove(stack.size() - 1, false);
                        }
                        if (stopped) {
                            stack.get(i).newIntent(intent).restart().resume();
                        } else {
                            stack.get(i).newIntent(intent); // paused around the call, as Android does
                        }
                        tasks();
                        return;
                    }
                    while (stack.size() > i + 1) {
                        remove(stack.size() - 1);
                    }
                    remove(i);
                    break;
                }
            }
        }
        Activity previous = fromHome ? null : top();
        if (previous != null) {
            stack.get(stack.size() - 1).pause();
        }
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
        intent.setComponent(cn);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.add(c);
        if (caller != null && requestCode >= 0) {
            callers.add(new Object[] {c.get(), caller, intent});
        }
        c.create().start().postCreate(null).resume().visible();
        if (previous != null && !previous.isFinishing()) {
            stack.get(stack.indexOf(controllerOf(previous))).stop();
        }
        tasks();
    }

    /** What ActivityManager.getRunningTasks reports: the app's top activity, or the launcher's. */
    private void tasks() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = home || top() == null ? LAUNCHER : top().getComponentName();
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    private ActivityController<? extends Activity> controllerOf(Activity a) {
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get() == a) {
                return c;
            }
        }
        return null;
    }

    private void remove(int i) {
        remove(i, true);
    }

    /** Finishes and destroys stack entry i; the caller gets its result; a new top resumes (restartTop). */
    private void remove(int i, boolean restartTop) {
        ActivityController<? extends Activity> c = stack.remove(i);
        Activity a = c.get();
        boolean wasTop = i == stack.size();
        if (!a.isFinishing()) {
            a.finish();
        }
        c.pause().stop().destroy();
        for (Object[] entry : new ArrayList<>(callers)) {
            if (entry[0] == a) {
                callers.remove(entry);
                shadowOf((Activity) entry[1]).receiveResult((Intent) entry[2],
                        shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            }
        }
        if (restartTop && wasTop && !home && !stack.isEmpty() && !top().isFinishing()) { // as Android: a finishing activity is not restarted
            stack.get(stack.size() - 1).restart().resume();
        }
        tasks();
    }

    /** Runs the main looper until idle, starting and finishing activities as the app asks. */
    private void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            while (!ShownNotifications.events.isEmpty()) { // as they happen, before the activities they start
                out.println("notification " + ShownNotifications.events.remove(0));
            }
            boolean changed = false;
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                Activity caller = top();
                int requestCode = -1;
                if (caller != null) {
                    ShadowActivity.IntentForResult r = shadowOf(caller).peekNextStartedActivityForResult();
                    if (r != null && r.intent.filterEquals(next)) {
                        requestCode = r.requestCode;
                    }
                }
                start(next, caller, requestCode);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    remove(i);
                    changed = true;
                }
            }
            if (!changed) {
                return;
            }
        }
    }

    private void waitFor(long ms) throws Exception {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            settle();
        }
    }

    private void back() {
        View dialog = topWindowAbove();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        if (dialog != null) {
            dialog.dispatchKeyEvent(down);
            dialog.dispatchKeyEvent(up);
        } else if (top() != null) {
            top().dispatchKeyEvent(down);
            top().dispatchKeyEvent(up);
        }
    }

    // ---- the screen's part ----

    /** The shown windows: the top activity's, then dialogs and pop-ups above it. */
    private List<View> windows() {
        List<View> list = new ArrayList<>();
        if (home) {
            return list; // the launcher's, not the app's
        }
        if (top() != null) {
            list.add(top().getWindow().getDecorView());
        }
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        for (String name : wm.getViewRootNames()) {
            View root = wm.getRootView(name);
            if (root != null && root.isShown() && !isActivityWindow(root)) {
                list.add(root);
            }
        }
        return list;
    }

    private boolean isActivityWindow(View root) {
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get().getWindow().getDecorView() == root) {
                return true;
            }
        }
        return false;
    }

    private View topWindowAbove() {
        List<View> w = windows();
        return w.size() > 1 ? w.get(w.size() - 1) : null;
    }

    private void screen() {
        out.println("activity " + (home ? "home (the launcher)" : top() == null ? "none" : top().getClass().getName()));
        for (View root : windows()) {
            if (root != windows().get(0)) {
                out.println("window");
            }
            dump(root, 1);
        }
        synchronized (ShownNotifications.shown) {
            for (Map.Entry<String, String> n : ShownNotifications.shown.entrySet()) {
                out.println("notification " + n.getKey() + n.getValue());
            }
        }
    }

    /** A finger taps that shown notification: its content intent is sent; an auto-cancel one goes. */
    private void tapNotification(String key) throws Exception {
        int colon = key.lastIndexOf(':');
        String tag = colon < 0 ? null : key.substring(0, colon);
        int id = Integer.parseInt(key.substring(colon + 1));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(tag, id);
        if (n == null) {
            throw new IllegalArgumentException("no shown notification " + key);
        }
        if (n.contentIntent != null) {
            n.contentIntent.send();
        }
        if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            nm.cancel(tag, id);
        }
    }

    private void dump(View v, int depth) {
        if (!v.isShown()) {
            return;
        }
        String id = idName(v);
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        if (id != null || (text != null && text.length() > 0)) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < depth; i++) {
                sb.append("  ");
            }
            sb.append(id == null ? "-" : id).append(' ').append(v.getClass().getSimpleName());
            if (text != null && text.length() > 0) {
                sb.append(" \"").append(text.toString().replace("\n", "\\n")).append('"');
            }
            if (v instanceof CompoundButton) {
                sb.append(((CompoundButton) v).isChecked() ? " checked" : " unchecked");
            }
            if (!v.isEnabled()) {
                sb.append(" disabled");
            }
            if (v instanceof AdapterView) {
                sb.append(" items=").append(((AdapterView<?>) v).getCount());
            }
            if (v instanceof WebView) {
                sb.append(" url=").append(((WebView) v).getUrl()); // the page it shows
            }
            out.println(sb);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), depth + 1);
            }
        }
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID) {
            return null;
        }
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    private static void clickRow(AdapterView<?> list, int pos) {
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        if (row != null && row.hasOnClickListeners()) {
            row.performClick(); // a row with its own click listener takes the tap, as on a device
        } else {
            list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        }
    }

    /** A finger can't press a disabled view. */
    private static View enabled(View v) {
        if (!v.isEnabled()) {
            throw new IllegalStateException("disabled");
        }
        return v;
    }

    /**
     * What a finger presses for a click or long click on ID or on a shown "TEXT": the view with that
     * id; or the nearest clickable (long-clickable) view from the one showing that text up, or the
     * list row it sits in.
     */
    private View target(String what, boolean click) {
        View v = find(what);
        if (!what.startsWith("\"")) {
            return v;
        }
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if ((click ? p.isClickable() : p.isLongClickable()) || p.getParent() instanceof AdapterView) {
                return p;
            }
        }
        return v;
    }

    /**
     * The shown view with that id name, or showing that text when given in double quotes
     * ("Dragon"), searching the top-most window first.
     */
    private View find(String name) {
        Predicate<View> match;
        if (name.startsWith("\"") && name.endsWith("\"") && name.length() > 1) {
            String text = name.substring(1, name.length() - 1);
            match = v -> v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()));
        } else {
            match = v -> name.equals(idName(v));
        }
        List<View> w = windows();
        // First a view within the window's bounds (the current page of a pager, not one beside it).
        for (boolean onScreen : new boolean[] {true, false}) {
            for (int i = w.size() - 1; i >= 0; i--) {
                View v = find(w.get(i), match, onScreen);
                if (v != null) {
                    return v;
                }
            }
        }
        throw new IllegalArgumentException("no shown view " + name);
    }

    private static View find(View v, Predicate<View> match, boolean onScreen) {
        if (!v.isShown() || (onScreen && !v.getGlobalVisibleRect(new Rect()))) {
            return null;
        }
        if (match.test(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), match, onScreen);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private void reportToasts() {
        int shown = ShadowToast.shownToastCount();
        if (shown > toastsSeen) {
            toastsSeen = shown;
            String text = ShadowToast.getTextOfLatestToast();
            View view = ShadowToast.getLatestToast().getView();
            if (text == null && view != null) {
                text = textOf(view); // a toast with its own layout: the text of its first TextView
            }
            out.println("toast \"" + text + "\"");
        }
    }

    private static String textOf(View v) {
        if (v instanceof TextView) {
            return String.valueOf(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                String t = textOf(g.getChildAt(i));
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    private void shot(String file) throws Exception {
        View root = windows().get(0);
        int w = Math.max(root.getWidth(), 1);
        int h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View v : windows()) {
            v.draw(canvas);
        }
        try (FileOutputStream fo = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fo);
        }
        out.println("saved " + file + " " + w + "x" + h);
    }
}
