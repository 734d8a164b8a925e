/*
 * Callbacks delivering snapshot image bytes and signalling snapshot completion.
 */
package com.tutk.IOTC;

public interface CameraListener {

	public void getSnapshotBitmap(byte[] bitmapImageBuf);
	public void OnSnapshotComplete();
}
