// Stand-in for vivo's com.vivo.push.IPushActionListener (the vivo push SDK is not served).
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
