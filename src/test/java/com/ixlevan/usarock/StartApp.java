/*
 * Drives the real launch path so a screen can be looked at outside the test suite. Live
 * AudioService and AudioCacheService instances are registered as the binders that bindService
 * returns. The run opens StationListActivity, clicks the row carrying the chosen screen's title
 * and builds that screen from the intent the click started. pump then delivers the queued service
 * starts before the window is laid out, printed and drawn into a bitmap. The server is stopped in
 * a finally block, so a failure at any step still frees port 8000.
 */
package com.ixlevan.usarock;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import stubs.StationServer;

/**
 * Starts the app under Robolectric with the station server stand-in on port 8000, prints what the
 * launcher and one station screen show and writes target/screenshots/&lt;screen&gt;.png. Not a test
 * (surefire does not pick it up by name): {@code mvn -q test -Dtest=StartApp [-Dscreen=Radio100044]}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // Port 8000 may still be held by another run: binding is retried once a second, 120
        // attempts or about two minutes, before the BindException is rethrown.
        StationServer server = new StationServer(8000);
        for (int attempt = 1; ; attempt++) {
            try {
                server.start();
                break;
            } catch (java.net.BindException e) {
                if (attempt == 120) throw e;
                Thread.sleep(1000);
            }
        }
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Robolectric's MediaPlayer shadow needs media info for each data source; every source
            // here reports a 60000 ms duration and a 10 ms preparation delay.
            ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 10));
            AudioService service = Robolectric.buildService(AudioService.class).create().get();
            // A bindService to AudioService's component now yields this instance's binder, so the
            // screen and pump work on the same service.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                    service.onBind(new Intent(app, AudioService.class)));
            Intent cacheIntent = new Intent(app, AudioCacheService.class);
            // AudioCacheService is registered by intent rather than by component; its instance is
            // created only to supply the binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(),
                    Robolectric.buildService(AudioCacheService.class).create().get().onBind(cacheIntent));

            StationListActivity launcher = Robolectric.buildActivity(StationListActivity.class).setup().get();
            // The launcher's content view holds the ListView as its first child.
            ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
            System.out.println("== StationListActivity: " + list.getCount() + " screens");
            // -Dscreen picks the screen, Radio100044 by default; its row is found through the
            // string resource named after it, e.g. Radio100044_activity_title.
            String name = System.getProperty("screen", "Radio100044");
            String title = app.getString(app.getResources().getIdentifier(name + "_activity_title", "string", app.getPackageName()));
            int index = -1;
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("  " + list.getItemAtPosition(i));
                // Every row is printed; if several rows carry the title, index ends at the last of
                // them.
                if (title.equals(list.getItemAtPosition(i))) index = i;
            }
            shadowOf(list).performItemClick(index);
            // The click only records the start: the screen class comes from the recorded intent's
            // component, and the activity is built with that intent so it sees the launcher's
            // extras.
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            assertNotNull(name + " is listed by the launcher", intent);
            @SuppressWarnings("unchecked")
            Class<? extends AndromoActivity> screen = (Class<? extends AndromoActivity>) Class.forName(intent.getComponent().getClassName());
            AndromoActivity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // The screen's service starts stay queued during setup; running them here lets the
            // loaded playlist and now-playing views appear before anything is printed or drawn.
            pump(app, service, Screens.playlistManager(screen));

            View decor = activity.getWindow().getDecorView();
            // Measures and lays out the decor view again at its own size, so views changed by pump
            // are placed before they are printed and drawn.
            decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, decor.getWidth(), decor.getHeight());
            System.out.println("== " + screen.getSimpleName() + " (toolbar: "
                    + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle() + ")");
            printTexts(decor, "  ");
            // NATIVE graphics mode makes draw fill the bitmap with real pixels; PNG is lossless,
            // so the quality of 100 does not change the output.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/screenshots/" + screen.getSimpleName() + ".png");
            // Creates target/screenshots on the first run; later runs overwrite the screen's file.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /** The visible texts of the window, in layout order (list rows, now-playing text, times). */
    private static void printTexts(View view, String indent) {
        // A view that isn't VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty TextViews print nothing; buttons are TextViews too, so their labels print.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth-first in child order with the same indent, so the output
            // is one flat list.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i), indent);
        }
    }

    /** Runs the started services as StationScreenJobsTest.pump() does: AudioService's and the PlaylistManager's. */
    private static void pump(Application app, AudioService service, Class<? extends Service> manager) throws Exception {
        // At most 50 rounds, each advancing the main looper by 50 ms of Robolectric time and
        // taking one queued start; it returns once the queue is empty, and starts still queued
        // after 50 rounds stay there.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) return;
            if (next.getComponent().getClassName().equals(AudioService.class.getName())) {
                // The round number serves as the start id.
                service.onStartCommand(next, 0, round);
            } else if (next.getComponent().getClassName().equals(manager.getName())) {
                // Each manager start gets a fresh instance. getDeclaredMethod finds onHandleIntent
                // only if the manager class declares it itself, and it runs on this thread; starts
                // of any other service are taken off the queue and ignored.
                Service instance = Robolectric.buildService(manager, next).create().get();
                Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(instance, next);
            }
        }
    }
}
