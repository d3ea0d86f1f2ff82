package com.hihonor.mmitest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManagerGlobal;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.telephony.TelephonyManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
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
import com.hihonor.mmitest.host.ShadowBatteryService;
import com.hihonor.mmitest.host.ShadowPhoneInput;
import com.hihonor.mmitest.host.ShadowUEventObserver;
import com.hihonor.mmitest.model.MmiItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * The phone's part, played on the Robolectric host: gives the app the system uid, sends it the system's
 * broadcasts, starts each activity and service the app asks for, hands each result back to its caller, gives the
 * operator's and the hardware's input (keys, taps and touches on the screen on top, sensor readings, plugs, radios,
 * the stand-ins' answers), lets the phone's time pass and shows each screen (its texts, and a PNG under
 * target/screens). The start and the tests give their input through it alone.
 */
public class MmiPhone {
    private static final String SECRET_CODE_ACTION = "android.provider.Telephony.SECRET_CODE";

    private static final File SCREEN_DIR = new File("target/screens");

    /** One step of the phone's time in {@link #pass}, in ms: well within the app's shortest timer window (50 ms). */
    private static final long STEP_MS = 10L;

    /** The touch panel's distance between two samples of a sliding finger, in pixels. */
    private static final float TOUCH_SAMPLE_PX = 10f;

    /** The names of the phone's lights, by light id. */
    private static final String[] LIGHTS = {"indicator light", "backlight", "flash light", "front flash",
        "keypad light", "light bar"};

    /** The input device id of the keyboard on the pogo pins. */
    private static final int KEYBOARD_ID = 7;

    private final Application mApp = RuntimeEnvironment.getApplication();

    private final List<Screen> mStack = new ArrayList<>();

    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();

    private final List<String> mShown = new ArrayList<>();

    private final Map<String, Integer> mResults = new HashMap<>();

    /** The native stand-in's recorded writes, as {@link #outputs} last gave them. */
    private final Map<String, String> mOutputs = new HashMap<>();

    private int mShots = 0;

    private boolean mQuiet;

    private Activity mLastShown;

    private List<String> mLastTexts;

    private Bitmap mLastPicture;

    /** Where the finger or stylus last was, in screen pixels, and when it last went down. */
    private final PointF mTouch = new PointF();

    private long mDownTime;

    private final java.util.Set<Thread> mHostThreads = new java.util.HashSet<>(Arrays.asList(threads()));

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

    /** Presses a key on the screen on top and holds it: no release follows. */
    public MmiPhone hold(int keyCode) {
        Activity top = top();
        if (top != null) {
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        }
        return run();
    }

    /**
     * A finger, or the stylus, at a point of the screen on top, in screen pixels: MotionEvent.ACTION_DOWN or
     * ACTION_UP; ACTION_MOVE slides it there from its last point, the samples on the way batched in the event as
     * the touch panel reports a slide; ACTION_HOVER_ENTER, _MOVE or _EXIT: over the screen without touching it.
     */
    public MmiPhone touch(int action, float x, float y, boolean stylus) {
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        pointer.id = 0;
        pointer.toolType = stylus ? MotionEvent.TOOL_TYPE_STYLUS : MotionEvent.TOOL_TYPE_FINGER;
        int source = stylus ? InputDevice.SOURCE_STYLUS : InputDevice.SOURCE_TOUCHSCREEN;
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            mDownTime = now;
        }
        int samples = action == MotionEvent.ACTION_MOVE
                ? Math.max(1, (int) (Math.hypot(x - mTouch.x, y - mTouch.y) / TOUCH_SAMPLE_PX)) : 1;
        MotionEvent event = null;
        for (int sample = 1; sample <= samples; sample++) {
            MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
            coords.x = x - (x - mTouch.x) * (samples - sample) / samples;
            coords.y = y - (y - mTouch.y) * (samples - sample) / samples;
            coords.pressure = 1f;
            MotionEvent.PointerCoords[] points = {coords};
            if (event == null) {
                event = MotionEvent.obtain(mDownTime, now, action, 1, new MotionEvent.PointerProperties[] {pointer},
                        points, 0, 0, 1f, 1f, 0, 0, source, 0);
            } else {
                event.addBatch(now, points, 0);
            }
        }
        mTouch.set(x, y);
        if (event.isHoverEvent()) {
            top().dispatchGenericMotionEvent(event);
        } else {
            top().dispatchTouchEvent(event);
        }
        event.recycle();
        return run();
    }

    /**
     * The watch's crown turns that many steps (negative: the other way): a scroll of its rotary encoder, given to
     * the screen on top.
     */
    public MmiPhone crown(float steps) {
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_SCROLL, steps);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1,
                new MotionEvent.PointerProperties[] {pointer}, new MotionEvent.PointerCoords[] {coords}, 0, 0, 1f, 1f,
                0, 0, InputDevice.SOURCE_ROTARY_ENCODER, 0);
        top().dispatchGenericMotionEvent(event);
        event.recycle();
        return run();
    }

    /**
     * Plugs a wired or USB headset in or out: AudioSystem reports the device and the system sends the sticky plug
     * broadcast.
     *
     * @param device the AudioSystem.DEVICE_OUT_* type
     * @param state 1 plugged in, 0 out
     * @param microphone 1 when the headset has a microphone
     */
    public MmiPhone headset(int device, int state, int microphone) {
        System.setProperty("hnmmi.getDeviceConnectionState." + device, String.valueOf(state));
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", state).putExtra("microphone", microphone));
        return run();
    }

    /** A screen plugged in (1) or out (0) of the DisplayPort: the system's HDMI audio plug broadcast. */
    public MmiPhone hdmi(int state) {
        mApp.sendBroadcast(new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG)
                .putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, state));
        return run();
    }

    /** The battery service's broadcast changes one reading, e.g. BatteryManager.EXTRA_PLUGGED (a charger). */
    public MmiPhone battery(String extra, int value) {
        ShadowBatteryService.update(extra, value);
        return run();
    }

    /** The kernel sends a uevent: "KEY=value" fields, each ended by '\0'. */
    public MmiPhone uevent(String message) {
        ShadowUEventObserver.send(message);
        return run();
    }

    /** A USB drive put in on OTG is mounted (true), or ejected (false), and the apps are told. */
    public MmiPhone usb(boolean mounted) {
        File path = new File(mApp.getCacheDir(), "usbotg");
        StorageVolume volume = new StorageVolume("public:8,1", path, path, "USB drive", false, true, false, false,
                false, 0L, UserHandle.SYSTEM, null, "0B5A-1C2D", Environment.MEDIA_MOUNTED);
        StorageManager storage = mApp.getSystemService(StorageManager.class);
        if (mounted) {
            shadowOf(storage).addStorageVolume(volume);
        } else {
            shadowOf(storage).resetStorageVolumeList();
        }
        mApp.sendBroadcast(new Intent(mounted ? Intent.ACTION_MEDIA_MOUNTED : Intent.ACTION_MEDIA_EJECT,
                Uri.fromFile(path)).putExtra(StorageVolume.EXTRA_STORAGE_VOLUME, volume));
        return run();
    }

    /** The keyboard on the pogo pins is attached (true) or detached (false). */
    public MmiPhone keyboard(boolean attached) {
        ShadowPhoneInput input = Shadow.extract(InputManagerGlobal.getInstance());
        if (attached) {
            input.plug(new InputDevice.Builder().setId(KEYBOARD_ID).setName("Pogo pin keyboard")
                    .setSources(InputDevice.SOURCE_KEYBOARD).setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC)
                    .build());
        } else {
            input.unplug(KEYBOARD_ID);
        }
        return run();
    }

    /** Presses and releases a key of the pogo pin keyboard on the screen on top. */
    public MmiPhone keyboardPress(int keyCode) {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            top().dispatchKeyEvent(new KeyEvent(0L, 0L, action, keyCode, 0, 0, KEYBOARD_ID, 0));
        }
        return run();
    }

    /** An NFC tag (NfcA) is held to the phone. */
    public MmiPhone nfcTag() {
        Tag tag = Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {1}, new Bundle[] {new Bundle()}, 1L);
        shadowOf(NfcAdapter.getDefaultAdapter(mApp)).dispatchTagDiscovered(tag);
        return run();
    }

    /** The Wi-Fi radio is in that state, a WifiManager.WIFI_STATE_*. */
    public MmiPhone wifi(int state) {
        shadowOf(mApp.getSystemService(WifiManager.class)).setWifiState(state);
        return run();
    }

    /** The phone has Bluetooth (true) or has none (false). */
    public MmiPhone bluetooth(boolean supported) {
        ShadowBluetoothAdapter.setIsBluetoothSupported(supported);
        return run();
    }

    /** The phone has that many SIM slots. */
    public MmiPhone simSlots(int slots) {
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setActiveModemCount(slots);
        return run();
    }

    /** The GPS provider is switched on (true) or off (false). */
    public MmiPhone gps(boolean enabled) {
        shadowOf(mApp.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER,
                enabled);
        return run();
    }

    /** The call state changes: a TelephonyManager.CALL_STATE_*, e.g. a call ringing. */
    public MmiPhone call(int state) {
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setCallState(state);
        return run();
    }

    /** The phone has no sensor of that type. */
    public MmiPhone removeSensor(int type) {
        SensorManager sensors = mApp.getSystemService(SensorManager.class);
        shadowOf(sensors).removeSensor(sensors.getDefaultSensor(type));
        return this;
    }

    /** The phone has one more sensor of that type, beside its own. */
    public MmiPhone addSensor(int type) {
        SensorManager sensors = mApp.getSystemService(SensorManager.class);
        sensors.getDefaultSensor(type);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        return this;
    }

    /** The phone is a watch. */
    public MmiPhone watch() {
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, true);
        return this;
    }

    /**
     * Changes an answer of the phone: a stand-in's ({@code hnmmi.*}, a Java system property) or an Android system
     * property.
     */
    public MmiPhone set(String name, String value) {
        if (name.startsWith("hnmmi.")) {
            System.setProperty(name, value);
        } else {
            ShadowSystemProperties.override(name, value);
        }
        return this;
    }

    /**
     * Lets the phone's time pass in steps of {@value #STEP_MS} ms, as on the phone: its clock never runs faster
     * than the real time that the app's own threads and timers run by, and before each step the loopers of the
     * app's threads run what falls due.
     */
    public MmiPhone pass(long millis) {
        for (long step = 0; step < millis; step += STEP_MS) {
            long start = System.nanoTime();
            settle();
            long length = Math.min(STEP_MS, millis - step);
            long ahead = length - (System.nanoTime() - start) / 1000000L;
            if (ahead > 0) {
                sleep(ahead);
            }
            advance(length);
        }
        return settle();
    }

    /** Runs what falls due on the loopers of the app's own threads and on the main looper until nothing more is due. */
    private MmiPhone settle() {
        // A round ends quiet when, after each other looper has finished what it was doing, the main looper had
        // nothing to run: only then can no message still be on its way to it.
        boolean quiet = false;
        while (!quiet) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    try {
                        shadowOf(looper).idle();
                    } catch (IllegalStateException e) {
                        // The app quit that looper meanwhile: nothing more runs on it.
                        if (!shadowOf(looper).hasQuit()) {
                            throw e;
                        }
                    }
                }
            }
            quiet = shadowOf(Looper.getMainLooper()).isIdle();
            run();
        }
        return this;
    }

    /** Waits for an app thread, found by its name, to end, then runs what follows. */
    public MmiPhone awaitThread(String name) {
        for (Thread thread : threads()) {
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
            for (Thread thread : threads()) {
                busy |= name.equals(thread.getName()) && thread.getState() != Thread.State.WAITING;
            }
            if (!sleep(5L)) {
                break;
            }
        }
        return run();
    }

    /**
     * Taps the row of an item in the single item menu on top (dial 121314 first), found by its title.
     *
     * @throws AssertionError when the screen on top is not the menu, or the menu lists no such item
     */
    public MmiPhone tap(String title) {
        Activity top = top();
        ListView list = top == null ? null : top.findViewById(R.id.listview);
        if (list == null) {
            throw new AssertionError("no single item menu on top, but "
                    + (top == null ? "no screen" : top.getTitle() + " (" + top.getClass().getSimpleName() + ")"));
        }
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            Object item = list.getAdapter().getItem(position);
            if (item instanceof MmiItem && title.equals(((MmiItem) item).getItemTitle())) {
                list.performItemClick(null, position, position);
                return run();
            }
        }
        throw new AssertionError("the single item menu lists no item " + title);
    }

    /**
     * Taps a view of the screen on top, found by its id.
     *
     * @throws AssertionError when the screen has no such view, or does not show it: a finger cannot tap it
     */
    public MmiPhone click(int id) {
        View view = top().findViewById(id);
        if (view == null || !view.isShown()) {
            throw new AssertionError((view == null ? "no view " : "view not shown: ")
                    + mApp.getResources().getResourceEntryName(id));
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
            if (!sleep(5L)) {
                break;
            }
            busy = busyThread();
        }
        return waited;
    }

    /** Sleeps on the host's own clock; false when the host interrupts it. */
    private static boolean sleep(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** The threads of the JVM (enumerated: taking their stack traces at each step of the phone's time is slow). */
    private static Thread[] threads() {
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) {
            root = root.getParent();
        }
        Thread[] threads = new Thread[root.activeCount() * 2 + 16];
        return Arrays.copyOf(threads, root.enumerate(threads));
    }

    private Thread busyThread() {
        for (Thread thread : threads()) {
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

    /**
     * What the phone's own outputs show where they changed since the last call: each write that the native
     * stand-in recorded ({@code hnmmi.<method>.last}) as it is, a light's followed by what it shows in words.
     */
    public List<String> outputs() {
        List<String> changed = new ArrayList<>();
        for (String name : new TreeSet<>(System.getProperties().stringPropertyNames())) {
            String value = System.getProperty(name);
            if (name.startsWith("hnmmi.") && name.endsWith(".last") && !value.equals(mOutputs.put(name, value))) {
                changed.add(name + " = " + value
                        + (name.equals("hnmmi.setLightBrightnessNative.last") ? ": " + light(value) : ""));
            }
        }
        return changed;
    }

    /**
     * A light's write "id,level" in words: the indicator's colour, the light bar's LEDs (LED 1 upper right, LED 0
     * lower right), another light's level.
     */
    private static String light(String write) {
        int id = Integer.parseInt(write.substring(0, write.indexOf(',')));
        int level = Integer.parseInt(write.substring(write.indexOf(',') + 1));
        String name = id < LIGHTS.length ? LIGHTS[id] : "light " + id;
        List<String> lit = new ArrayList<>();
        if (id == 0) {
            String[] colours = {"red", "green", "blue"};
            int[] channels = {Color.red(level), Color.green(level), Color.blue(level)};
            for (int i = 0; i < colours.length; i++) {
                if (channels[i] > 0) {
                    lit.add(colours[i]);
                }
            }
        } else if (id == 5) {
            if ((level & 0x0000ff00) != 0) {
                lit.add("upper right");
            }
            if ((level & 0x00ff0000) != 0) {
                lit.add("lower right");
            }
        } else if (level != 0) {
            lit.add("level " + level);
        }
        return name + (lit.isEmpty() ? " off" : " " + String.join(" and ", lit));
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

    /** The dialogs the screen on top shows now, the last shown last. */
    private List<Dialog> dialogs() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        List<Dialog> dialogs = new ArrayList<>();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (shown.get(i).isShowing() && owner == top() && !dialogs.contains(shown.get(i))) {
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

    /**
     * Shows the screen on top: prints its title and texts (only its title when just its picture changed), and
     * writes it as a PNG under target/screens, unless it shows just what it showed last time.
     */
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
        List<String> texts = texts();
        boolean sameTexts = top == mLastShown && texts.equals(mLastTexts);
        if (sameTexts && bitmap.sameAs(mLastPicture)) {
            return;
        }
        mLastShown = top;
        mLastTexts = texts;
        mLastPicture = bitmap;
        System.out.println("== " + top.getTitle() + " (" + top.getClass().getSimpleName() + ")"
                + (sameTexts ? ": the picture changed" : ""));
        if (!sameTexts) {
            for (String text : texts) {
                System.out.println("   " + text);
            }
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
