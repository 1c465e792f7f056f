/*
 * Callback interface whose two methods each hand a PositionEntity to the listener.
 */
package com.velsavo.android.jn.driver.location;

/**
 * 监听位置回调的接口
 */
public interface OnLocationGetListener
{
    void onLocationGet(PositionEntity entity);
    void onRegecodeGet(PositionEntity entity);
}
