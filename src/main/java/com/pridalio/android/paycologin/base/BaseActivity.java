package com.pridalio.android.paycologin.base;

import android.app.Activity;

import com.pridalio.android.paycologin.util.PaycoLoginUtils;

/**
 * SDK 화면의 공통 Activity. 네트워크 상태 확인과 안내 메시지를 제공한다.
 */
public class BaseActivity extends Activity {

    /**
     * 데이터 네트워크가 연결되어 있는지 확인한다.
     */
    public boolean isDataConnected() {
        return PaycoLoginUtils.isDataConnected(this);
    }

    /**
     * 네트워크 사용 불가 안내를 UI thread에서 표시한다.
     */
    public void showMsgNetworkAvailableOnUiThread() {
        PaycoLoginUtils.showMsgNetworkAvailableOnUiThread(this);
    }
}
