// Stand-in for the camera SDK's snapshot callback (com.tutk.IOTC.CameraListener): called once a
// snapshot file is written.
package com.tutk.IOTC;

public interface CameraListener {
    void OnSnapshotComplete();
}
