/*
 * Collects free-text feedback and submits it to the server. The commit button reads the edit text
 * and calls commit. commit rejects empty text with a toast; otherwise it cancels any earlier task,
 * shows a waiting dialog and starts CommitFeedBackTask. The task fills the URL template with the
 * login token, an empty title and the URL-encoded content, sends a GET and returns the server's
 * result code. onPostExecute hides the dialog, shows a success or failure toast and closes the
 * activity on success. mCommitTask holds the in-flight task and is cleared when it finishes or is
 * cancelled.
 */
package com.melmevia.ui.pages;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melmevia.R;
import com.melmevia.apputils.Index;
import com.melmevia.ui.ActivityBase;
import com.melmevia.utils.AppUtils;
import com.melmevia.utils.JsonUtil;
import com.melmevia.utils.network.HttpUtils;

import java.net.URLEncoder;
import java.util.NoSuchElementException;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentHCFeedback extends FragmentBase {

	protected EditText edtContent;
	private CommitFeedBackTask mCommitTask;

	@Override
	public int getLayoutId() {
		return R.layout.fragment_hc_feedback;
	}

	@Override
	public void onInitializeView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		edtContent = (EditText) container.findViewById(R.id.edt_feedback_content);
		// The content field is required, because the commit click reads it and commit moves focus
		// back to it.
		if (edtContent == null) {
			throw new NoSuchElementException("cannot find EditText edt_feedback_content");
		}

		LinearLayout llCommit = (LinearLayout) container.findViewById(R.id.ll_commit);
		if (llCommit != null) {
			llCommit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String text = edtContent.getText().toString();
					commit(text);
				}
			});
		}
	}

	/**
	 * content comes from getText().toString(), so it is never null here. Without an attached
	 * activity, the call does nothing.
	 */
	void commit(String content) {
		ActivityBase base = (ActivityBase) getActivity();
		if (base != null) {

			if (content.isEmpty()) {
				Toast.makeText(base, getString(R.string.cs_feedback_tip_empty), Toast.LENGTH_SHORT).show();
				edtContent.requestFocus();
			} else {
				// cancelTask() hides the waiting dialog, so it must run before showing it
				cancelTask();
				base.showWaiting(true, getString(R.string.common_str_commiting));

				mCommitTask = new CommitFeedBackTask();
				mCommitTask.execute(content);
			}
		}
	}

	void cancelTask() {
		ActivityBase base = (ActivityBase) getActivity();
		if (base != null) {
			base.showWaiting(false, "");
		}

		if (mCommitTask != null) {
			mCommitTask.cancel(true);
			mCommitTask = null;
		}
	}

	class CommitFeedBackTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			// The value stays -1 when there is no response, the JSON does not parse, or there is
			// no "result" object, and each of these cases counts as failure. A result object that
			// has no "code" field yields the default 0.
			Integer res = -1;
			String url = Index.URL_FEEDBACK_SUBMIT;
			url = url.replace("{token}", AppUtils.getLoginInfo().getOptToken());
			url = url.replace("{title}", "");
			// The text is encoded so that spaces and reserved characters can go into the query
			// string.
			String enc = URLEncoder.encode(params[0]);
			url = url.replace("{content}", enc);
			String resp = HttpUtils.doGet(url);
			if (resp != null && !resp.isEmpty()) {
				try {
					JSONObject jsonObj = new JSONObject(resp);
					jsonObj = JsonUtil.getJSONObject(jsonObj, "result");
					if (jsonObj != null) {
						res = JsonUtil.getInt(jsonObj, "code", 0);
					}
				} catch (JSONException e) {
				}
			}

			return res;

		}

		@Override
		protected void onPostExecute(Integer code) {
			super.onPostExecute(code);
			ActivityBase base = (ActivityBase) getActivity();
			if (base != null) {
				base.showWaiting(false, "");
				// The task is cleared so that a later cancelTask does not act on a task that has
				// already finished.
				mCommitTask = null;

				// Only code 0 counts as success. For example, -1 shows the failure toast and the
				// page stays open, so the user can retry.
				int strID = (code == 0) ? R.string.cs_feedback_success : R.string.cs_feedback_failed;
				Toast.makeText(base, getString(strID), Toast.LENGTH_SHORT).show();
				if (code == 0) {
					base.finish();
				}
			}
		}

	}

}
