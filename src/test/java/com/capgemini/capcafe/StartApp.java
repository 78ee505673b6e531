/*
 * Unlike the other app tests, this run names no activity or service: it finds the launcher
 * activity through the package manager and starts every service the app asks for, so it follows
 * whatever the manifest declares. printScreen returns the fragment it printed, and the run waits
 * until R.id.fragment_frame holds a different fragment with a view before printing again. The
 * window is then drawn into a bitmap and saved as a PNG.
 */
package com.capgemini.capcafe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stub.StubServer;

/**
 * Starts the app as its host would (README: `mvn -B test -Dtest=StartApp`; the normal test run leaves it out):
 * the stand-in server, the manifest's launcher activity and the services the app asks for. The splash then runs
 * its own wait; each screen it showed is printed with its texts, and the last one is written to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started before any app code runs, so the server is listening when start-up calls it.
        StubServer.start("target/stub.jks");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true); // the phone's Bluetooth is on
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first launcher match; get(0) throws if the manifest declares none.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        // Makes the launch intent explicit, naming the resolved activity.
        launch.setClassName(app, launcher.activityInfo.name);
        // asSubclass fails at once if the launcher activity is not a FragmentActivity, which shown
        // needs for the support fragment manager.
        FragmentActivity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(FragmentActivity.class), launch).setup().get();
        // The queue is read again on each pass, so services started while an earlier one is
        // created or started are run too, until none are left.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create().startCommand(0, 1);
        }
        Fragment splash = printScreen(activity);
        // Compared by identity with the splash fragment; the view check makes sure the new
        // screen's views exist before its texts are printed.
        AppTestBase.waitFor(() -> shown(activity) != splash && shown(activity).getView() != null);
        printScreen(activity);
        View screen = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; createBitmap throws if either size is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing gives real pixels only because the class runs in native graphics mode.
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Last screen drawn to target/start.png");
    }

    private static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
    }

    /** Prints the screen shown with its texts; returns it. */
    private static Fragment printScreen(FragmentActivity activity) {
        List<String> texts = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), texts);
        System.out.println("Screen " + shown(activity).getClass().getSimpleName() + ": " + texts);
        return shown(activity);
    }

    private static void texts(View view, List<String> texts) {
        // Only visible text views with text are kept, in depth-first order of the view tree.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
