/*
 * Base screen that gives subclasses a context and a BluetoothService, both set in onCreate, so
 * subclasses must call super.onCreate before using them. It also offers one modal progress dialog
 * that is created on first use and reused, and hideProgress does nothing if the dialog was never
 * shown.
 */
package com.example.blue.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import cn.drarelin.btlib.BluetoothService;

public class BaseActivity extends AppCompatActivity {
    protected Context mContext;
    protected BluetoothService mBluetoothService;
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mBluetoothService = BluetoothService.from(this);
    }

    protected void showProgress(String title, String content) {
        if (pd == null) {
            pd = new ProgressDialog(this);
        }
        pd.setCanceledOnTouchOutside(false);
        // An empty title or content leaves the previous text on the reused dialog.
        if (!TextUtils.isEmpty(title)) {
            pd.setTitle(title);
        }
        if (!TextUtils.isEmpty(content)) {
            pd.setMessage(content);
        }
        pd.show();
    }

    protected void hideProgress() {
        if (pd != null) {
            pd.dismiss();
        }
    }
}
