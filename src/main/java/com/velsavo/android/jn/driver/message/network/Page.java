package com.velsavo.android.jn.driver.message.network;

/**
 * 分页信息, HttpAPIResponser.onSuccess 的参数类型
 */
public class Page {
}
