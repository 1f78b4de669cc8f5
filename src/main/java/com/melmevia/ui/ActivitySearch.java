/*
 * Shows a search screen whose text box and clear button pass non-empty text to showSearchResult,
 * and loads a list of hot keywords from the server. onCreate binds the views and then starts
 * PopularSearchTask through requestPopularSearch. The task fetches and parses the keywords on a
 * background thread, and onPostExecute turns each keyword into a clickable item in the FlowLayout.
 * The field mTask is shared by requestPopularSearch, cancelTask and onPostExecute, so at most one
 * request is tracked and it is dropped when the activity is destroyed.
 */
package com.melmevia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmevia.R;
import com.melmevia.apputils.Index;
import com.melmevia.ctrls.FlowLayout;
import com.melmevia.utils.JsonUtil;
import com.melmevia.utils.network.HttpUtils;

import java.util.ArrayList;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySearch extends ActivityBase implements View.OnClickListener{
    private EditText mSearchEdit;
    private LinearLayout mHotkeyLayout;
    private FlowLayout flowLayout;
    /**
     * Holds the pending hot keyword request, or null when none is running; it is set by
     * requestPopularSearch and cleared by cancelTask or by the task's own onPostExecute.
     */
    private PopularSearchTask mTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Button btnBack = (Button)findViewById(R.id.btn_search_back);
        if (btnBack != null){
            btnBack.setOnClickListener(this);
        }

        Button btnClear = (Button)findViewById(R.id.btn_clear_search);
        if (btnClear != null){
            btnClear.setOnClickListener(this);
        }

        mSearchEdit = (EditText)findViewById(R.id.edt_search_goods);
        // The views the search logic relies on throw at creation when missing, while the two
        // buttons are optional and are just skipped when absent.
        if (mSearchEdit == null){
            throw new NoSuchElementException("cannot find EditText edt_search_goods");
        }

        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean consume = false;
                // Only the keyboard's search action is consumed; any other action returns false so
                // the editor's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH){
                    InputMethodManager imm = (InputMethodManager)mSearchEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden through the focused view's window; with no focused
                    // view the hide is skipped but the search still runs.
                    View view = getCurrentFocus();
                    if (view != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                    String sKeys = mSearchEdit.getText().toString();
                    if (!sKeys.isEmpty()){
                        showSearchResult(sKeys);
                    }

                    consume = true;
                }
                return consume;
            }
        });

        mHotkeyLayout = (LinearLayout)findViewById(R.id.ll_hotkeys);
        if (mHotkeyLayout == null){
            throw new NoSuchElementException("cannot find LinearLayout ll_hotkeys");
        }

        flowLayout = (FlowLayout)findViewById(R.id.lv_hot_search_key);
        if (flowLayout == null){
            throw new NoSuchElementException("cannot find ListView lv_hot_search_key");
        }

        // Started last, because onPostExecute writes into mHotkeyLayout and flowLayout, which must
        // already be assigned.
        requestPopularSearch();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // A cancelled AsyncTask never reaches onPostExecute, so a reply that arrives late does not
        // touch views of a destroyed activity.
        cancelTask();
    }

    @Override
    public void onClick(View v) {
        if (v != null){
            // Read once before the switch; the back button ignores it.
            String searchkey = mSearchEdit.getText().toString();
            switch (v.getId()){
                case R.id.btn_search_back:
                    finish();
                    break;
                case R.id.btn_clear_search:
                    // As the keyboard's search action: empty text starts no search.
                    if (!searchkey.isEmpty()){
                        showSearchResult(searchkey);
                    }
                    break;
            }
        }
    }

    void requestPopularSearch(){
        // Cancelling first keeps one request in flight, so an older reply cannot replace the list
        // of a newer one.
        cancelTask();
        mTask = new PopularSearchTask();
        // The integer argument is not read by doInBackground.
        mTask.execute(0);
    }

    void cancelTask(){
        if (mTask != null){
            // Passing true lets a blocked network call on the worker thread be interrupted.
            mTask.cancel(true);
            mTask = null;
        }
    }

    /**
     * The Integer parameter and the Intent progress type are not used; only the list result
     * matters.
     */
    class PopularSearchTask extends AsyncTask<Integer,Intent,ArrayList<String>> {
        @Override
        protected ArrayList<String> doInBackground(Integer... param) {
            // Never returns null: a failed or empty download, a null "result" or "hotkeywords"
            // lookup, or malformed JSON all yield an empty list. Entries are turned into strings
            // and blank ones are dropped, so ["shoes", "", 12] gives ["shoes", "12"].
            ArrayList<String> hotkeys = new ArrayList<>();
            String url = Index.URL_SEARCH_HOTKEYS;

            String result = HttpUtils.doGet(url);
            if ((result != null) && !result.isEmpty()){
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject dataresult = JsonUtil.getJSONObject(json, "result");
                    if (dataresult != null) {
                        JSONArray dataarray = JsonUtil.getJSONArray(dataresult, "hotkeywords");
                        if (dataarray != null) {
                            for (int i = 0; i < dataarray.length(); i++) {
                                String sname = dataarray.get(i).toString();
                                if ((sname != null) && (!sname.isEmpty())) {
                                    hotkeys.add(sname);
                                }
                            }
                        }
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                }
            }
            return hotkeys;
        }

        @Override
        protected void onPostExecute(ArrayList<String> hotkeyObjects){
            super.onPostExecute(hotkeyObjects);
            // Cleared so a later cancelTask does not act on a task that has already finished.
            mTask = null;

            // An empty list leaves the hot keyword section as it was, so it is only made visible
            // when there is something to show.
            if (!hotkeyObjects.isEmpty()){
                mHotkeyLayout.setVisibility(View.VISIBLE);
                // Old items are removed so a repeated request replaces the list instead of
                // appending to it.
                flowLayout.removeAllViews();
                for (String hotString : hotkeyObjects){
                    // Inflating with the parent but without attaching gives the item FlowLayout's
                    // layout params; addView below attaches it.
                    View convertView = getLayoutInflater().inflate(R.layout.item_hot_search, flowLayout, false);
                    TextView textView = (TextView)convertView.findViewById(R.id.tv_hot_search_key);
                    textView.setText(hotString);
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The text is read back from the clicked item's own TextView, so each
                            // listener searches the keyword that item shows.
                            TextView textView = (TextView)v.findViewById(R.id.tv_hot_search_key);
                            showSearchResult(textView.getText().toString());
                        }
                    });
                    flowLayout.addView(convertView);
                }
                flowLayout.invalidate();
            }
        }
    }
}
