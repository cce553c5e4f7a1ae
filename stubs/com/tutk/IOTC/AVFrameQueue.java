// Stand-in for the camera SDK's per-channel frame queue (com.tutk.IOTC.AVFrameQueue).
package com.tutk.IOTC;

import java.util.LinkedList;

public class AVFrameQueue {
    private final LinkedList<AVFrame> frames = new LinkedList<>();

    public synchronized int getCount() {
        return frames.size();
    }

    public synchronized void addLast(AVFrame frame) {
        frames.addLast(frame);
    }

    public synchronized AVFrame removeHead() {
        return frames.isEmpty() ? null : frames.removeFirst();
    }

    public synchronized void removeAll() {
        frames.clear();
    }
}
