/*
 * Empty subclass; all of its behavior comes from AbsWXPayCallbackActivity.
 */
package org.cyrovio.bjtyzhapp.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
	
}
