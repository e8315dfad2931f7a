/*
 * Lets a script pick an image from the album or take one with the camera, then crop it and save it
 * to a path the script gives. start records the call's webview, callback id, target path and
 * format in fields, registers the result listener and launches the picker or camera. The listener
 * routes each activity result by request code: a pick or capture goes on to cropPhoto, and the
 * crop result goes to setPicToView, which writes the file and reports through callback. Because
 * the state lives in fields, one request is in flight at a time, and a new start overwrites a
 * pending one.
 */
package com.ralvalix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseImage extends StandardFeature {
    /**
     * Request codes passed to startActivityForResult; the listener switches on them to tell pick,
     * capture and crop results apart.
     */
    final int ALBUM_TYPE = 1001;
    final int CAMERA_TYPE = 1002;
    final int SAVE_TYPE = 1003;
    /**
     * These four fields carry the request from start to the asynchronous result handling and are
     * read after the other activities return.
     */
    private IWebview _pWebview;
    private String _callBackID;
    private String _imgPath;
    private String _format;

    /**
     * Reports state, message and filePath as one JSON object; state 0 is sent with JSUtil.OK, and
     * any other state with 404.
     */
    private void callback(IWebview pWebview, String CallBackID, int state, String message, String filePath) {
        JSONObject retJSONObj = new JSONObject();
        try {
            retJSONObj.putOpt("state", state);
            retJSONObj.putOpt("message", message);
            retJSONObj.putOpt("filePath", filePath);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        JSUtil.execCallback(pWebview, CallBackID, retJSONObj, state == 0 ? JSUtil.OK : 404, false);
    }

    /**
     * Arguments are [callbackId, type, targetPath, format]; a missing entry reads as "", and an
     * empty target path makes the call do nothing and send no callback.
     */
    public void start(IWebview pWebview, JSONArray array) {
        this._pWebview = pWebview;
        this._callBackID = array.optString(0);
        String type = array.optString(1);
        this._imgPath = array.optString(2);
        this._format = array.optString(3);
        if (this._imgPath != null && !this._imgPath.equals("")) {
            IApp _app = pWebview.obtainFrameView().obtainApp();
            // Unregistering first keeps repeated start calls from leaving the same listener
            // registered twice, which would handle each result twice.
            _app.unregisterSysEventListener(this.listener, ISysEventListener.SysEventType.onActivityResult);
            _app.registerSysEventListener(this.listener, ISysEventListener.SysEventType.onActivityResult);
            Intent intent;
            // Only the exact string "camera" opens the camera; any other type, including an empty
            // one, opens the album picker.
            if (type.equals("camera")) {
                intent = new Intent("android.media.action.IMAGE_CAPTURE");
                int currentapiVersion = Build.VERSION.SDK_INT;
                Log.e("currentapiVersion", "currentapiVersion====>" + currentapiVersion);
                Uri tmpurl;
                if (currentapiVersion < Build.VERSION_CODES.N) {
                    // The photo goes to a fixed head.jpg in external storage, and the CAMERA_TYPE
                    // branch of the listener reads that same path, so the two names must stay in
                    // step.
                    File file = new File(Environment.getExternalStorageDirectory(), "head.jpg");
                    tmpurl = Uri.fromFile(file);
                    intent.putExtra("output", tmpurl);
                    pWebview.getActivity().startActivityForResult(intent, CAMERA_TYPE);
                } else {
                    // 重置 VmPolicy，以便把 file:// Uri 传给相机
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());
                    File file = new File(Environment.getExternalStorageDirectory(), "head.jpg");
                    tmpurl = Uri.fromFile(file);
                    intent.putExtra("output", tmpurl);
                    pWebview.getActivity().startActivityForResult(intent, CAMERA_TYPE);
                }
            } else {
                intent = new Intent("android.intent.action.PICK", null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                pWebview.getActivity().startActivityForResult(intent, ALBUM_TYPE);
            }

        }
    }

    /**
     * Asks for a square 1:1 crop scaled to 150 by 150, with return-data set so the cropped bitmap
     * comes back in the result extras under "data", where the SAVE_TYPE branch reads it.
     */
    public void cropPhoto(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("return-data", true);
        this._pWebview.getActivity().startActivityForResult(intent, SAVE_TYPE);
    }

    /**
     * Writes only when external storage reports "mounted"; in any other state nothing is written
     * and no callback is sent.
     */
    private void setPicToView(Bitmap mBitmap) {
        String sdStatus = Environment.getExternalStorageState();
        if (sdStatus.equals("mounted")) {
            FileOutputStream out = null;

            try {
                // Parent directory is the part before the last separator, e.g. "/a/b/c.png" gives
                // "/a/b". A path without a separator, like one right under "/", has an empty one.
                String dirPath = this._imgPath.substring(0, Math.max(0, this._imgPath.lastIndexOf(File.separator)));
                File file = new File(dirPath);
                if (!file.exists()) {
                    file.mkdirs();
                }

                // A path not ending in "/" is used as the file name as given, while one ending in
                // "/" is treated as a directory and gets a random UUID name: "/sdcard/img/" with
                // format "png" becomes "/sdcard/img/<uuid>.png".
                if (!this._imgPath.endsWith("/")) {
                    file = new File(this._imgPath);
                    file.createNewFile();
                    // Only a format of exactly "png" gives PNG output; anything else, including an
                    // empty format, gives JPEG at quality 100.
                    if (this._format != null && this._format.equals("png")) {
                        out = new FileOutputStream(file);
                        mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } else {
                        out = new FileOutputStream(file);
                        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    }
                } else if (this._format != null && this._format.equals("png")) {
                    // _imgPath is replaced by the generated name so the success callback reports
                    // the file that was actually written.
                    this._imgPath = this._imgPath + UUID.randomUUID().toString() + ".png";
                    out = new FileOutputStream(this._imgPath);
                    mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } else {
                    this._imgPath = this._imgPath + UUID.randomUUID().toString() + ".jpeg";
                    out = new FileOutputStream(this._imgPath);
                    mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }

                // An IOException from createNewFile or the streams skips this line and sends state
                // -1 with the exception text instead.
                this.callback(this._pWebview, this._callBackID, 0, "success", this._imgPath);
            } catch (FileNotFoundException fileNotFoundException) {
                fileNotFoundException.printStackTrace();
                this.callback(this._pWebview, this._callBackID, -1, fileNotFoundException.toString(), null);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                this.callback(this._pWebview, this._callBackID, -1, ioException.toString(), null);
            } finally {
                // The finally block flushes and closes the stream on both the success and the
                // error path; a failure while closing is only printed.
                try {
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }

            }

        }
    }

    /**
     * pArgs arrives as an Object array of request code, result code and result intent, which are
     * unpacked in that order.
     */
    private final ISysEventListener listener = new ISysEventListener() {
        public boolean onExecute(ISysEventListener.SysEventType pEventType, Object pArgs) {
            Object[] _args = (Object[]) pArgs;
            int requestCode = (Integer) _args[0];
            int resultCode = (Integer) _args[1];
            Intent data = (Intent) _args[2];
            switch (requestCode) {
                case ALBUM_TYPE:
                    // A cancelled pick or capture ends the flow with no callback.
                    if (resultCode == Activity.RESULT_OK) {
                        ChooseImage.this.cropPhoto(data.getData());
                    }
                    break;
                case CAMERA_TYPE:
                    if (resultCode == Activity.RESULT_OK) {
                        // This rebuilds the head.jpg path that start gave the camera as its
                        // output.
                        File temp = new File(Environment.getExternalStorageDirectory() + "/" + "head.jpg");
                        ChooseImage.this.cropPhoto(Uri.fromFile(temp));
                    }
                    break;
                case SAVE_TYPE:
                    // A cancelled crop can return null data or no extras, which is skipped here.
                    if (data != null) {
                        Bundle extras = data.getExtras();
                        Bitmap head = extras == null ? null : (Bitmap) extras.getParcelable("data");
                        if (head != null) {
                            ChooseImage.this.setPicToView(head);
                        }
                    }
            }

            return false;
        }
    };
}
