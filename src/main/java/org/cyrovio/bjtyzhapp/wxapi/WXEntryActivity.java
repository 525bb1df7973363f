/*
 * Empty subclass; all of its behavior comes from AbsWXCallbackActivity.
 */
package org.cyrovio.bjtyzhapp.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}
