/*
 * Shows a list of common questions fetched from the server; tapping a question opens its detail.
 * onInitializeView attaches a CommonProblemAdapter, starts its load and shows a waiting dialog.
 * GetProblemTask sends a GET to URL_COMMON_PROBLEM and parses result.data into Problem items,
 * keeping only the entries that have both a title and content. Its onPostExecute hides the dialog
 * and appends the items to the adapter's list. Problem is a plain title-and-content holder, shared
 * by the task that fills it and the row listener that displays it.
 */
package com.melmevia.ui.pages;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melmevia.R;
import com.melmevia.apputils.Index;
import com.melmevia.ui.ActivityBase;
import com.melmevia.utils.JsonUtil;
import com.melmevia.utils.network.HttpUtils;

import java.util.ArrayList;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentHCProblem extends FragmentBase {

	protected CommonProblemAdapter mAdapter;
	protected ListView mProblemListView;

	@Override
	public int getLayoutId() {
		return R.layout.fragment_hc_problem;
	}

	@Override
	public void onInitializeView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mProblemListView = (ListView) container.findViewById(R.id.lv_problems);
		if (mProblemListView == null) {
			throw new NoSuchElementException("cannot find ListView lv_problems");
		} else {
			mAdapter = new CommonProblemAdapter();
			mProblemListView.setAdapter(mAdapter);
			mAdapter.requestProblems();
			// The dialog can be shown after execute, because onPostExecute, which hides it, runs
			// on the main thread and cannot start before this method returns.
			ActivityBase base = (ActivityBase) getActivity();
			if (base != null) {
				base.showWaiting(true, "");
			}
		}
	}

	class CommonProblemAdapter extends BaseAdapter {
		private GetProblemTask mGetTask;
		private ArrayList<Problem> listProblem;

		public CommonProblemAdapter() {
			super();
			// The list is created up front so getCount never sees null; the task appends its
			// results to this same list.
			listProblem = new ArrayList<Problem>();
		}

		@Override
		public int getCount() {
			return listProblem.size();
		}

		@Override
		public Object getItem(int position) {
			return listProblem.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are bound only for a non-null item. The click listener is replaced on every
			// bind, so a recycled row opens the problem it currently shows.
			Problem msg = (Problem) getItem(position);
			if (msg != null) {
				if (convertView == null) {
					convertView = getActivity().getLayoutInflater().inflate(R.layout.item_problem, parent, false);
				}
				TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_problem_title);
				if (tvTitle != null) {
					tvTitle.setText(msg.title);
					convertView.setClickable(true);
					convertView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ActivityBase base = (ActivityBase) getActivity();
							if (base != null) {
								base.showMsgDetail(getString(R.string.help_problem_detail), msg.title, msg.content,
										new Long(0));
							}
						}

					});
				}
			}

			return convertView;
		}

		void requestProblems() {
			// Cancelling before starting keeps only the newest task able to deliver results,
			// because a cancelled AsyncTask skips onPostExecute.
			cancelTask();
			mGetTask = new GetProblemTask();
			mGetTask.execute(0);
		}

		void cancelTask() {
			if (mGetTask != null) {
				mGetTask.cancel(true);
				mGetTask = null;
			}
		}

	}

	class GetProblemTask extends AsyncTask<Integer, Integer, ArrayList<Problem>> {

		@Override
		protected ArrayList<Problem> doInBackground(Integer... params) {

			// Every failure path returns this empty list rather than null, which is why
			// onPostExecute can call isEmpty without a check.
			ArrayList<Problem> problems = new ArrayList<Problem>();
			String url = Index.URL_COMMON_PROBLEM;
			String resp = HttpUtils.doGet(url);
			if (resp != null && !resp.isEmpty()) {
				try {
					JSONObject jsonObj = new JSONObject(resp);
					jsonObj = JsonUtil.getJSONObject(jsonObj, "result");
					if (jsonObj != null) {
						JSONArray datas = JsonUtil.getJSONArray(jsonObj, "data");
						if (datas != null) {
							for (int i = 0; i < datas.length(); i++) {
								// The cast assumes that each element of data is a JSON object.
								JSONObject item = (JSONObject) datas.get(i);
								if (item != null) {
									Problem msg = new Problem();
									String title = JsonUtil.getString(item, "title", "");
									String content = JsonUtil.getString(item, "content", "");
									// Missing fields default to "" and such entries are dropped.
									// For example, if there are five entries and one has empty
									// content, four rows are shown.
									if (!title.isEmpty() && !content.isEmpty()) {
										msg.title = title;
										msg.content = content;
										problems.add(msg);
									}
								}
							}
						}
					}
				} catch (JSONException e) {
					// A parse error partway through keeps the problems that were added before it.
					e.printStackTrace();
				}
			}
			return problems;

		}

		@Override
		protected void onPostExecute(ArrayList<Problem> list) {
			ActivityBase base = (ActivityBase) getActivity();
			if (base != null) {
				base.showWaiting(false, "");
			}
			// Results are added after any existing rows instead of replacing them. An empty result
			// leaves the list unchanged and triggers no refresh.
			if (!list.isEmpty()) {
				mAdapter.listProblem.addAll(mAdapter.listProblem.size(), list);
				mAdapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Its private fields are still readable by the adapter and the task, because all three are
	 * nested in the same top-level class.
	 */
	class Problem {
		private String title;
		private String content;
	}

}
