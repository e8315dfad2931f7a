/*
 * Offers fingerprint checks to a web page. test reports availability through can(): -1 for no
 * hardware, -3 for no enrolled fingerprint, 0 for ready. login shows a non-cancelable dialog and
 * starts identification with 3 attempts. It answers 0 on success, -2 when the attempts run out, -1
 * when the back key is pressed, and -11 when the sensor is not enabled. The static tip field links
 * the dialog to the listener, which rewrites the dialog text after each mismatch.
 */
package com.ralvalix.touchid;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wei.android.lib.fingerprintidentify.FingerprintIdentify;
import com.wei.android.lib.fingerprintidentify.base.BaseFingerprint;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TouchID extends StandardFeature {

    /**
     * Hardware is checked before enrollment, so a device with neither reports -1, not -3.
     */
    private int can() {
        FingerprintIdentify mFingerprintIdentify = new FingerprintIdentify(mApplicationContext);
        if (!mFingerprintIdentify.isHardwareEnable()) {
            return -1;
        }
        if (!mFingerprintIdentify.isRegisteredFingerprint()) {
            return -3;
        }
        return 0;
    }

    /**
     * State 0 is delivered with JSUtil.OK and any other state with 404; the message is the reply's
     * only other key.
     */
    private void callback(IWebview pWebview, String CallBackID, int errorCode, String msg) {
        JSONObject retJSONObj = new JSONObject();
        try {
            retJSONObj.putOpt("state", errorCode);
            retJSONObj.putOpt("message", msg);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        JSUtil.execCallback(pWebview, CallBackID, retJSONObj, errorCode == 0 ? JSUtil.OK : 404, false);
    }

    /**
     * Static and shared by all instances; each createLoadingDialog call replaces it, so it always
     * points at the newest dialog's text.
     */
    static TextView tip;
    private static Dialog createLoadingDialog(Context context,
                                              String msg) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.touchid_dialog, null);// 得到加载view
        LinearLayout layout = v
                .findViewById(R.id.dialog_view);// 加载布局
        tip = v.findViewById(R.id.tipTextView);// 提示文字
        tip.setText(msg);
        // 创建自定义样式dialog
        Dialog loadingDialog = new Dialog(context, R.style.touchid);
        loadingDialog.setCancelable(false);// 不可以用“返回键”取消
        loadingDialog.setContentView(layout);// 设置布局
        return loadingDialog;
    }

    public void test(IWebview pWebview, JSONArray array) {
        String CallBackID = array.optString(0);
        // The switch covers every code that can() returns, so msg is always set before the
        // callback.
        int errorCode = can();
        String msg = null;
        switch (errorCode) {
            case -1:
                msg = "指纹不可用";
                break;
            case -3:
                msg = "用户未添加指纹";
                break;
            case 0:
                msg = "指纹可用";
                break;
        }
        callback(pWebview, CallBackID, errorCode, msg);
    }

    public void login(IWebview pWebview, JSONArray array) {
        String CallBackID = array.optString(0);
        FingerprintIdentify mFingerprintIdentify = new FingerprintIdentify(mApplicationContext);
        // This uses isFingerprintEnable rather than can(), so an unavailable sensor reports -11
        // instead of -1 or -3.
        if (mFingerprintIdentify.isFingerprintEnable()) {
            Dialog dialog = createLoadingDialog(pWebview.getActivity(), "验证指纹");
            // Because the dialog is not cancelable, this listener is the only way the back key
            // ends identification. It acts only on ACTION_UP, so one press sends one reply. It
            // returns false, so the key event is not consumed.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (event.getAction() == KeyEvent.ACTION_UP) {
                                dialog.dismiss();
                                mFingerprintIdentify.cancelIdentify();
                                callback(pWebview, CallBackID, -1, "用户取消");
                            }
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
            dialog.show();
            // 3 is the allowed attempt count. onNotMatch shows the remaining count, so
            // availableTimes 2 makes the tip read "错误，剩余2次".
            mFingerprintIdentify.startIdentify(3, new BaseFingerprint.FingerprintIdentifyListener() {
                @Override
                public void onSucceed() {
                    // 当指纹验证成功时回调
                    dialog.dismiss();
                    callback(pWebview, CallBackID, 0, "验证成功");
                }

                @Override
                public void onNotMatch(int availableTimes) {
                    // 当指纹验证失败时回调
                    tip.setText("错误，剩余" + String.valueOf(availableTimes) + "次");
                }

                @Override
                public void onFailed(boolean isDeviceLocked) {
                    // 当多次验证失败，超出次数时回调
                    dialog.dismiss();
                    // The reply is -2 whether or not isDeviceLocked is set, because that flag is
                    // not read.
                    callback(pWebview, CallBackID, -2, "验证失败");
                }
            });
        } else {
            callback(pWebview, CallBackID, -11, "指纹不可用");
        }
    }
}
