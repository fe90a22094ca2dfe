/*
 * Receives pictures taken by a camera and ignores them, because the callback body is empty.
 */
package com.galrilor.airindex.qrcode;

import android.hardware.Camera;

class CameraPictureCallback implements Camera.PictureCallback {
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
    }
}
