/*
 * Hosts the Flutter screen and relays EventManager events to Dart. onActivityCreate makes the
 * status bar transparent, registers plugins through the presenter, installs an MHandler with
 * EventManager and opens a string message channel. MHandler unpacks each message it receives from
 * its JSON object. It then resends it over that channel as JSON text holding the event ordinal,
 * page id and payload.
 */
package org.teltarel.otaku.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.StringCodec;

import java.lang.ref.WeakReference;
import java.util.Objects;

import org.teltarel.otaku.R;
import org.teltarel.otaku.base.BaseFlutterActivity;
import org.teltarel.otaku.core.event.EventManager;
import org.teltarel.otaku.presenter.MainPresenter;
import org.teltarel.otaku.presenter.contract.MainContract;
import org.teltarel.otaku.utils.LogUtil;

public class MainFlutterActivity extends BaseFlutterActivity<MainContract.Presenter> implements MainContract.View {
    private BasicMessageChannel<String> miniappChannel;

    @Override
    public void onActivityCreate() {
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.colorTransparent));

        mPresenter.registerCustomPlugin(getFlutterEngine());
        // Handler's no-argument constructor binds MHandler to the looper of the thread running
        // this method, so events are handled on that thread.
        EventManager.getInstance().init(new MHandler(this));

        // The channel name must match the one the Dart side listens on; StringCodec carries the
        // JSON text unchanged.
        miniappChannel = 
                new BasicMessageChannel<>(Objects.requireNonNull(getFlutterEngine()).getDartExecutor().getBinaryMessenger(), 
                        "connect://flutter/miniapp/basic", StringCodec.INSTANCE);
    }

    @Override
    public MainContract.Presenter initInjector() {
        return new MainPresenter();
    }

    private void sendMessage2Flutter(EventManager.EventType type, String pageId, String message) {
        JSONObject params = new JSONObject();

        try {
            // The type goes out as an ordinal, so Dart must use the same constant order as
            // EventType.
            params.put("type", type.ordinal());
            params.put("pageId", pageId);
            params.put("message", message);

            miniappChannel.send(params.toJSONString());
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Holding the activity weakly stops queued messages from keeping a finished activity alive; if
     * it is gone, the event is dropped.
     */
    static class MHandler extends Handler {
        private final WeakReference<Activity> mActivity;

        private MHandler(Activity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            JSONObject params = (JSONObject) msg.obj;

            try {
                String pageId = params.getString("pageId");
                String message = params.get("obj").toString();

                MainFlutterActivity activity = (MainFlutterActivity) mActivity.get();

                if(activity == null) {
                    return;
                }

                activity.sendMessage2Flutter(EventManager.EventType.values()[msg.what], pageId, message);
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }
}
