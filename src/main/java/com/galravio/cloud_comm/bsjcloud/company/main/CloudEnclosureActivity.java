/*
 * Shows a vehicle on an AMap map and lets the user query, set or delete a circular fence around it
 * through the tracking HTTP service. Vehicle JSON arrives first from the launching intent and
 * later from a broadcast. Its GPS position is converted for display, while the unconverted lon and
 * lat fields are what the set request sends. One Circle overlay is shared by the seek bar, the
 * query response and the set/delete responses: the seek bar resizes it as a preview only while
 * isEnclosure is false, the query creates or resizes it, and set or delete replace or hide it. The
 * receiver registered in onCreate is unregistered in onDestroy.
 */
package com.galravio.cloud_comm.bsjcloud.company.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.galravio.cloud_comm.R;
import com.galravio.cloud_comm.bsj.api.TrackingRequest;
import com.galravio.cloud_comm.bsj.application.TrackingApiConfig;
import com.galravio.cloud_comm.bsj.main.BaseActivity;
import com.galravio.cloud_comm.bsj.util.ToastUtil;
import com.galravio.cloud_comm.bsj.widget.ImmersedStatusbarUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 说明：车辆围栏设置
 */

@ContentView(R.layout.activity_cloud_enclosure)
public class CloudEnclosureActivity extends BaseActivity {


    @ViewInject(R.id.activity_cloud_enclosure_query_tv)
    TextView tvquery;
    @ViewInject(R.id.activity_cloud_enclosure_set_tv)
    TextView tvset;
    @ViewInject(R.id.activity_cloud_enclosure_delete_tv)
    TextView tvdelete;
    @ViewInject(R.id.activity_cloud_enclosure_linear)
    LinearLayout linear;
    @ViewInject(R.id.activity_cloud_enclosure_progress_sb)
    SeekBar sbprogress;
    @ViewInject(R.id.activity_cloud_enclosure_tvsbnumber)
    TextView tvsbnumber;
    /**
     * object holds the parsed vehicle JSON and enclosureObject holds the "obj" part of the last
     * query reply.
     */
    private JSONObject object, enclosureObject;
    private MapView mapView;
    private AMap aMap;
    private int vehicleId, groupId;
    private double lon, lat;
    private BitmapDescriptor carParking, carOnline, carOffline, carAlarm;
    private Marker mkVehicle;
    CoordinateConverter addressConverter;
    /**
     * Vehicle position after GPS-to-map conversion. It is null until drawMarker or the receiver
     * sets it, and the query reply only builds a preview circle once it is set.
     */
    private LatLng vehLatLng;
    private String data;
    private Circle circle;
    /**
     * Center of the circle now drawn: the vehicle position or the server's fence center.
     */
    private LatLng latLng;
    /**
     * Fence radius in metres. It is sent by the set button and kept at 200 + progress * 48 by the
     * seek bar.
     */
    private int radius = 200;
    /**
     * True while the server reports a fence or a set has succeeded. While true, the seek bar
     * refuses changes and snaps back to mProgress.
     */
    private boolean isEnclosure = false;
    private int[] screenSize = new int[2];
    /**
     * Last accepted seek bar position, used to restore the bar when a change is refused.
     */
    private int mProgress = 0;

    /**
     * One handler serves the three buttons. Delete sends a radius of 0, which the server call and
     * its reply handler treat as removal.
     */
    @Event(value = {R.id.activity_cloud_enclosure_query_tv, R.id.activity_cloud_enclosure_set_tv,
            R.id.activity_cloud_enclosure_delete_tv})
    private void touchSettingEnclosure(View view) {
        switch (view.getId()) {
            case R.id.activity_cloud_enclosure_query_tv:
                getEnclosure();
                break;
            case R.id.activity_cloud_enclosure_set_tv:
                setOrDeleteEnclosure(radius);
                break;
            case R.id.activity_cloud_enclosure_delete_tv:
                setOrDeleteEnclosure(0);

                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // 设置满屏显示和导航栏透明化
                ImmersedStatusbarUtils.initAfterSetContentView(this,linear);
            }
            // Order matters: bitmaps and the map/converter must exist before initData draws the
            // marker. initWidget also reads the intent extra that initData parses.
            super.init(true, "围栏设置", "", null);
            initBitmap();
            initWidget(savedInstanceState);
            initData();
        // The receiver only redraws the marker when mkVehicle exists, so initData should create
        // the marker before broadcasts can arrive.
        registerPositionChangeReceiver();



    }



    public void initWidget(Bundle savedInstanceState) {
        mapView = findViewById(R.id.activity_cloud_enclosure_map);
        // The MapView must get onCreate before getMap is used; onDestroy later releases it.
        mapView.onCreate(savedInstanceState);
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        addressConverter = new CoordinateConverter(this);
        // Every later convert call treats its input as raw GPS and returns map coordinates. Points
        // shown on the map must go through it first.
        addressConverter.from(CoordinateConverter.CoordType.GPS);

        sbprogress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // An existing fence cannot be resized here. The bar is pushed back, which fires
                // this listener again with the same locked state.
                if (isEnclosure) {

                    ToastUtil.showShort("围栏已设置");
                    sbprogress.setProgress(mProgress);
                } else {
                    if (circle != null) {
                        mProgress = progress;
                        // Maps progress to metres. For example, progress 0 gives 200 m and
                        // progress 10 gives 200 + 480 = 680 m.
                        radius = 200 + progress * 48;
                        tvsbnumber.setText("围栏半径为:" + radius + "m");
                        circle.setRadius(radius);
                        circle.setVisible(true);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // 取得Intent
        Intent intent = getIntent();
        // 取得intent的bundle数据
        data = intent.getStringExtra("vehicleInfo");

    }

    private void initData() {
        try {
            // Keys a, e, i and j are required. getInt or getDouble throws if any is missing, the
            // catch swallows it, and then no marker or query happens.
            object = new JSONObject(data);
            vehicleId = object.getInt("a");
            groupId = object.getInt("e");
            lon = object.getDouble("i");
            lat = object.getDouble("j");
            if (object != null && object.has("i") && object.has("j")) {
                drawMarker(object);
                getEnclosure();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * The four icons match the status codes drawMarker handles. They need the window to exist
     * because fitMarker reads the display size.
     */
    private void initBitmap() {
        carParking = BitmapDescriptorFactory.fromBitmap(fitMarker((BitmapDrawable) getResources().getDrawable(R.mipmap.ic_carpark)));
        carOnline = BitmapDescriptorFactory.fromBitmap(fitMarker((BitmapDrawable) getResources().getDrawable(R.mipmap.ic_caronline)));
        carOffline = BitmapDescriptorFactory.fromBitmap(fitMarker((BitmapDrawable) getResources().getDrawable(R.mipmap.ic_caroffline)));
        carAlarm = BitmapDescriptorFactory.fromBitmap(fitMarker((BitmapDrawable) getResources().getDrawable(R.mipmap.ic_caralarm)));

    }

    /**
     * 按屏幕宽度的1/15缩放Marker图标
     */
    private Bitmap fitMarker(BitmapDrawable bmpDraw) {

        // Width and height are cached in screenSize on every call, though only the width drives
        // the scale.
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenSize[0] = dm.widthPixels;
        screenSize[1] = dm.heightPixels;
        Bitmap bmp = bmpDraw.getBitmap();
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int newWidth = screenSize[0] / 15;
        // One factor is applied to both axes, so the aspect ratio is kept. For example, on a 1080
        // px wide screen newWidth is 72, so a 144 px icon is scaled by 0.5.
        float scaleWidth = ((float) newWidth) / width;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleWidth);
        // 产生reSize后的Bitmap对象
        return Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
    }

    /**
     * Asks the server for the vehicle's fence and updates the circle, the radius label and the
     * lock flag to match.
     */
    public void getEnclosure() {
        showProgressBar();
        Map<String, String> map = new HashMap<String, String>();
        map.put("vehicleId", String.valueOf(vehicleId));
        map.put("groupId", String.valueOf(groupId));

        TrackingRequest.sendRecordRequest(this, TrackingApiConfig.TRACKING_HTTP_URL,
                "http/SafetyZone/GetVehicleCircle.json", map, new TrackingRequest.SuccessResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        disMissProgressBar();
                        // The reply is treated as having no fence whenever the text "obj" does not
                        // appear anywhere in it.
                        if (!response.contains("obj")) {
                            if (circle == null) {
                                isEnclosure = false;
                                tvsbnumber.setText("当前车辆暂未设置围栏");
                                if (vehLatLng != null) {
                                    // Creates a hidden preview circle around the car at the
                                    // current radius, so the first seek bar move can show and
                                    // resize it.
                                    circle = aMap.addCircle(new CircleOptions().center(vehLatLng)
                                            .radius(radius).strokeColor(Color.argb(50, 1, 1, 1))
                                            .fillColor(Color.argb(50, 1, 1, 1))
                                            .strokeWidth(5));
                                    latLng = vehLatLng;
                                    aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(vehLatLng, 15));
                                    circle.setVisible(false);
                                }
                            } else {
                                tvsbnumber.setText("当前车辆暂未设置围栏");
                                circle.setVisible(false);
                            }

                            ToastUtil.showShort("当前车辆暂未设置围栏");

                        } else {
                            try {
                                JSONObject json = new JSONObject(response);
                                enclosureObject = json.getJSONObject("obj");
                                // If a key is missing, nothing changes and isEnclosure keeps its
                                // old value.
                                if (enclosureObject != null && enclosureObject.has("radii")
                                        && enclosureObject.has("lon") && enclosureObject.has("lat")) {
                                    isEnclosure = true;
                                    if (circle == null) {
                                        // The server's center is treated as GPS and converted
                                        // before drawing, the same way the vehicle position is.
                                        latLng = new LatLng(enclosureObject.optDouble("lat"), enclosureObject.optDouble("lon"));
                                        addressConverter.coord(latLng);
                                        latLng = addressConverter.convert();
                                        circle = aMap.addCircle(new CircleOptions().center(latLng)
                                                .radius(enclosureObject.optInt("radii")).strokeColor(Color.argb(50, 1, 1, 1))
                                                .fillColor(Color.argb(50, 1, 1, 1))
                                                .strokeWidth(5));
                                        // Reverses the seek bar formula with integer division. For
                                        // example, radii 680 gives (680 - 200) / 48 = 10, and
                                        // radii 500 gives 6, which shows as 488 m if recomputed.
                                        mProgress = (enclosureObject.optInt("radii") - 200) / 48;
                                        tvsbnumber.setText("围栏半径:" + enclosureObject.optInt("radii") + "m");
                                        sbprogress.setProgress(mProgress);
                                    } else {
                                        // An existing circle keeps its center, so only the radius
                                        // follows the server here.
                                        circle.setRadius(enclosureObject.optInt("radii"));
                                    }
                                    aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                                    circle.setVisible(true);


                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                }, new TrackingRequest.ErrorResponseListener() {
                    @Override
                    public void onErrorResponse(String msg) {
                        disMissProgressBar();
                        ToastUtil.showShort("获取围栏信息失败");
                    }
                });

    }

    /**
     * Sends the fence around the vehicle's raw GPS position. radius shadows the field; 0 means
     * delete, and any other value sets a fence of that many metres.
     */
    public void setOrDeleteEnclosure(final int radius) {
        showProgressBar();
        Map<String, String> map = new HashMap<String, String>();
        map.put("vehicleId", String.valueOf(vehicleId));
        map.put("groupId", String.valueOf(groupId));
        map.put("radii", String.valueOf(radius));
        map.put("lat", String.valueOf(lat));
        map.put("lon", String.valueOf(lon));
        TrackingRequest.sendRecordRequest(this, TrackingApiConfig.TRACKING_HTTP_URL,
                "http/SafetyZone/SetVehicleCircle.json", map, new TrackingRequest.SuccessResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        disMissProgressBar();
                        if (radius != 0) {
                            // Success is detected by the server reply containing the Chinese text
                            // for "operation successful".
                            if (response.contains("操作成功")) {
                                isEnclosure = true;
                                latLng = vehLatLng;
                                if (circle != null) {
                                    // The old circle is removed before a new one is added, so the
                                    // map holds only one fence overlay.
                                    circle.remove();
                                }
                                circle = aMap.addCircle(new CircleOptions().center(vehLatLng)
                                        .radius(radius).strokeColor(Color.argb(50, 1, 1, 1))
                                        .fillColor(Color.argb(50, 1, 1, 1))
                                        .strokeWidth(5));
                                tvsbnumber.setText("围栏半径:" + radius + "m");
                                ToastUtil.showShort("设置围栏成功");
                            } else {
                                ToastUtil.showShort("设置围栏失败");
                            }
                        } else {
                            if (response.contains("操作成功")) {
                                isEnclosure = false;
                                ToastUtil.showShort("删除围栏成功");
                                if (circle != null) {
                                    // The circle is hidden and moved back to the car instead of
                                    // removed, so a later seek bar preview draws around the
                                    // vehicle.
                                    circle.setVisible(false);
                                    circle.setCenter(vehLatLng);
                                }
                            } else {
                                ToastUtil.showShort("删除围栏失败");
                            }
                        }
                    }

                }, new TrackingRequest.ErrorResponseListener() {
                    @Override
                    public void onErrorResponse(String msg) {
                        disMissProgressBar();
                        // On transport failure the message from TrackingRequest is shown as is.
                        ToastUtil.showShort(msg);
                    }
                });

    }

    /**
     * 绘制车辆位置图标
     */
    private void drawMarker(JSONObject object) {


        if (object != null && object.length() > 0) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.anchor(0.5f, 0.5f);
            // A new marker is added on every call, so callers that redraw remove the old mkVehicle
            // first.
            mkVehicle = aMap.addMarker(markerOptions);
            mkVehicle.setPeriod(25);
            double lon = object.optDouble("i");
            double lat = object.optDouble("j");
            int course = object.optInt("m");
            int status = object.optInt("p");
            vehLatLng = new LatLng(lat, lon);
            // This call reuses addressConverter. The receiver also uses it, and the
            // coord-then-convert steps are kept adjacent.
            addressConverter.coord(vehLatLng);
            vehLatLng = addressConverter.convert();

            mkVehicle.setTitle(object.optString("c"));


            // Replaces the activity title with the vehicle's "c" value.
            super.init(true, object.optString("c"), null, null);
            if (status == 4) {//报警
                mkVehicle.setIcon(carAlarm);
            } else if (status == 2) {//停车
                mkVehicle.setIcon(carParking);
            } else if (status == 1) {//正常运行
                mkVehicle.setIcon(carOnline);
            } else {  //离线
                mkVehicle.setIcon(carOffline);
            }
            // Turns the heading into the map's rotation. For example, course 90 gives an angle of
            // 270.
            mkVehicle.setRotateAngle(360 - course);
            mkVehicle.setPosition(vehLatLng);


        }
        aMap.animateCamera(CameraUpdateFactory.changeLatLng(vehLatLng));
    }


    private void registerPositionChangeReceiver() {
        // The filter uses the same action string that onReceive checks again.
        IntentFilter filter = new IntentFilter("com.galravio.enclosure_broadcast_action");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later the receiver must declare export; RECEIVER_NOT_EXPORTED
            // keeps broadcasts from other apps from reaching it.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.galravio.enclosure_broadcast_action")) {
                data = (String) intent.getExtras().get("vehicleInfo");
                try {
                    object = new JSONObject(data);
                    if (object != null && object.has("i") && object.has("j")) {
                        // Converts the new position, then stores the raw values that a later set
                        // request sends. Both happen before the marker is redrawn.
                        vehLatLng = new LatLng(object.optDouble("j"), object.optDouble("i"));
                        addressConverter.coord(vehLatLng);
                        vehLatLng = addressConverter.convert();
                        lon = object.getDouble("i");
                        lat = object.getDouble("j");
                        // If no marker was drawn at start, the stored position still updates but
                        // nothing is redrawn.
                        if (mkVehicle != null) {
                            mkVehicle.remove();
                            drawMarker(object);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    };

    @Override
    protected void onDestroy() {
        // Frees the map view and drops the receiver registered in onCreate. Skipping the
        // unregister would leak the activity.
        mapView.onDestroy();
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
