/*
 * Checks which runtime permissions the current process holds, asks an activity to request any that
 * are missing, and picks which phone-number permission applies to the app and device. Request
 * pairs a request code with permission names, which requestPermissionsIfPermissionsAbsent reads
 * through its private getters.
 */
package com.pridalio.android.paycologin.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

public class PermissionUtils {
    private PermissionUtils(){

    }

    /**
     * With no permissions passed, the loop never runs and the result is true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasPermission(Context context, String permission) {
        // Checked against this process's own pid and uid.
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request permissions if permissions absent
     * @param activity
     * @param request
     * @return return true if request permission else return false
     */
    public static boolean requestPermissionsIfPermissionsAbsent(Activity activity, Request request) {
        if (activity == null) {
            return false;
        }

        // If any permission is missing, every permission in the request is asked for again, not
        // only the missing ones. The answer comes back to the activity under the request code.
        if (!hasPermissions(activity, request.getPermissions())) {
            activity.requestPermissions(request.getPermissions(), request.getRequestCode());
            return true;
        }

        return false;
    }

    /**
     * Return phone number permission value depending on target SDK and SDK version
     * @param context
     * @return Permission in String format
     */
    public static String getPhoneNumberPermission(Context context) {
        final int targetSDK = context.getApplicationInfo().targetSdkVersion;
        // Both the target SDK and the device SDK must be above Q (29). For example, target 30 on a
        // device at 29 still gets READ_PHONE_STATE.
        if (targetSDK > Build.VERSION_CODES.Q && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            return android.Manifest.permission.READ_PHONE_NUMBERS;
        }
        return android.Manifest.permission.READ_PHONE_STATE;
    }

    public static class Request {
        private int mRequestCode;
        private String[] mPermissions;

        public Request(int requestCode, String... permissions) {
            mRequestCode = requestCode;
            mPermissions = permissions;
        }

        private int getRequestCode() {
            return mRequestCode;
        }

        private String[] getPermissions() {
            return mPermissions;
        }

        /**
         * Valid only with a positive request code and at least one permission.
         */
        public boolean isValid() {
            return mRequestCode > 0 && mPermissions != null && mPermissions.length > 0;
        }
    }
}
