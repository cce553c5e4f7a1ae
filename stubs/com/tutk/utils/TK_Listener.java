// Stand-in for the camera SDK's init callback (com.tutk.utils.TK_Listener): doInBackground when the
// SDK starts its work, then success or failure(errorCode).
package com.tutk.utils;

public interface TK_Listener {
    void doInBackground();

    void success();

    void failure(int errorCode);
}
