/*
 * Makes the status bar translucent and pushes topView's content down by the status bar height, so
 * that the view is not drawn under the bar.
 */
package com.galravio.cloud_comm.bsj.widget;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * 说明：透明状态栏，顶部View让出状态栏的高度
 */
public class ImmersedStatusbarUtils {

    public static void initAfterSetContentView(Activity activity, View topView) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // If no such dimension exists, the id is 0 and no padding is added. A second call adds the
        // height again on top of the first.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height = id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
        topView.setPadding(topView.getPaddingLeft(), topView.getPaddingTop() + height,
                topView.getPaddingRight(), topView.getPaddingBottom());
    }
}
