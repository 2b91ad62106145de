package com.rentafen.icommunity.ui.camera.operation;

/**
 * SavePicHandler calls this on its own looper thread; onSaved always receives a non-empty path.
 */
public interface SavePicCallback {

    void onSaved(String imgPath);

    void onFailed(String msg);
}
