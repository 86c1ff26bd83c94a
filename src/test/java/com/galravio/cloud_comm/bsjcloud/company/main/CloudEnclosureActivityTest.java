/*
 * Robolectric tests drive the real CloudEnclosureActivity through EnclosureHost's helpers against
 * the in-memory TrackingServer at TRACKING_HTTP_URL, then check the marker, the fence circle, the
 * radius text and the latest toast. A test that needs the server starts it before opening the
 * screen, and stopServer frees it after each test. Fences stored through one screen stay in the
 * server, so a screen opened later in the same test sees them.
 */
package com.galravio.cloud_comm.bsjcloud.company.main;

import static host.EnclosureHost.broadcast;
import static host.EnclosureHost.circle;
import static host.EnclosureHost.click;
import static host.EnclosureHost.marker;
import static host.EnclosureHost.open;
import static host.EnclosureHost.radiusText;
import static host.EnclosureHost.slider;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.galravio.cloud_comm.R;
import com.galravio.cloud_comm.bsj.application.TrackingApiConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tracking.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class CloudEnclosureActivityTest {

    /**
     * The tests expect c as the title, j as latitude and i as longitude, heading m=90 as a 270°
     * marker rotation, and p=1 as the carOnline icon.
     */
    private static final String VEHICLE = "{\"a\":12,\"e\":3,\"c\":\"粤B12345\",\"i\":113.95,\"j\":22.54,\"m\":90,\"p\":1}";

    private TrackingServer server;

    /**
     * Every test that starts a server binds the same address, so that address must be freed before
     * the next test starts its own server.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The server starts first because open waits for the screen's first fence query, which must be
     * able to reach it.
     */
    private CloudEnclosureActivity openWithServer() throws Exception {
        server = TrackingServer.start(TrackingApiConfig.TRACKING_HTTP_URL);
        return open(VEHICLE);
    }

    /**
     * Stores a 296 m fence. The radii these tests expect fit 200 + 48 × progress, so 2 gives 296,
     * 5 gives 440 and 10 gives 680.
     */
    private CloudEnclosureActivity openWithStoredFence() throws Exception {
        CloudEnclosureActivity activity = openWithServer();
        slider(activity).setProgress(2);
        click(activity, R.id.activity_cloud_enclosure_set_tv);
        return activity;
    }

    /**
     * The screen is expected to show the GPS position after AMap's conversion, so the expected
     * values go through the same converter instead of using raw numbers.
     */
    private static LatLng converted(double lat, double lon) {
        CoordinateConverter converter = new CoordinateConverter(RuntimeEnvironment.getApplication());
        converter.from(CoordinateConverter.CoordType.GPS);
        converter.coord(new LatLng(lat, lon));
        return converter.convert();
    }

    private static void assertAt(LatLng expected, LatLng actual) {
        assertEquals(expected.latitude, actual.latitude, 1e-9);
        assertEquals(expected.longitude, actual.longitude, 1e-9);
    }

    @Test
    public void opensForVehicleAndReportsUnreachableServer() throws Exception {
        // No server is running here, so the first fence query fails and its failure toast is the
        // last one shown.
        CloudEnclosureActivity activity = open(VEHICLE);

        assertEquals("粤B12345", activity.getTitle().toString());
        Marker marker = marker(activity);
        assertAt(converted(22.54, 113.95), marker.getPosition());
        assertEquals(270f, marker.getRotateAngle(), 0);
        assertSame(ReflectionHelpers.getField(activity, "carOnline"), marker.getIcons().get(0));
        assertEquals("获取围栏信息失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void brokenVehicleInfoLeavesScreenOpenWithoutMarker() throws Exception {
        // The JSON is truncated, and the screen must stay open while showing no marker.
        CloudEnclosureActivity activity = open("{\"a\":12");

        assertFalse(activity.isFinishing());
        assertNull(marker(activity));
    }

    @Test
    public void positionBroadcastMovesMarker() throws Exception {
        CloudEnclosureActivity activity = open(VEHICLE);

        // New coordinates with p=4 must move the marker and swap its icon to carAlarm.
        broadcast(activity, "{\"a\":12,\"e\":3,\"c\":\"粤B12345\",\"i\":114.0,\"j\":22.6,\"m\":0,\"p\":4}");

        assertAt(converted(22.6, 114.0), marker(activity).getPosition());
        assertSame(ReflectionHelpers.getField(activity, "carAlarm"), marker(activity).getIcons().get(0));
    }

    @Test
    public void queryWithoutFenceGivesHiddenPreviewThatSliderResizes() throws Exception {
        CloudEnclosureActivity activity = openWithServer();

        // With an empty store, the server answers that no fence is set, and the preview circle
        // waits hidden at the vehicle until the slider moves.
        assertEquals("当前车辆暂未设置围栏", radiusText(activity));
        assertEquals("当前车辆暂未设置围栏", ShadowToast.getTextOfLatestToast());
        assertAt(converted(22.54, 113.95), circle(activity).getCenter());
        assertFalse(circle(activity).isVisible());

        slider(activity).setProgress(10);

        assertEquals("围栏半径为:680m", radiusText(activity));
        assertEquals(680, circle(activity).getRadius(), 0);
        assertTrue(circle(activity).isVisible());
    }

    @Test
    public void setStoresFenceAtVehicleThatLaterQueryShowsLocked() throws Exception {
        CloudEnclosureActivity activity = openWithServer();
        // The fence is stored where the vehicle is at set time, which is after this broadcast, not
        // where it was at opening.
        broadcast(activity, "{\"a\":12,\"e\":3,\"c\":\"粤B12345\",\"i\":114.0,\"j\":22.6,\"m\":0,\"p\":1}");
        slider(activity).setProgress(5);

        click(activity, R.id.activity_cloud_enclosure_set_tv);

        assertEquals("设置围栏成功", ShadowToast.getTextOfLatestToast());
        assertEquals("围栏半径:440m", radiusText(activity));
        assertAt(converted(22.6, 114.0), circle(activity).getCenter());
        assertEquals(440, circle(activity).getRadius(), 0);

        // The reopened screen gets VEHICLE's old position yet shows the circle at the stored
        // centre, so the circle comes from the server's answer.
        CloudEnclosureActivity reopened = open(VEHICLE);

        assertEquals("围栏半径:440m", radiusText(reopened));
        assertAt(converted(22.6, 114.0), circle(reopened).getCenter());
        assertEquals(440, circle(reopened).getRadius(), 0);
        assertTrue(circle(reopened).isVisible());
        // Once a fence is stored, the slider is locked: moving it leaves the progress at 5 and
        // toasts that a fence is already set.
        slider(reopened).setProgress(9);
        assertEquals(5, slider(reopened).getProgress());
        assertEquals("围栏已设置", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAndSetWorkAfterFailedFirstQuery() throws Exception {
        CloudEnclosureActivity activity = open(VEHICLE);
        // The server starts only after open, so the first query has already failed, and delete and
        // set must still work. Set without touching the slider stores 200 m at the opening
        // position.
        server = TrackingServer.start(TrackingApiConfig.TRACKING_HTTP_URL);

        click(activity, R.id.activity_cloud_enclosure_delete_tv);

        assertEquals("删除围栏成功", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.activity_cloud_enclosure_set_tv);
        assertEquals("设置围栏成功", ShadowToast.getTextOfLatestToast());
        assertAt(converted(22.54, 113.95), circle(activity).getCenter());
        assertEquals(200, circle(activity).getRadius(), 0);
    }

    @Test
    public void deleteHidesFenceAndLaterQueryFindsNone() throws Exception {
        CloudEnclosureActivity activity = openWithStoredFence();

        click(activity, R.id.activity_cloud_enclosure_delete_tv);

        assertEquals("删除围栏成功", ShadowToast.getTextOfLatestToast());
        assertFalse(circle(activity).isVisible());
        click(activity, R.id.activity_cloud_enclosure_query_tv);
        assertEquals("当前车辆暂未设置围栏", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteThatCannotReachServerLeavesCircleAsItWas() throws Exception {
        CloudEnclosureActivity activity = openWithStoredFence();
        // Nothing listens any more, so the delete's request is refused, and the screen must keep
        // the 296 m circle shown.
        server.stop();

        click(activity, R.id.activity_cloud_enclosure_delete_tv);

        assertTrue(ShadowToast.getTextOfLatestToast().contains("ConnectException"));
        assertEquals(296, circle(activity).getRadius(), 0);
        assertTrue(circle(activity).isVisible());
    }
}
