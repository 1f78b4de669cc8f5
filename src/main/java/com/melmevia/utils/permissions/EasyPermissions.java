package com.melmevia.utils.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission helper: checks, requests (with a rationale dialog when the system advises one)
 * and splits request results into granted and denied lists.
 */
public class EasyPermissions {

	public interface PermissionCallbacks {
		void onPermissionsGranted(List<String> perms);

		void onPermissionsDenied(List<String> perms);
	}

	/**
	 * True when every permission is granted; always true before Android 6.0.
	 */
	public static boolean hasPermissions(Context context, String... perms) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		for (String perm : perms) {
			if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return true;
	}

	/**
	 * host is the requesting Activity. If the system advises a rationale for any permission, the
	 * rationale is shown first and the request follows its OK button.
	 */
	public static void requestPermissions(Object host, String rationale, final int requestCode, final String... perms) {
		final Activity activity = (Activity) host;
		boolean showRationale = false;
		for (String perm : perms) {
			showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, perm);
		}
		if (!showRationale) {
			ActivityCompat.requestPermissions(activity, perms, requestCode);
			return;
		}
		new AlertDialog.Builder(activity)
				.setMessage(rationale)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(activity, perms, requestCode);
					}
				})
				.show();
	}

	/**
	 * Reports the granted and the denied permissions, each list only if non-empty, to every receiver
	 * that implements PermissionCallbacks.
	 */
	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Object... receivers) {
		ArrayList<String> granted = new ArrayList<String>();
		ArrayList<String> denied = new ArrayList<String>();
		for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
				granted.add(permissions[i]);
			else
				denied.add(permissions[i]);
		}
		for (Object receiver : receivers) {
			if (receiver instanceof PermissionCallbacks) {
				if (!granted.isEmpty())
					((PermissionCallbacks) receiver).onPermissionsGranted(granted);
				if (!denied.isEmpty())
					((PermissionCallbacks) receiver).onPermissionsDenied(denied);
			}
		}
	}
}
