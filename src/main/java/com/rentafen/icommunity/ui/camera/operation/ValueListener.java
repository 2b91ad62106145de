/*
 * Callback that receives one boolean through onChanged.
 */
package com.rentafen.icommunity.ui.camera.operation;

/**
 * 值监听（用于回调）
 */
public interface ValueListener {

    void onChanged(boolean value);
}
