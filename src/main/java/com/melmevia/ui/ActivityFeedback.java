/*
 * Collects a feedback title and body, sends them as URL-encoded query values in a GET request on a
 * background AsyncTask, and shows a toast with the result. A click on the commit button passes
 * through doCommit and commit to CommitFeedBackTask. mCommitTask holds the running task, and
 * onDestroy cancels it. A server code of 0 closes the activity.
 */
package com.melmevia.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melmevia.R;
import com.melmevia.apputils.Index;
import com.melmevia.utils.AppUtils;
import com.melmevia.utils.JsonUtil;
import com.melmevia.utils.network.HttpUtils;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFeedback extends ActivityBase implements View.OnClickListener
{
    /**
     * The running submission, or null when idle; commit sets it, and cancelTask and onPostExecute
     * reset it to null.
     */
    private CommitFeedBackTask mCommitTask;

    @Override public int getCusFrameLayoutId()
    {
        return R.id.cf_feedback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);

        Button btnCommit = (Button)findViewById(R.id.btn_feedback_commit);
        if (btnCommit != null)
        {
            btnCommit.setOnClickListener(this);
        }
    }

    @Override public void onClick(View v)
    {
        if (v == null)
            return;

        switch (v.getId())
        {
            case R.id.btn_feedback_commit:
                doCommit();
                break;
            default:
                break;
        }
    }

    @Override public void onDestroy()
    {
        super.onDestroy();
        cancelTask();
    }

    void doCommit()
    {
        EditText edtTitle = (EditText)findViewById(R.id.edt_feedback_title);
        EditText edtContent = (EditText)findViewById(R.id.edt_feedback_content);

        // If either field is missing from the inflated layout, the click is ignored without a
        // message.
        if (edtTitle == null || edtContent == null)
            return;

        commit(edtTitle.getText().toString(), edtContent.getText().toString());
    }

    void commit(String title, String content)
    {
        // Only the case where both fields are empty is rejected, so a title with no content is
        // still sent.
        if (title.isEmpty() && content.isEmpty())
        {
            Toast.makeText(this, getString(R.string.cs_feedback_tip_empty), Toast.LENGTH_SHORT).show();
            return;
        }

        // Any earlier submission is cancelled first, so only the newest task can reach
        // onPostExecute; cancelTask hides the waiting animation, so it is shown after.
        cancelTask();
        showWaiting(true, getString(R.string.common_str_commiting));
        mCommitTask = new CommitFeedBackTask();
        mCommitTask.execute(title, content);
    }

    void cancelTask()
    {
        // The waiting indicator is hidden even when no task exists, so onDestroy can call this at
        // any time.
        showWaiting(false, "");
        if (mCommitTask != null)
        {
            // AsyncTask does not call onPostExecute for a cancelled task, so a cancelled
            // submission neither shows a toast nor finishes the activity.
            mCommitTask.cancel(true);
            mCommitTask = null;
        }
    }

    class CommitFeedBackTask extends AsyncTask<String,Integer,Integer>
    {
        @Override protected Integer doInBackground(String... params)
        {
            String url = Index.URL_FEEDBACK_SUBMIT;
            // Each placeholder in the URL template is replaced in turn; title and content are
            // URL-encoded so that spaces or '&' in user text cannot split the query.
            url = url.replace("{token}", AppUtils.getLoginInfo().getOptToken());

            String title = URLEncoder.encode(params[0]);
            url = url.replace("{title}", title);

            String content = URLEncoder.encode(params[1]);
            url = url.replace("{content}", content);

            String rlt = HttpUtils.doGet(url);
            // -1 stays the result when the response is empty, is not valid JSON, or has no
            // "result" object; in those cases a failure toast is shown.
            Integer nErrCode = -1;

            if (rlt == null || rlt.isEmpty())
                return nErrCode;

            try
            {
                JSONObject jsonObject = new JSONObject(rlt);
                jsonObject = JsonUtil.getJSONObject(jsonObject, "result");
                if (jsonObject != null)
                {
                    nErrCode = JsonUtil.getInt(jsonObject, "code", 0);
                }
            }catch (JSONException e){}

            return nErrCode;
        }

        @Override protected void onPostExecute(Integer code)
        {
            super.onPostExecute(code);

            showWaiting(false, "");
            mCommitTask = null;

            // For example, code 0 shows the success text and closes the screen, while -1 shows the
            // failure text and keeps the typed input for another try.
            int nTipId = code == 0 ? R.string.cs_feedback_success : R.string.cs_feedback_failed;
            Toast.makeText(ActivityFeedback.this, getString(nTipId), Toast.LENGTH_SHORT).show();

            if (0 == code)
            {
                finish();
            }
        }
    }
}
