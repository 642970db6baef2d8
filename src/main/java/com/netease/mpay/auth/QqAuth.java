/*
 * Tells whether the QQ app is installed: the package manager throws NameNotFoundException when the
 * package is absent.
 */
package com.netease.mpay.auth;

import android.content.Context;
import android.content.pm.PackageManager;

public class QqAuth {
    public static boolean isInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
