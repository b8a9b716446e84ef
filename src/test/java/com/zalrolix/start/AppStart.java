/*
 * Drives the app by hand from a terminal inside one Robolectric test. run launches the app and
 * then applies commands from standard input, one at a time, calling settle and report after each.
 * Screens live in this class's own stack of ActivityControllers. settle turns each queued start
 * into one of four outcomes: a launch, a wait for a picked image, a granted permission result, or
 * a printed note. It also turns finishing screens into destroyed ones and resumes the screen
 * below. Commands search the topmost layer: a dialog, then a drop-down, then the screen. The
 * nested shadows change recorder, switcher and player behaviour for every screen.
 */
package com.zalrolix.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.PlaybackParams;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.zalrolix.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowViewAnimator;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * The start: the host's part only. Robolectric stands in for the phone. It starts the stand-in
 * server, launches the manifest's launcher activity (with the URI of -Dstart.uri as its data, if
 * given), then takes commands one a line from standard input and, after each, prints the top
 * activity and any dialog showing. Run it with the README's start command; it is not a test and
 * stays out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {AppStart.Microphone.class, AppStart.Switcher.class, AppStart.Speaker.class})
public class AppStart {

    /** How long the phone's player plays a clip that is no local sound file, and the microphone's take lasts. */
    public static final int CLIP_MS = 600;

    /** The phone's microphone: a take records a short tone (take.m4a, MPEG-4/AAC), written where the app asked when it stops. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            // super.stop runs first so the shadow's state is stopped. The take then overwrites
            // whatever is at the output path, and its length is registered so a later duration
            // query on that path gives CLIP_MS (600).
            super.stop();
            try (InputStream take = AppStart.class.getResourceAsStream("take.m4a")) {
                Files.copy(take, new File(getOutputPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                // stop declares no IOException, so a failed copy is rethrown unchecked.
                throw new IllegalStateException(e);
            }
            ShadowMediaMetadataRetriever.addMetadata(getOutputPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(CLIP_MS));
        }
    }

    /**
     * Robolectric's ViewAnimator keeps the shown child in its own field, which the switcher's
     * getNextView does not read (it would always give the second child): the next one is the other.
     */
    @Implements(ViewSwitcher.class)
    public static class Switcher extends ShadowViewAnimator {
        @RealObject
        private ViewSwitcher real;

        @Implementation
        protected View getNextView() {
            // With child 0 displayed the next view is child 1. After showNext brings child 1 up,
            // the next is child 0 again.
            return real.getChildAt(getDisplayedChild() == 0 ? 1 : 0);
        }
    }

    /** The phone's player keeps the playback speed it is given (Robolectric's drops it). */
    @Implements(MediaPlayer.class)
    public static class Speaker extends ShadowMediaPlayer {
        /**
         * Public so that playing can read it. It stays 1 until params are given.
         */
        public float speed = 1f;

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            // Only the speed is kept; the rest of the params are ignored.
            speed = params.getSpeed();
        }
    }

    /** What these players are playing now: each file's name, and its speed when not 1. */
    public static List<String> playing(List<ShadowMediaPlayer> players) {
        List<String> sounds = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            // Only started players count, so paused, stopped or released ones are not listed.
            if (player.getState() == ShadowMediaPlayer.State.STARTED) {
                float speed = player instanceof Speaker ? ((Speaker) player).speed : 1f;
                // A player of /x/word.mp3 at speed 0.8 gives "word.mp3 x0.8"; at speed 1 it gives
                // just "word.mp3".
                sounds.add(new File(path(player.getDataSource())).getName() + (speed != 1f ? " x" + speed : ""));
            }
        }
        return sounds;
    }

    /** The phone's player plays a local sound file for its real length, anything else (a stream, a take) for CLIP_MS. */
    public static void installPlayer() {
        // Every data source gets its length from length() and a preparation delay of 0, so
        // completion comes after that length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(length(source), 0));
    }

    private static int length(DataSource source) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(new File(path(source)));
            // Frames divided by frames per second, in ms: 22050 frames at 22050 per second give
            // 1000.
            return (int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate());
        } catch (Exception e) {
            // A URL, a missing file or anything javax.sound cannot read falls back to CLIP_MS.
            return CLIP_MS;
        }
    }

    /** The file path (or URL) a player was given. */
    private static String path(DataSource source) {
        try {
            // DataSource keeps its string in a private field named dataSource, which is read here
            // by reflection.
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            String path = (String) field.get(source);
            // A file: URI becomes a plain path so that File and AudioSystem can open it; other
            // strings pass through unchanged.
            return path.startsWith("file:") ? new File(URI.create(path)).getPath() : path;
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            // A field that cannot be read, or a malformed file: URI, falls back to the source's
            // own text.
            return String.valueOf(source);
        }
    }


    // Printed at start and for any unknown command; it must list the same words as the cases in
    // command.
    private static final String HELP = "commands: tap ID|text:TEXT, hold ID|text:TEXT, touch X Y [X2 Y2], type ID TEXT, back, wait MS,"
            + " shot FILE.png, views, open URI, pick IMAGE_FILE, call OBJECT.METHOD [ARGS...], network on|off, quit";

    private static final PrintStream out = System.out;

    // The app's screens from bottom to top; the last controller is the top screen, and every
    // lifecycle call goes through these controllers.
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    // Set by settle when a camera or gallery request starts and cleared by pick. Only one waits at
    // a time, and a newer request replaces it.
    private ShadowActivity.IntentForResult pendingPick;
    // The toast printed last, so report prints a toast only when its text differs.
    private String lastToast;
    // Filled by the create listener in run and never trimmed; released players stay listed but are
    // no longer in the started state.
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    // The sounds line seen last, so reportSounds prints only changes.
    private String lastSounds = "";

    public static void main(String[] args) {
        // Runs the run test through JUnit so a plain main can start it. Failures print their stack
        // traces, and the exit code is 1 if any test failed.
        Result result = new JUnitCore().run(AppStart.class);
        result.getFailures().forEach(f -> f.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start();
        // The media info provider and create listener are set before the first screen, so its
        // players get lengths and are tracked.
        installPlayer();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        try {
            // An empty property means a plain launch with the launcher intent unchanged.
            String uri = System.getProperty("start.uri", "");
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            if (!uri.isEmpty()) {
                // With a URI the launch becomes a VIEW of that URI, still sent to the launcher
                // component.
                launch.setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri));
            }
            launch(launch);
            settle();
            report();
            out.println(HELP);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                // Blank lines and lines starting with # are skipped, so a command file can carry
                // notes.
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.equals("quit")) break;
                out.println("> " + line);
                try {
                    // A failing command prints its exception and the loop goes on. settle and
                    // report still run, so the state after the failure shows.
                    command(line);
                } catch (Exception e) {
                    out.println("error: " + e);
                }
                settle();
                report();
            }
        } finally {
            server.stop();
        }
    }

    private void command(String line) throws Exception {
        // At most three parts, so the text of type keeps its spaces: "type name Hello there" gives
        // ID "name" and text "Hello there".
        String[] parts = line.split("\\s+", 3);
        switch (parts[0]) {
            // tap, hold, touch, open, pick and call take everything after the command word, so an
            // argument such as text:Sign in may hold spaces.
            case "tap": tap(line.substring(4).trim()); break;
            case "hold": hold(line.substring(5).trim()); break;
            case "touch": touch(line.substring(6).trim().split("\\s+")); break;
            case "type": ((EditText) find(parts[1])).setText(parts.length > 2 ? parts[2] : ""); break;
            case "back": back(); break;
            case "wait": waitFor(Long.parseLong(parts[1])); break;
            case "shot": screenshot(new File(parts[1])); break;
            case "views": listViews(); break;
            case "open": open(Uri.parse(line.substring(5).trim())); break;
            case "pick": pick(new File(line.substring(5).trim())); break;
            case "call": call(line.substring(5).trim()); break;
            // Any word but "on" turns the network off.
            case "network": network(parts[1].equals("on")); break;
            default: out.println(HELP);
        }
    }

    // ----- activities -----

    private Activity top() {
        // Null once every screen has closed; apart from report, callers expect a screen to be
        // open.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private void launch(Intent intent) {
        // The new screen gets its own copy, so later changes to the caller's intent do not reach
        // it.
        intent = parcelled(intent);
        Activity below = top();
        // CLEAR_TASK closes every screen first. below is cleared so no pause goes to a destroyed
        // screen.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) destroy(stack.size() - 1);
            below = null;
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || isSingleTask(intent)) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass().getName().equals(intent.getComponent().getClassName())) {
                    while (stack.size() - 1 > i) destroy(stack.size() - 1);
                    stack.get(i).newIntent(intent);
                    stack.get(i).resume();
                    return;
                }
            }
        }
        // The screen below is paused before the new one is created; a screen that is already
        // finishing is left for settle to destroy.
        if (below != null && !below.isFinishing()) {
            stack.get(stack.size() - 1).pause();
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup runs the new screen through create, start, post-create, resume and visible.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.add(controller);
            controller.setup();
            WebView page = findWebView(controller.get().getWindow().getDecorView());
            // Only a WebView present right after creation is told that its page finished; later
            // loads get nothing from here.
            if (page != null) finishPageLoad(page);
        } catch (ClassNotFoundException e) {
            // If the component names no class, the error is printed and nothing is pushed.
            out.println("error: no activity " + intent.getComponent());
        }
    }

    /** The screen's own copy of the intent, its extras written to a parcel and read back as a phone delivers them. */
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            // The read starts back at the first byte written.
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /** A singleTask screen already running is brought back (with onNewIntent), the ones above it closed. */
    private static boolean isSingleTask(Intent intent) {
        try {
            // Reads the launch mode from the manifest; a component the package manager does not
            // know counts as not singleTask.
            return RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0)
                    .launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void destroy(int index) {
        // Removed before the lifecycle calls, so a screen that throws while closing is still gone
        // from the stack.
        ActivityController<? extends Activity> controller = stack.remove(index);
        try {
            controller.pause().stop().destroy();
        } catch (RuntimeException e) {
            out.println("error while closing " + controller.get().getLocalClassName() + ": " + e);
        }
    }

    /** Runs the main looper, starts what was started, closes what finished, until nothing changes. */
    private void settle() {
        // At most 50 rounds, so screens that keep starting or finishing each other cannot hang the
        // session. Each round first runs the main-looper tasks that are due, and these may start
        // or finish screens.
        for (int round = 0; round < 50; round++) {
            runDue(SystemClock.uptimeMillis());
            boolean changed = false;
            ShadowActivity.IntentForResult started;
            // Drains every queued start, including ones queued by screens launched in this same
            // loop.
            while ((started = nextStarted()) != null) {
                changed = true;
                Intent intent = started.intent;
                // An implicit intent gets a component only when it resolves to one of the app's
                // own screens; otherwise it falls through to the checks below.
                if (intent.getComponent() == null) {
                    ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
                    if (info != null && info.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
                        intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                    }
                }
                if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    launch(intent);
                } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())
                        || Intent.ACTION_GET_CONTENT.equals(intent.getAction())
                        || Intent.ACTION_PICK.equals(intent.getAction())) {
                    // Only remembered; the screen gets no result until the pick command answers.
                    pendingPick = started;
                    out.println("waiting for an image: " + intent.getAction() + " (answer with: pick FILE)");
                } else if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                    // the phone asks the user, who allows
                    String[] asked = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
                    // Every permission asked is granted. The results array is all zeros, which is
                    // PERMISSION_GRANTED, one per name. The result goes to the top screen.
                    shadowOf(top()).receiveResult(intent, Activity.RESULT_OK, new Intent()
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[asked.length]));
                    out.println("permission allowed: " + String.join(", ", asked));
                } else {
                    // A start of another app is only printed, and the app stays on its current
                    // screen.
                    out.println("outside the app: " + intent);
                }
            }
            // Walks from the top down, so removing index i leaves the lower indices still to visit
            // valid.
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity activity = stack.get(i).get();
                if (activity.isFinishing()) {
                    changed = true;
                    // Taken before destroy shifts the stack.
                    boolean wasTop = i == stack.size() - 1;
                    ShadowActivity shadow = shadowOf(activity);
                    destroy(i);
                    if (wasTop && !stack.isEmpty()) {
                        // Printed only when a result was set, meaning a result intent or a code
                        // other than CANCELED; the result is only printed here.
                        if (shadow.getResultIntent() != null || shadow.getResultCode() != Activity.RESULT_CANCELED) {
                            out.println("result " + shadow.getResultCode() + " from " + activity.getLocalClassName());
                        }
                        // Only a finished top screen resumes the new top; a lower screen finishing
                        // leaves the top as it is.
                        stack.get(stack.size() - 1).resume();
                    }
                }
            }
            // A round with no start and no finish ends the loop early.
            if (!changed) break;
        }
        reportSounds();
    }

    /** What the speaker plays: the files playing, printed whenever they change. */
    private void reportSounds() {
        String sounds = String.join(", ", playing(players));
        // Silence prints nothing, but lastSounds still becomes "", so the same file starting again
        // prints again.
        if (!sounds.isEmpty() && !sounds.equals(lastSounds)) {
            out.println("sound: " + sounds);
        }
        lastSounds = sounds;
    }

    /**
     * Runs the main looper's tasks due by the time given, as idle() and idleFor() do, but no later
     * ones: while a view animation is repeated (the level bars while recording), each frame moves
     * the clock on and there would always be one more due.
     */
    private static void runDue(long until) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The next task time is 0 when nothing is queued, which ends the loop. Tasks posted by a
        // task run here also run if they are due by until.
        for (long next = main.getNextScheduledTaskTime().toMillis(); next != 0 && next <= until;
             next = main.getNextScheduledTaskTime().toMillis()) {
            // Each task runs at its own scheduled time, never later than until.
            main.runOneTask();
        }
    }

    /** Robolectric keeps each start in two queues (with and without its request code); reading both would launch it twice. */
    private ShadowActivity.IntentForResult nextStarted() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Request code -1, since the application's queue does not keep one.
        return intent == null ? null : new ShadowActivity.IntentForResult(intent, -1);
    }

    private void report() {
        Activity top = top();
        // "(none)" after the last screen has closed.
        out.println("top: " + (top == null ? "(none)" : top.getClass().getName()));
        Dialog dialog = showingDialog();
        if (dialog != null) {
            out.println("dialog: " + dialog.getClass().getName() + " " + texts(dialog.getWindow().getDecorView()));
        }
        // The latest toast stays until a newer one, so comparing it with lastToast stops it
        // printing after every command. A new toast with the same text as the last is not printed
        // either.
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            out.println("toast: " + toast);
        }
        lastToast = toast;
        // Flushed so a program reading the output sees each report before it sends the next
        // command.
        out.flush();
    }

    private Dialog showingDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Newest first, skipping dialogs since dismissed, which the shown list still holds.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    // ----- commands -----

    private View root() {
        // Checked in this order: a showing dialog is used before a drop-down, and a drop-down
        // before the screen.
        Dialog dialog = showingDialog();
        if (dialog != null) return dialog.getWindow().getDecorView();
        View popup = showingPopup();
        if (popup != null) return popup;
        return top().getWindow().getDecorView();
    }

    /** The root view of the latest drop-down (PopupWindow) showing, or null. */
    private View showingPopup() {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View window = windows.get(i);
            // The window root's class is nested in PopupWindow, so a name prefix matches it; a
            // dismissed window is no longer attached.
            if (window.getClass().getName().startsWith(PopupWindow.class.getName()) && window.isAttachedToWindow()) {
                return window;
            }
        }
        return null;
    }

    private View find(String name) {
        View root = root();
        // text: must equal a view's whole shown text or content description, searched in the top
        // layer only.
        if (name.startsWith("text:")) {
            View view = findText(root, name.substring(5));
            if (view == null) throw new IllegalArgumentException("no view shows " + name.substring(5));
            return view;
        }
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // The app's ids are looked up first, then android's, such as button1 in a platform dialog.
        int id = res.getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
        if (id == 0) id = res.getIdentifier(name, "id", "android");
        View view = id == 0 ? null : root.findViewById(id);
        // An id missing from the dialog or drop-down is also searched on the screen beneath; text:
        // names get no such fallback.
        if (view == null && root != top().getWindow().getDecorView() && id != 0) {
            view = top().findViewById(id);
        }
        if (view == null) throw new IllegalArgumentException("no view " + name);
        return view;
    }

    private View findText(View view, String text) {
        // Hidden and gone views, and everything under them, are skipped.
        if (view.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares any CharSequence, so styled text matches on its characters.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view.getContentDescription() != null && text.contentEquals(view.getContentDescription())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first in child order, so the first match in layout order wins when several
            // views show the same text.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void tap(String name) {
        View view = find(name);
        View child = view;
        // Walks up from the view. Inside a list or spinner, a view that is not clickable counts as
        // part of a row, and the list gets an item click for the row.
        for (View parent = view.getParent() instanceof View ? (View) view.getParent() : null; parent != null;
             child = parent, parent = parent.getParent() instanceof View ? (View) parent.getParent() : null) {
            if (parent instanceof AdapterView && !view.isClickable()) {
                AdapterView<?> list = (AdapterView<?>) parent;
                // child is the ancestor that sits directly in the AdapterView, the row whose
                // position the list looks up.
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        // performClick returns false when the view has no click listener; only then is the nearest
        // ancestor with one clicked.
        if (!view.performClick()) {
            // a row whose listener sits on an ancestor (RecyclerView items, compound rows)
            for (View parent = view.getParent() instanceof View ? (View) view.getParent() : null; parent != null;
                 parent = parent.getParent() instanceof View ? (View) parent.getParent() : null) {
                if (parent.hasOnClickListeners()) {
                    parent.performClick();
                    return;
                }
            }
        }
    }

    /** A long press on the view, or on the nearest ancestor that takes one (RecyclerView items). */
    private void hold(String name) {
        // Starts at the view itself, so a long-clickable view takes the press before any ancestor.
        for (View view = find(name); view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (view.isLongClickable()) {
                view.performLongClick();
                return;
            }
        }
        throw new IllegalArgumentException("nothing under " + name + " takes a long press");
    }

    /** A finger on the screen at X Y (pixels, as in a shot): a tap, or with X2 Y2 a stroke to there. */
    private void touch(String[] xy) {
        float x = Float.parseFloat(xy[0]);
        float y = Float.parseFloat(xy[1]);
        // A stroke needs all four numbers. With three, the finger goes down and lifts at X Y, as
        // for a tap.
        float x2 = xy.length > 3 ? Float.parseFloat(xy[2]) : x;
        float y2 = xy.length > 3 ? Float.parseFloat(xy[3]) : y;
        int steps = xy.length > 3 ? 10 : 0;
        long down = SystemClock.uptimeMillis();
        touch(down, down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= steps; i++) {
            // Ten moves, 16 ms apart. From 0 0 to 100 50, the first move is at 10 5 and the tenth
            // at 100 50; the lift comes 210 ms after down, or 50 ms for a tap.
            touch(down, down + i * 16, MotionEvent.ACTION_MOVE, x + (x2 - x) * i / steps, y + (y2 - y) * i / steps);
        }
        touch(down, down + steps * 16 + 50, MotionEvent.ACTION_UP, x2, y2);
    }

    private void touch(long down, long time, int action, float x, float y) {
        Dialog dialog = showingDialog();
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        if (dialog != null) {
            // a dialog stands in the middle of the screen, as a shot shows it, and takes the touch
            View screen = top().getWindow().getDecorView();
            View dialogView = dialog.getWindow().getDecorView();
            // Coordinates are of the whole screen; shifting them by half the size difference puts
            // them in the centered dialog's frame. A 1080-wide screen and 900-wide dialog move x
            // by -90.
            event.offsetLocation(-(screen.getWidth() - dialogView.getWidth()) / 2f, -(screen.getHeight() - dialogView.getHeight()) / 2f);
            dialog.dispatchTouchEvent(event);
        } else {
            top().dispatchTouchEvent(event);
        }
        event.recycle();
    }

    private void back() {
        Dialog dialog = showingDialog();
        if (dialog != null) {
            // A showing dialog takes back before the screen; with no screen left, nothing happens.
            dialog.onBackPressed();
        } else if (top() != null) {
            top().onBackPressed();
        }
    }

    private void waitFor(long ms) throws InterruptedException {
        // Real time and the clock both pass in 50 ms steps, so replies on other threads arrive
        // while main-looper timers advance. wait 120 runs three steps: done 0, 50 and 100.
        for (long done = 0; done < ms; done += 50) {
            Thread.sleep(50);
            long end = SystemClock.uptimeMillis() + 50;
            runDue(end);
            // runDue moves the clock only as far as the last task it ran, so the rest of the step
            // is added here. Each step then moves the clock by exactly 50 ms.
            if (SystemClock.uptimeMillis() < end) ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()));
            settle();
            // Drawn after each step, so views that move while drawn advance with the clock.
            drawFrame();
        }
    }

    // Reused between frames and rebuilt only when the screen size changes; it is only drawn into.
    private Bitmap frame;

    /** Draws the top screen as a phone does each frame; views that move while drawn (a drawer sliding open) need it. */
    private void drawFrame() {
        if (top() == null) return;
        View decor = top().getWindow().getDecorView();
        // A screen not yet laid out has no size to draw.
        if (decor.getWidth() == 0 || decor.getHeight() == 0) return;
        if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
            frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        }
        decor.draw(new Canvas(frame));
    }

    private void screenshot(File file) throws Exception {
        View decor = top().getWindow().getDecorView();
        // At least 1 by 1, since a bitmap cannot have a side of zero.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = showingDialog();
        if (dialog != null) {
            View dialogView = dialog.getWindow().getDecorView();
            // A dialog dims the screen with black at alpha 120 of 255 and is drawn centered, the
            // same placement that touch assumes.
            canvas.drawColor(Color.argb(120, 0, 0, 0));
            canvas.save();
            canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f, (bitmap.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            canvas.restore();
        }
        View popup = showingPopup();
        if (popup != null) {
            int[] at = new int[2];
            // A drop-down is drawn where its window sits on screen, over any dialog.
            popup.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            popup.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // PNG ignores the quality argument.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        out.println("saved " + file.getAbsolutePath());
    }

    private void listViews() {
        listViews(root(), 0);
    }

    private void listViews(View view, int depth) {
        // An invisible view is left out together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        String name = null;
        if (view.getId() != View.NO_ID) {
            try {
                // An id with no resource entry leaves the view unnamed.
                name = view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException ignored) {
            }
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if (name == null && (text == null || text.length() == 0) && view.getContentDescription() != null) {
            text = view.getContentDescription(); // a button shown by its icon, e.g. the drawer's
        }
        // A view is printed only when it has an id name or some text. Layouts with neither are
        // skipped, but their children are still walked one indent deeper, two spaces per level.
        if (name != null || (text != null && text.length() > 0)) {
            out.println("  ".repeat(depth) + (name == null ? "-" : name) + " " + view.getClass().getSimpleName()
                    + (text != null && text.length() > 0 ? " \"" + text + "\"" : ""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) listViews(group.getChildAt(i), depth + 1);
        }
    }

    private String texts(View view) {
        StringBuilder all = new StringBuilder();
        collectTexts(view, all);
        return all.toString().trim();
    }

    private void collectTexts(View view, StringBuilder all) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Texts are bracketed one after another in layout order, as in "[Delete?] [Cancel] [OK]".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            all.append('[').append(((TextView) view).getText()).append("] ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), all);
        }
    }

    private void open(Uri uri) {
        // Limited to the app's own package, so a URI that only another app opens is refused rather
        // than sent out.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (info == null) throw new IllegalArgumentException("nothing in the app opens " + uri);
        // An explicit component makes launch apply its flag and singleTask rules, the same as for
        // a start from the app.
        intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        launch(intent);
    }

    /** Answers the pending camera or gallery request with an image file, as the picker would. */
    private void pick(File image) throws Exception {
        if (pendingPick == null) throw new IllegalStateException("no camera or gallery request is waiting");
        Intent request = pendingPick.intent;
        Intent data = null;
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())) {
            // For the camera, the file is copied to the path in EXTRA_OUTPUT and the result
            // carries no data. A gallery pick returns the file's URI as data instead.
            Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            Files.copy(image.toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            data = new Intent().setData(Uri.fromFile(image.getAbsoluteFile()));
        }
        // The result goes to the top screen, which is taken to be the one that asked.
        shadowOf(top()).receiveResult(request, Activity.RESULT_OK, data);
        pendingPick = null;
    }

    private NetworkInfo online;

    /** Switches the phone's connectivity, which the app reads as the active network. */
    private void network(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Remembered while a network is active, so network on brings back the same info after off;
        // off twice keeps the first one.
        if (manager.getActiveNetworkInfo() != null) online = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(on ? online : null);
    }

    /** Calls a method of an object the top screen's WebView page was given (its script does not run here). */
    private void call(String spec) throws Exception {
        String[] parts = spec.split("\\s+");
        // Split at the first dot: "app.play 3 true" gives object "app" and method "play" with
        // arguments "3" and "true".
        String[] target = parts[0].split("\\.", 2);
        WebView webView = findWebView(top().getWindow().getDecorView());
        if (webView == null) throw new IllegalStateException("no WebView on " + top().getLocalClassName());
        Object bridge = shadowOf(webView).getJavascriptInterface(target[0]);
        if (bridge == null) throw new IllegalArgumentException("the page was given no object " + target[0]);
        for (Method method : bridge.getClass().getMethods()) {
            // Overloads are told apart only by argument count; a public method with that name and
            // count is called.
            if (method.getName().equals(target[1]) && method.getParameterCount() == parts.length - 1) {
                Object[] args = new Object[parts.length - 1];
                for (int i = 0; i < args.length; i++) {
                    Class<?> type = method.getParameterTypes()[i];
                    // int and boolean parameters are parsed; every other parameter gets the word
                    // as a String.
                    args[i] = type == int.class ? Integer.parseInt(parts[i + 1])
                            : type == boolean.class ? Boolean.parseBoolean(parts[i + 1]) : parts[i + 1];
                }
                method.setAccessible(true); // the WebView's bridge reaches the object's methods whatever its class's access
                // the page calls its bridge on a background thread
                Thread thread = new Thread(() -> {
                    try {
                        method.invoke(bridge, args);
                    } catch (Exception e) {
                        out.println("error: " + e);
                    }
                });
                thread.start();
                // join makes the command wait for the call, so the settle that follows sees its
                // effects.
                thread.join();
                return;
            }
        }
        // Also reached when the method exists but takes a different number of arguments.
        throw new IllegalArgumentException("no method " + target[1] + " with " + (parts.length - 1) + " arguments");
    }

    /** Tells the WebView's client that its page has loaded, as a phone's WebView would, and prints what the app gave the page then. */
    private void finishPageLoad(WebView webView) {
        String url = shadowOf(webView).getLastLoadedUrl();
        // A javascript: URL, or a WebView with no client, leaves nothing to report.
        if (url == null || url.startsWith("javascript:") || shadowOf(webView).getWebViewClient() == null) return;
        out.println("page loaded: " + url);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        // Whatever the client loads during onPageFinished, such as a javascript: URL, becomes the
        // last loaded URL and is printed.
        String script = shadowOf(webView).getLastLoadedUrl();
        if (!url.equals(script)) out.println("page given: " + script);
    }

    private WebView findWebView(View view) {
        // Depth-first, so the first WebView in layout order is used.
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
