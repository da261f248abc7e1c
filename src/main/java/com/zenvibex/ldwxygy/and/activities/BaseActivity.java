/*
 * Base activity that gives its subclasses one progress dialog, created on first use and then
 * reused, plus an error path that hides the dialog before it shows the message as a long toast.
 */
package com.zenvibex.ldwxygy.and.activities;

import android.app.Activity;
import android.app.ProgressDialog;

import com.blankj.utilcode.util.ToastUtils;

/**
 * 功能: 界面基类，加载提示与错误提示
 */
public class BaseActivity extends Activity {

    /**
     * Null until the first show(), so dismiss() before any show() does nothing.
     */
    private ProgressDialog progressDialog;

    public void show() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.show();
    }

    public void dismiss() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void error(String message) {
        dismiss();
        ToastUtils.showLong(message);
    }
}
