/*
 * Keeps a paged private-message list fresh: a singleton owns a background looper thread whose
 * handler reloads page 1 five seconds after the timer starts and then every five minutes, while
 * callers can also force a reload or fetch the next page. Each fetch runs in a GetMessageTask, and
 * mLock guards the in-flight task reference so plain updates never overlap. Finished pages are
 * merged into mMessageList and registered listeners are told, while read receipts go out
 * separately on a three-thread pool.
 */
package com.melmevia.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melmevia.apputils.Index;
import com.melmevia.apputils.MessageList;
import com.melmevia.utils.network.HttpUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PrivateMessageUtils implements PrivateMessageHandler {
    public static final String TAG = PrivateMessageUtils.class.getSimpleName();

    /**
     * 300000 ms between scheduled forced reloads.
     */
    public static final int UPDATE_TIME = 5 * 60 * 1000; // 5 min
    public static PrivateMessageUtils sInstance = null;
    private final Object mLock = new Object();

    /**
     * handler, looperthread
     */
    private Handler mHandler = null;
    /**
     * Created once by startUpdateTimer; its non-null value keeps the timer from being scheduled
     * twice.
     */
    PrivateMessageLooperThread mLooperThread = null;

    /**
     * next page numbers
     */
    private int mNextPage = 1;

    /**
     * Starts the update timer when the instance is first created, so merely obtaining the
     * singleton begins periodic fetching.
     */
    public static synchronized PrivateMessageUtils getInstance() {
        if (sInstance == null) {
            sInstance = new PrivateMessageUtils();
            sInstance.startUpdateTimer();
        }
        return sInstance;
    }

    public void initialize() {
        startUpdateTimer();
    }

    /**
     * The looper thread constructor blocks until its Looper exists, so the Handler can be bound
     * right away; the first UpdateTimer run fires after 5000 ms.
     */
    private void startUpdateTimer() {
        if (mLooperThread == null) {
            mLooperThread = new PrivateMessageLooperThread();
            mHandler = new Handler(mLooperThread.getLooper());
            mHandler.postDelayed(new UpdateTimer(), 5000);
        }
    }

    /**
     * message list data
     */
    private MessageList mMessageList = new MessageList();

    /**
     * async task
     */
    private GetMessageTask mGetMsgTask = null;

    /**
     * executor
     */
    private ExecutorService mExecutorService = Executors.newFixedThreadPool(3);

    /**
     * callback
     */
    private List<PrivateMessageCallback> mListeners = Collections.synchronizedList(new ArrayList<PrivateMessageCallback>());

    public interface PrivateMessageCallback {
     void onMessageUpdate(PrivateMessageHandler messageHandler, MessageList messageList);
    }

    /**
     * Nulling the reference after cancel lets the next updatePrivateMessage call start a fresh
     * task.
     */
    public void cancelUpdatePrivateMessage() {
        synchronized (mLock) {
            if (mGetMsgTask != null) {
                mGetMsgTask.cancel(true);
                mGetMsgTask = null;
            }
        }
    }

    /**
     * The old task is cancelled but not nulled because it is replaced at once; the list is emptied
     * and paging restarts at 1 before the new request.
     */
    public void forceUpdatePrivateMessage() {
        synchronized (mLock) {
            if (mGetMsgTask != null) {
                mGetMsgTask.cancel(true);
            }

            Log.d(TAG, "forceUpdatePrivateMessage");

            // Clear old messages.
            mMessageList.getListMsg().clear();
            mNextPage = 1;
            mGetMsgTask = new GetMessageTask();
            mGetMsgTask.execute(mNextPage);
        }
    }

    public void nextPage() {
        mNextPage++;
    }

    public int getPage() {
        return mNextPage;
    }

    /**
     * No-op while a task is in flight; otherwise requests page mNextPage, which onPostExecute
     * advances after each non-empty result.
     */
    public void updatePrivateMessage() {
        synchronized (mLock) {
            if (mGetMsgTask == null) {
                mGetMsgTask = new GetMessageTask();
                mGetMsgTask.execute(mNextPage);
            }
        }
    }

    /**
     * add listener for private message
     * @param l
     */
    public void addPrivateMessageListener(PrivateMessageCallback l) {
        // The contains check keeps a listener from being registered twice, so it is called once
        // per update.
        if (!mListeners.contains(l)){
            mListeners.add(l);
        }
    }

    /**
     * remove listener for private message
     * @param l
     */
    public void removePrivateMessageListener(PrivateMessageCallback l) {
        if (mListeners.contains(l)) {
            mListeners.remove(l);
        }
    }

    public void disableUpdate(boolean disable) {

    }

    public PrivateMessageUtils() {

    }


    public MessageList getMessageList() {
        return mMessageList;
    }

    /**
     * notify server that old message has been read
     * @param msgId
     */
    public void notifyMessageHasRead(String msgId) {
        mExecutorService.submit(new PrivateMessageUtils.NotifyMessageHasReadRunnable(msgId));
    }

    /**
     * looper
     */
    class PrivateMessageLooperThread implements Runnable {
        /**
         * Separate from the outer mLock; it only hands the Looper from the new thread to the
         * constructor.
         */
        private final Object mLock = new Object();
        private Looper mLooper = null;

        PrivateMessageLooperThread() {
            new Thread(this).start();
            synchronized (mLock) {
                // Loops rather than waiting once so that spurious wakeups and swallowed interrupts
                // cannot let the constructor return with a null Looper.
                while (mLooper == null) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }

        public Looper getLooper() {
            return mLooper;
        }

        @Override
        public void run() {
            synchronized (mLock) {
                Looper.prepare();
                mLooper = Looper.myLooper();
                mLock.notifyAll();
            }
            // Runs outside the synchronized block, since loop() does not return until quit and
            // would otherwise hold the lock forever.
            Looper.loop();
        }

        public void quit() {
            mLooper.quit();
        }
    }

    class UpdateTimer implements Runnable {

        @Override
        public void run() {
            PrivateMessageUtils.getInstance().forceUpdatePrivateMessage();
            Log.d(TAG, "forceUpdatePrivateMessage on time");
            // Reposting itself after each run makes the reload repeat every UPDATE_TIME on the
            // looper thread.
            mHandler.postDelayed(this, UPDATE_TIME);
        }
    }

    class GetMessageTask extends AsyncTask<Integer, Integer, MessageList> {
        @Override
        protected MessageList doInBackground(Integer... params) {

            MessageList list = new MessageList();
            // Fills a fresh list for the requested page, so the shared list is changed only in
            // onPostExecute.
            list.requestMessage(params[0]);
            return list;
        }

        @Override
        protected void onPostExecute(MessageList list) {
            super.onPostExecute(list);

            // Empty results leave both the list and the page number unchanged. Example: a forced
            // reload returning messages replaces the empty list and sets the page to 2; a later
            // updatePrivateMessage requests page 2 and appends it, moving to 3.
            if (list.getListMsg().size() > 0){
                if (mNextPage == 1) {
                    mMessageList.getListMsg().clear();
                }

                if (mMessageList.getListMsg().size() <= 0) {
                    // When the shared list is empty the fetched list object itself becomes
                    // mMessageList rather than being copied into it.
                    mMessageList = list;
                } else {
                    mMessageList.append(list);
                }

                mNextPage++;
            }

            synchronized (mLock) {
                // Cleared under mLock so updatePrivateMessage can start the next fetch.
                PrivateMessageUtils.this.mGetMsgTask = null;
            }

            for (PrivateMessageCallback bmc : PrivateMessageUtils.this.mListeners) {
                if (bmc != null) {
                    // Listeners receive the list of this page only, not the accumulated
                    // mMessageList, which they can read through the handler.
                    bmc.onMessageUpdate(PrivateMessageUtils.this.getInstance(), list);
                }
            }
        }
    }

    class NotifyMessageHasReadRunnable implements Runnable {
        private String mMsgId = "";
        NotifyMessageHasReadRunnable(String msgId) {
            mMsgId = msgId;
        }
        @Override
        public void run(){

            // Fills the uid, token and message id placeholders of the read-receipt URL template,
            // then issues a GET and only logs the response.
            String url = Index.URL_MESSAGE_READ;
            url = url.replace("{uid}", AppUtils.getLoginInfo().getUserId());
            url = url.replace("{token}", AppUtils.getLoginInfo().getOptToken());
            url = url.replace("{msgid}", mMsgId);

            String strResult = HttpUtils.doGet(url);
            Log.d(TAG, "notify message read result = " + strResult);
        }
    }
}
