/*
 * Empty subclass that places AbsWXCallbackActivity, unchanged, under this package's wxapi path.
 */
package com.prinora.yilinna.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
	
}
