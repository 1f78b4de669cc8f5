/*
 * Shows one message taken from intent extras: an optional page title, the message title, the
 * description and a timestamp. The time row is hidden when the timestamp is 0 or missing;
 * otherwise it is formatted with the time_format2 string through StringTools.
 */
package com.melmevia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.melmevia.R;
import com.melmevia.utils.StringTools;

import java.util.NoSuchElementException;

public class ActivityMsgDetail extends ActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_detail);
		// These defaults apply only when there is no intent; a missing string extra replaces them
		// with null.
		String pagetitle=""
				, msgtitle=""
				, msgdesc="";
		Long msgtime=new Long(0);
		Intent data=getIntent();
		if(data != null) {
			pagetitle=data.getStringExtra("pagetitle");
			msgtitle=data.getStringExtra("msgtitle");
			msgdesc=data.getStringExtra("msgdesc");
			msgtime=data.getLongExtra("msgtime",0);
		}

		TextView tvActivityTitle = (TextView)findViewById(R.id.tv_tb_title);
		if (tvActivityTitle != null && !TextUtils.isEmpty(pagetitle)) {
			tvActivityTitle.setText(pagetitle);
		}

		TextView tvMsgTime = (TextView)findViewById(R.id.tv_msg_time);
		// Each message view must be in the layout, otherwise creation fails with
		// NoSuchElementException.
		if(tvMsgTime == null)
                        throw new NoSuchElementException("cannot find TextView tv_msg_time");
		// Zero doubles as "no time", so that row is removed from the layout.
		if(msgtime.longValue()==0)
			tvMsgTime.setVisibility(View.GONE);
		else {
			String strTimeFormat = getString(R.string.time_format2);
                        String strTimeDisplay = StringTools.timestamp2String(msgtime.longValue(), strTimeFormat);
			tvMsgTime.setText(strTimeDisplay);
		}
		TextView tvMsgTitle = (TextView)findViewById(R.id.tv_msg_title);
		if(tvMsgTitle == null)
                        throw new NoSuchElementException("cannot find TextView tv_msg_title");
		tvMsgTitle.setText(msgtitle);
		TextView tvMsgDesc = (TextView)findViewById(R.id.tv_msg_desc);
		if(tvMsgDesc == null)
                        throw new NoSuchElementException("cannot find TextView tv_msg_desc");
			tvMsgDesc.setText(msgdesc);
	}
}
