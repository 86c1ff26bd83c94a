/*
 * Stand-in for the host app, which opens the fence screen for a vehicle and sends it position
 * broadcasts; Robolectric plays Android. main starts the tracking-server stand-in, opens the real
 * CloudEnclosureActivity with the vehicleInfo given as -DvehicleInfo, then reads one action a line
 * from standard input and prints what the screen shows after opening and after each action.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.Marker;
import com.galravio.cloud_comm.R;
import com.galravio.cloud_comm.bsj.application.TrackingApiConfig;
import com.galravio.cloud_comm.bsjcloud.company.main.CloudEnclosureActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tracking.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class EnclosureHost {

    private static final String ACTION = "com.galravio.enclosure_broadcast_action";
    private static final String USAGE = "actions: query | set | delete | slider N (0-10) | {vehicleInfo JSON}";

    public static void main(String[] args) {
        for (Failure failure : JUnitCore.runClasses(EnclosureHost.class).getFailures()) {
            System.out.println(failure.getTrace());
        }
    }

    /** Opens the fence screen as the host app does, and waits for its first fence query. */
    public static CloudEnclosureActivity open(String vehicleInfo) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudEnclosureActivity.class)
                .putExtra("vehicleInfo", vehicleInfo);
        CloudEnclosureActivity activity = Robolectric.buildActivity(CloudEnclosureActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    public static void broadcast(CloudEnclosureActivity activity, String vehicleInfo) throws InterruptedException {
        activity.sendBroadcast(new Intent(ACTION).putExtra("vehicleInfo", vehicleInfo));
        settle();
    }

    /** A tap after a pause: xUtils drops a click that comes within 300 ms of the last. */
    public static void click(CloudEnclosureActivity activity, int id) throws InterruptedException {
        Thread.sleep(300);
        activity.findViewById(id).performClick();
        settle();
    }

    /** Runs the main thread until no request is out, so that the screen shows its answer. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog progress = ShadowDialog.getLatestDialog();
            if (progress == null || !progress.isShowing()) {
                return;
            }
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        TrackingServer server = TrackingServer.start(TrackingApiConfig.TRACKING_HTTP_URL);
        CloudEnclosureActivity activity = open(System.getProperty("vehicleInfo"));
        System.out.println(USAGE);
        print(activity);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.equals("query")) {
                click(activity, R.id.activity_cloud_enclosure_query_tv);
            } else if (line.equals("set")) {
                click(activity, R.id.activity_cloud_enclosure_set_tv);
            } else if (line.equals("delete")) {
                click(activity, R.id.activity_cloud_enclosure_delete_tv);
            } else if (line.matches("slider \\d+")) {
                slider(activity).setProgress(Integer.parseInt(line.substring(7)));
                settle();
            } else if (line.startsWith("{")) {
                broadcast(activity, line);
            } else {
                System.out.println(USAGE);
                continue;
            }
            print(activity);
        }
        server.stop();
    }

    public static Marker marker(CloudEnclosureActivity activity) {
        return ReflectionHelpers.getField(activity, "mkVehicle");
    }

    public static Circle circle(CloudEnclosureActivity activity) {
        return ReflectionHelpers.getField(activity, "circle");
    }

    public static String radiusText(CloudEnclosureActivity activity) {
        return ((TextView) activity.findViewById(R.id.activity_cloud_enclosure_tvsbnumber)).getText().toString();
    }

    public static SeekBar slider(CloudEnclosureActivity activity) {
        return activity.findViewById(R.id.activity_cloud_enclosure_progress_sb);
    }

    private static void print(CloudEnclosureActivity activity) {
        Marker marker = marker(activity);
        Circle circle = circle(activity);
        System.out.println("title:  " + activity.getTitle());
        System.out.println("radius: " + radiusText(activity));
        System.out.println("slider: " + slider(activity).getProgress());
        System.out.println("toast:  " + ShadowToast.getTextOfLatestToast());
        System.out.println("marker: " + (marker == null ? "none"
                : marker.getPosition() + " rotated " + marker.getRotateAngle()));
        System.out.println("circle: " + (circle == null ? "none" : circle.getCenter() + " radius "
                + circle.getRadius() + (circle.isVisible() ? " shown" : " hidden")));
        System.out.println();
    }
}
