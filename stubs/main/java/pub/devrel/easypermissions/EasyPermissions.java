/*
 * Stand-in for EasyPermissions (pub.devrel.easypermissions), which no registry serves for the support
 * library: written from its caller (BleListActivity). Checks runtime permissions with Android and asks for
 * the missing ones (after showing the rationale when Android says one is due; declining it reports the
 * permissions as denied to the activity's onRequestPermissionsResult). When every permission is already
 * held, it runs the activity's @AfterPermissionGranted method for the request code instead.
 */
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public class EasyPermissions {

    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(final Activity host, String rationale, final int requestCode,
                                          final String... perms) {
        if (hasPermissions(host, perms)) {
            runAnnotatedMethods(host, requestCode);
            return;
        }
        boolean showRationale = false;
        for (String perm : perms) {
            showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(host, perm);
        }
        if (!showRationale) {
            ActivityCompat.requestPermissions(host, perms, requestCode);
            return;
        }
        new AlertDialog.Builder(host)
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(host, perms, requestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int[] denied = new int[perms.length];
                        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
                        host.onRequestPermissionsResult(requestCode, perms, denied);
                    }
                })
                .show();
    }

    private static void runAnnotatedMethods(Object host, int requestCode) {
        for (Class<?> clazz = host.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            for (Method method : clazz.getDeclaredMethods()) {
                AfterPermissionGranted ann = method.getAnnotation(AfterPermissionGranted.class);
                // An annotated method that takes parameters is skipped here without a word,
                // whereas EasyPermissions throws a RuntimeException for it.
                if (ann != null && ann.value() == requestCode && method.getParameterTypes().length == 0) {
                    try {
                        method.setAccessible(true);
                        method.invoke(host);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new RuntimeException("cannot run " + method, e);
                    }
                }
            }
        }
    }
}
