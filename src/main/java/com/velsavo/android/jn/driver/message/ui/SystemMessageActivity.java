package com.velsavo.android.jn.driver.message.ui;

import android.app.Activity;

/**
 * 系统消息通知的目标页面
 */
public class SystemMessageActivity extends Activity {
}
