package org.teltarel.otaku.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Launches a WeChat mini program through the WeChat SDK. miniprogramType: "0" release (the
 * default), "1" test, "2" preview.
 */
public class WXLaunchMiniUtil {

    public String appId;

    public String userName;

    public String path;

    public String miniprogramType;

    private final Activity activity;

    public WXLaunchMiniUtil(Activity activity) {
        this.activity = activity;
    }

    /** Returns whether the SDK handed the request to WeChat. */
    public boolean sendReq() {
        // Set appId, userName and path before calling. They are read only here.
        IWXAPI api = WXAPIFactory.createWXAPI(activity, appId);
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;
        req.path = path;
        // Empty or null means release. Any other text must be a number, or parseInt throws
        // NumberFormatException.
        req.miniprogramType = TextUtils.isEmpty(miniprogramType)
                ? WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE : Integer.parseInt(miniprogramType);
        return api.sendReq(req);
    }
}
