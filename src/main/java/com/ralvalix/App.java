/*
 * Answers a script call with the package names of the apps that can open a URL. The URL goes into
 * a VIEW intent, the package manager lists the activities that can handle it, and each match's
 * package name is collected. The result is a script array literal, or null when nothing matches.
 */
package com.ralvalix;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.util.List;

import org.json.JSONArray;

/**
 * 返回能打开指定 url 的应用包名列表，没有则返回 null
 */
public class App extends StandardFeature {
    public String canOpen(IWebview pWebview, JSONArray array) {
        JSONArray res = null;
        String url = array.optString(0);
        Intent it = new Intent("android.intent.action.VIEW");
        Uri uri = Uri.parse(url);
        // The null MIME type makes the lookup match on the URI alone, so a scheme such as "https"
        // or a custom scheme decides which activities resolve.
        it.setDataAndType(uri, null);

        List<ResolveInfo> ls = mApplicationContext.getPackageManager().queryIntentActivities(it, PackageManager.GET_RESOLVED_FILTER);
        String callbackStr = null;
        // With no matching activity, callbackStr stays null and the method returns null rather
        // than an empty array.
        if (ls.size() > 0) {
            res = new JSONArray();
            for (int i = 0; i < ls.size(); i++) {
                ResolveInfo info = ls.get(i);
                // An app with several matching activities adds its package name once per activity,
                // so duplicates can appear.
                String pkgName = info.activityInfo.packageName;
                res.put(pkgName);
            }

            callbackStr = JSUtil.wrapJsVar(res);
        }
        return callbackStr;
    }

}
