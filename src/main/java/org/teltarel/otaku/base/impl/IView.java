/*
 * A presenter can ask its bound view only for an Android Context.
 */
package org.teltarel.otaku.base.impl;

import android.content.Context;

/**
 * view接口
 */
public interface IView {

    Context getContext();

}
