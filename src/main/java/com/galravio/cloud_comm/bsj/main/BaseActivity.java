/*
 * On create, this base activity points ToastUtil at the app and runs xUtils injection. Its init
 * only sets the title, and it shows or hides a single progress dialog; EnclosureHost.settle treats
 * the latest dialog still showing as a request still out.
 */
package com.galravio.cloud_comm.bsj.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;

import com.galravio.cloud_comm.bsj.util.ToastUtil;

import org.xutils.x;

/**
 * 说明：页面基类，注入xUtils注解，显示标题和请求进度
 */
public class BaseActivity extends Activity {

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ToastUtil.init(this);
        x.view().inject(this);
    }

    public void init(boolean showBack, String title, String rightText, View.OnClickListener rightListener) {
        setTitle(title);
    }

    public void showProgressBar() {
        // The dialog is made once and reused, so repeated calls don't stack dialogs, and
        // dismissing before any show does nothing.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.show();
    }

    public void disMissProgressBar() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
