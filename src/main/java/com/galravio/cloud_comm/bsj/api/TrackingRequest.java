/*
 * Posts a form to url + path on a new thread and hands the outcome to one of two listeners on the
 * main thread. A status of 400 or more, or any exception, becomes an error message; otherwise the
 * whole body is read as UTF-8 text. Each call gets its own thread, so callbacks of overlapping
 * calls may arrive in any order.
 */
package com.galravio.cloud_comm.bsj.api;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 说明：向跟踪服务器发送表单请求，在后台线程请求，在主线程回调
 */
public class TrackingRequest {

    public interface SuccessResponseListener {
        void onResponse(String response);
    }

    public interface ErrorResponseListener {
        void onErrorResponse(String msg);
    }

    public static void sendRecordRequest(Context context, final String url, final String path,
                                         final Map<String, String> params,
                                         final SuccessResponseListener successListener,
                                         final ErrorResponseListener errorListener) {
        // Built on the calling thread but bound to the main looper, so the listener runs on the UI
        // thread whichever thread made the call.
        final Handler handler = new Handler(context.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response = null;
                String error = null;
                try {
                    StringBuilder body = new StringBuilder();
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        // '&' goes only between pairs, so {a=1, b=x y} gives a=1&b=x+y in the
                        // map's iteration order, and an empty map sends an empty body.
                        if (body.length() > 0) {
                            body.append('&');
                        }
                        body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    }
                    // No separator is added, so url must end with '/' or path must start with one.
                    HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();
                    // This sends the request and reads the status. A 404 becomes the message "HTTP
                    // 404" and its body is not read, while any lower code counts as success.
                    int code = connection.getResponseCode();
                    if (code >= 400) {
                        error = "HTTP " + code;
                    } else {
                        InputStream in = connection.getInputStream();
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            bytes.write(buffer, 0, n);
                        }
                        in.close();
                        response = bytes.toString("UTF-8");
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    error = e.toString();
                }
                final String result = response;
                final String msg = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Exactly one listener is called, and it is the success listener whenever
                        // no error message was set, even for an empty body.
                        if (msg == null) {
                            successListener.onResponse(result);
                        } else {
                            errorListener.onErrorResponse(msg);
                        }
                    }
                });
            }
        }).start();
    }
}
