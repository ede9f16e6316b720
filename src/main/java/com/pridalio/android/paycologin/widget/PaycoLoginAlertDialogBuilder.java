package com.pridalio.android.paycologin.widget;

import android.app.AlertDialog;
import android.content.Context;

/**
 * SDK의 알림 dialog builder. 기기 기본 밝은 alert 테마로 dialog를 만든다.
 */
public class PaycoLoginAlertDialogBuilder extends AlertDialog.Builder {

    public PaycoLoginAlertDialogBuilder(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
    }
}
