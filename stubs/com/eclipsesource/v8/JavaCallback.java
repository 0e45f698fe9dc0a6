package com.eclipsesource.v8;

/** Stand-in for J2V8's JavaCallback: a Java function called from JavaScript, returning a value. */
public interface JavaCallback {
    Object invoke(V8Object receiver, V8Array parameters);
}
