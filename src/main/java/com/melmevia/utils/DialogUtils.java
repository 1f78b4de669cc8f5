/*
 * Builds and shows a message dialog from a shared layout and reports the pressed button to an
 * OnMessageBoxListener.
 */
package com.melmevia.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melmevia.R;

/**
 * Dialog utility
 */
public class DialogUtils {
	
	public interface OnMessageBoxListener {
		
		
		public void onClickOK();
		
		public void onClickCancel();
	}
	
	/**
	 * The title and its separator view are hidden when sTitle is empty. The negative button is
	 * added only when sCancel is non-empty, so onClickCancel fires only then. listener must be
	 * non-null because each button calls it after dismissing the dialog. The dialog is shown at
	 * once and not returned.
	 */
	public static void showMessageBox(final Context context, final String sTitle
			, final String sMessage, final String sOK, final String sCancel,
			final boolean cancelable, final OnMessageBoxListener listener) {
		final View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_common_style, null);
		final TextView title = (TextView) view
				.findViewById(R.id.dialog_common_title);
		final View spView = view.findViewById(R.id.dialog_common_sp);
		final TextView common = (TextView) view
				.findViewById(R.id.dialog_common_content);
		if (TextUtils.isEmpty(sTitle)) {
			title.setVisibility(View.GONE);
			spView.setVisibility(View.GONE);
		} else {
			title.setText(sTitle);
		}
		common.setText(sMessage);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(cancelable);
		builder.setView(view);
		builder.setPositiveButton(sOK, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				listener.onClickOK();
			}
		});
		if (!TextUtils.isEmpty(sCancel)) {
			builder.setNegativeButton(sCancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					listener.onClickCancel();
				}
			});
		}
		builder.show();
	}
	
}
