/*
 * Keeps the application context from init so that showShort can toast from anywhere; init must run
 * first, which BaseActivity.onCreate does.
 */
package com.galravio.cloud_comm.bsj.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    private static Context context;

    public static void init(Context context) {
        ToastUtil.context = context.getApplicationContext();
    }

    public static void showShort(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
