package com.eclipsesource.v8.utils;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Object;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for J2V8's MemoryManager: releases together every handle made on its runtime since it was made. */
public class MemoryManager {

    private final V8 v8;

    private final List<V8Object> handles = new ArrayList<>();

    private boolean released;

    public MemoryManager(V8 v8) {
        this.v8 = v8;
        v8.addManager(this);
    }

    public void track(V8Object handle) {
        handles.add(handle);
    }

    public void release() {
        v8.removeManager(this);
        for (V8Object handle : handles) {
            handle.release();
        }
        handles.clear();
        released = true;
    }

    public boolean isReleased() {
        return released;
    }
}
