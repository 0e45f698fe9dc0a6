package com.eclipsesource.v8;

/** Stand-in for J2V8's JavaVoidCallback: a Java function called from JavaScript, returning nothing. */
public interface JavaVoidCallback {
    void invoke(V8Object receiver, V8Array parameters);
}
