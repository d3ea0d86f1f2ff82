package com.hihonor.mmitest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.model.MmiItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The phone's part, played on the Robolectric host: gives the app the system uid, sends it the system's
 * broadcasts, starts each activity and service the app asks for, hands each result back to its caller,
 * presses keys on the screen on top and shows each screen (its texts, and a PNG under target/screens).
 */
public class MmiPhone {
    private static final String SECRET_CODE_ACTION = "android.provider.Telephony.SECRET_CODE";

    private static final File SCREEN_DIR = new File("target/screens");

    private final Application mApp = RuntimeEnvironment.getApplication();

    private final List<Screen> mStack = new ArrayList<>();

    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();

    private final List<String> mShown = new ArrayList<>();

    private final Map<String, Integer> mResults = new HashMap<>();

    private int mShots = 0;

    private boolean mQuiet;

    private final java.util.Set<Thread> mHostThreads = new java.util.HashSet<>(Thread.getAllStackTraces().keySet());

    /** One activity on the stack, with the one that started it for a result and the title it started with. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final int requestCode;
        String title;

        Screen(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    /**
     * Makes the phone: the app runs as the system uid, as on the device.
     *
     * @param quiet true to show no screen (no print, no PNG)
     */
    public MmiPhone(boolean quiet) {
        mQuiet = quiet;
        ShadowProcess.setUid(Process.SYSTEM_UID);
    }

    /** Dials a secret code: the broadcast goes to each receiver that the system resolves for it. */
    public MmiPhone dial(String code) {
        return broadcast(new Intent(SECRET_CODE_ACTION, Uri.parse("android_secret_code://" + code)));
    }

    /** Sends a system broadcast to each receiver of the app that resolves it, then runs what follows. */
    public MmiPhone broadcast(Intent intent) {
        List<ResolveInfo> receivers = mApp.getPackageManager().queryBroadcastReceivers(intent, 0);
        for (ResolveInfo info : receivers) {
            Intent explicit = new Intent(intent);
            explicit.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            mApp.sendBroadcast(explicit);
        }
        return run();
    }

    /** Starts an activity from outside the app, as another program would. */
    public MmiPhone launch(Class<? extends Activity> cls) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(mApp, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mApp.startActivity(intent);
        return run();
    }

    /**
     * Gives the phone a copy of its configuration files (stubs/etc/manufacture/mmi) in a new folder under target/,
     * where the app looks them up from now on ({@code hnmmi.etc}).
     *
     * @return the copied folder, whose files a test may edit
     */
    public File copyConfig() throws IOException {
        Path root = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "etc");
        Path mmi = Files.createDirectories(root.resolve("manufacture/mmi"));
        try (Stream<Path> files = Files.list(Paths.get("stubs/etc/manufacture/mmi"))) {
            for (Path file : files.toList()) {
                Files.copy(file, mmi.resolve(file.getFileName()));
            }
        }
        System.setProperty("hnmmi.etc", root.toString());
        return mmi.toFile();
    }

    /** Presses and releases a key on the screen on top. */
    public MmiPhone press(int keyCode) {
        Activity top = top();
        if (top != null) {
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
        return run();
    }

    /** Lets the phone's clock run on, then runs what follows. */
    public MmiPhone advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return run();
    }

    /** The phone's sensor of that type gives one reading to the listeners registered for it, then runs what follows. */
    public MmiPhone sense(int type, float... values) {
        SensorManager sensors = mApp.getSystemService(SensorManager.class);
        Sensor sensor = sensors.getDefaultSensor(type);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
        return run();
    }

    /** Waits for an app thread, found by its name, to end, then runs what follows. */
    public MmiPhone awaitThread(String name) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (name.equals(thread.getName())) {
                try {
                    thread.join(10000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return run();
    }

    /**
     * Waits (30 s at most) until every app thread of that name, e.g. a pool's, is idle (parked, not running or
     * sleeping), as the phone gives the app's threads their real time, then runs what follows.
     */
    public MmiPhone awaitIdle(String name) {
        long end = System.currentTimeMillis() + 30000L;
        boolean busy = true;
        while (busy && System.currentTimeMillis() < end) {
            busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                busy |= name.equals(thread.getName()) && thread.getState() != Thread.State.WAITING;
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return run();
    }

    /**
     * Taps the row of an item in the single item menu on top (dial 121314 first), found by its title.
     *
     * @throws AssertionError when the menu lists no such item
     */
    public MmiPhone tap(String title) {
        ListView list = top().findViewById(R.id.listview);
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            Object item = list.getAdapter().getItem(position);
            if (item instanceof MmiItem && title.equals(((MmiItem) item).getItemTitle())) {
                list.performItemClick(null, position, position);
                return run();
            }
        }
        throw new AssertionError("the single item menu lists no item " + title);
    }

    /** Taps a view of the screen on top, found by its id. */
    public MmiPhone click(int id) {
        View view = top().findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + top().getResources().getResourceEntryName(id));
        }
        view.performClick();
        return run();
    }

    /**
     * Taps a button of the dialog shown.
     *
     * @param which DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL
     */
    public MmiPhone answer(int which) {
        List<Dialog> dialogs = dialogs();
        if (dialogs.isEmpty() || !(dialogs.get(dialogs.size() - 1) instanceof AlertDialog)) {
            throw new AssertionError("no dialog shown");
        }
        ((AlertDialog) dialogs.get(dialogs.size() - 1)).getButton(which).performClick();
        return run();
    }

    /** The text of the QR code shown in an image view of the screen on top, or null when it shows none. */
    public String qr(int id) {
        Drawable image = ((ImageView) top().findViewById(id)).getDrawable();
        if (!(image instanceof BitmapDrawable)) {
            return null;
        }
        Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            return new QRCodeReader().decode(new BinaryBitmap(
                    new HybridBinarizer(new RGBLuminanceSource(
                    bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        } catch (ReaderException e) {
            throw new AssertionError("unreadable QR code", e);
        }
    }

    /** The item of that title in the app's item list, holding the state and error code the app recorded. */
    public static MmiItem item(String title) {
        for (MmiItem item : MmiItemManager.getAllSupportedItems()) {
            if (item.getItemTitle().equals(title)) {
                return item;
            }
        }
        throw new AssertionError("no item " + title);
    }

    /** The activity on top, or null when none is left. */
    public Activity top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).controller.get();
    }

    /**
     * The result code the last ended screen of that title (at its start or its end) finished with, or null when
     * none has ended.
     */
    public Integer result(String title) {
        return mResults.get(title);
    }

    /** The titles of the screens shown so far, in order. */
    public List<String> shown() {
        return mShown;
    }

    /**
     * Runs the main looper and does the system's part until nothing more happens: starts what the app asked
     * for, and ends what it finished, handing each result back to its caller.
     */
    public MmiPhone run() {
        boolean changed = true;
        while (changed) {
            shadowOf(Looper.getMainLooper()).idle();
            changed = startServices() | startActivities() | endActivities() | awaitBusyThreads();
        }
        return this;
    }

    /**
     * Waits (2 s at most) while a thread that the app started is running, as the phone gives it time; a thread
     * still running after that is left to run on its own.
     */
    private boolean awaitBusyThreads() {
        long end = System.currentTimeMillis() + 2000L;
        Thread busy = busyThread();
        boolean waited = busy != null;
        while (busy != null) {
            if (System.currentTimeMillis() > end) {
                mHostThreads.add(busy);
                break;
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            busy = busyThread();
        }
        return waited;
    }

    private Thread busyThread() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!mHostThreads.contains(thread) && thread.getState() == Thread.State.RUNNABLE) {
                return thread;
            }
        }
        return null;
    }

    private boolean startActivities() {
        // Robolectric hands the started activities back last first: take them all, then start them in order.
        List<Intent> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(mApp).getNextStartedActivity()) != null; ) {
            started.add(0, next);
        }
        Map<Intent, Integer> requestCodes = new IdentityHashMap<>();
        for (ShadowActivity.IntentForResult next; (next = shadowOf(mApp).getNextStartedActivityForResult()) != null; ) {
            requestCodes.put(next.intent, next.requestCode);
        }
        boolean changed = false;
        for (Intent intent : started) {
            Activity caller = top();
            int requestCode = requestCodes.getOrDefault(intent, -1);
            ComponentName component = intent.getComponent();
            if (component == null || !mApp.getPackageName().equals(component.getPackageName())) {
                continue; // another program's activity: not on this phone
            }
            Screen covered = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
            if (covered != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                    && covered.controller.get().getClass().getName().equals(component.getClassName())) {
                covered.controller.newIntent(intent);
                show();
                changed = true;
                continue;
            }
            try {
                Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
                if (covered != null && !covered.controller.get().isFinishing()) {
                    covered.controller.pause().stop();
                }
                mStack.add(new Screen(controller, requestCode >= 0 ? caller : null, requestCode));
                controller.setup();
                mStack.get(mStack.size() - 1).title = String.valueOf(controller.get().getTitle());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            show();
            changed = true;
        }
        return changed;
    }

    private boolean endActivities() {
        boolean changed = false;
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Screen screen = mStack.get(i);
            Activity activity = screen.controller.get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                continue;
            }
            boolean wasTop = i == mStack.size() - 1;
            mStack.remove(i);
            ShadowActivity shadow = shadowOf(activity);
            mResults.put(screen.title, shadow.getResultCode());
            mResults.put(String.valueOf(activity.getTitle()), shadow.getResultCode());
            if (!activity.isDestroyed()) {
                screen.controller.pause().stop().destroy();
            }
            Screen uncovered = wasTop && !mStack.isEmpty() ? mStack.get(mStack.size() - 1) : null;
            boolean uncover = uncovered != null && !uncovered.controller.get().isFinishing();
            if (uncover) {
                uncovered.controller.restart();
            }
            if (screen.caller != null && !screen.caller.isDestroyed()) {
                shadowOf(screen.caller).callOnActivityResult(screen.requestCode, shadow.getResultCode(),
                        shadow.getResultIntent());
            }
            if (uncover) {
                uncovered.controller.resume();
                if (shadowOf(mApp).peekNextStartedActivity() == null) {
                    show();
                }
            }
            changed = true;
        }
        return changed;
    }

    private boolean startServices() {
        boolean changed = false;
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!mServices.containsKey(name)) {
                try {
                    Class<? extends Service> cls = Class.forName(name).asSubclass(Service.class);
                    ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent);
                    mServices.put(name, controller.create());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            mServices.get(name).withIntent(intent).startCommand(0, 1);
            changed = true;
        }
        while ((intent = shadowOf(mApp).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = mServices.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
                changed = true;
            }
        }
        return changed;
    }

    /** The service of that class if it runs, else null. */
    public Service service(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = mServices.get(cls.getName());
        return controller == null ? null : controller.get();
    }

    /** The visible texts of the screen on top, with the dialogs shown over it. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        Activity top = top();
        if (top != null) {
            collect(top.getWindow().getDecorView(), texts);
        }
        for (Dialog dialog : dialogs()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /** The dialogs shown now, the last shown last. */
    private static List<Dialog> dialogs() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        List<Dialog> dialogs = new ArrayList<>();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && !dialogs.contains(shown.get(i))) {
                dialogs.add(0, shown.get(i));
            }
        }
        return dialogs;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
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
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Shows the screen on top: prints its title and texts, and writes it as a PNG under target/screens. */
    public void show() {
        Activity top = top();
        if (top == null) {
            return;
        }
        shadowOf(Looper.getMainLooper()).idle();
        mShown.add(String.valueOf(top.getTitle()));
        if (mQuiet) {
            return;
        }
        System.out.println("== " + top.getTitle() + " (" + top.getClass().getSimpleName() + ")");
        for (String text : texts()) {
            System.out.println("   " + text);
        }
        View decor = top.getWindow().getDecorView();
        int width = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        for (Dialog dialog : dialogs()) {
            View window = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((width - window.getWidth()) / 2f, (height - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        SCREEN_DIR.mkdirs();
        File file = new File(SCREEN_DIR, String.format("%03d-%s.png", ++mShots, top.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            System.out.println("   (no PNG: " + e + ")");
        }
    }
}
