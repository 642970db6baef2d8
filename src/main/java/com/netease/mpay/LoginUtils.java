/*
 * Decides which login channels to offer by combining the bool settings of a LoginConfig with, for
 * Weixin and QQ, a check that the app is installed on the device.
 */
package com.netease.mpay;

import android.app.Activity;
import android.content.Context;

import com.netease.mpay.auth.QqAuth;
import com.netease.mpay.auth.WeixinAuth;

/** Which login channels the settings and the device allow. */
public class LoginUtils {
    /** Whether any channel besides guest and URS is on. */
    public static boolean hasOtherChannels(Context context, AccountStore.LoginConfig config) {
        // Guest is left out, so a config with only guest on gives false.
        return isMobileEnabled(config) || isWeiboEnabled(config) || isWeixinEnabled(context, config) || isQqEnabled(context, config);
    }

    public static boolean isGuestEnabled(AccountStore.LoginConfig config) {
        return config.guestEnabled;
    }

    public static boolean isMobileEnabled(AccountStore.LoginConfig config) {
        return config.mobileEnabled;
    }

    public static boolean isWeiboEnabled(AccountStore.LoginConfig config) {
        return config.weiboEnabled;
    }

    /** On in the settings and the Weixin app installed. */
    public static boolean isWeixinEnabled(Context context, AccountStore.LoginConfig config) {
        // Example: weixinEnabled true but the Weixin app missing gives false.
        return config.weixinEnabled && WeixinAuth.isInstalled(context);
    }

    /** On in the settings and the QQ app installed. */
    public static boolean isQqEnabled(Context context, AccountStore.LoginConfig config) {
        // Both the setting and the app check must hold, and the app check asks the package manager
        // on each call.
        return config.qqEnabled && QqAuth.isInstalled(context);
    }

    /** The secondary row is on in the settings and has Weibo, Weixin or QQ to show. */
    public static boolean isSecondaryLoginEnabled(Context context, AccountStore.LoginConfig config) {
        // Mobile does not count here: a config with only mobile and the secondary flag on gives
        // false.
        return config.secondaryLoginEnabled
                && (isWeiboEnabled(config) || isWeixinEnabled(context, config) || isQqEnabled(context, config));
    }

    public static void setScreenOrientation(Activity activity, int orientation) {
        activity.setRequestedOrientation(orientation);
    }
}
