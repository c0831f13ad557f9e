/*
 * Background service that polls the news list every two hours and posts a notification showing the
 * first item's title. onStart restarts a Timer; each tick builds a request from the latest known
 * timestamp. A BaseTask handed to BaseApp.sInst.post fetches the reply in doInBackground and
 * parses it in onPostExecute. handleResult then refills the shared Global.listNews and messages
 * mHandler, which builds the notification. mTimeStamp carries the lower bound between ticks and is
 * reset whenever the timer stops.
 */
package milo.android.app.server;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import milo.android.app.activity.HomeBshiActivity;
import milo.android.app.base.BaseApp;
import milo.android.app.base.BaseTask;
import milo.android.app.base.Constant;
import milo.android.app.base.Global;
import milo.android.app.bshi.R;
import milo.android.app.model.News;
import milo.android.app.utils.Config;
import milo.android.app.utils.HttpUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceLooper extends Service {
    /**
     * Replaced on every start; null while stopped.
     */
    private Timer mTimer;
    /**
     * 2 hours.
     */
    private final long PERIOD = Global._1hour * 2;
    /**
     * Lower bound sent as the timestamp parameter; -1 means none is known yet.
     */
    private long mTimeStamp = -1;
    private NotificationManager mNotificationManager;
    private Notification mNotification;

    @Override
    public void onCreate() {
        super.onCreate();

        mNotificationManager = (NotificationManager) BaseApp.sInst.getSystemService(NOTIFICATION_SERVICE);

        // One Notification object is reused, and each message replaces its content view and
        // intent.
        mNotification = new Notification(R.drawable.ic_launcher, BaseApp.sInst.getString(R.string.app_name),
                System.currentTimeMillis());
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // Any running timer is cancelled first, so repeated starts restart the two-hour wait
        // instead of adding more timers.
        startLooper();
    }

    @Override
    public void onDestroy() {
        stopLooper();

        super.onDestroy();
    }

    private void startLooper() {
        stopLooper();

        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getData();
            }
        }, PERIOD, PERIOD);
    }

    private void stopLooper() {
        // Resetting here makes the next run rely only on the saved lastQuitTime.
        mTimeStamp = -1;
        if (mTimer != null) {
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void getData() {
        Bundle b = new Bundle();

        // Takes the later of the last seen news time and the saved quit time. E.g. -1 and 1700
        // send 1700; after a reply whose first item has 1800, 1800 is sent unless the quit time is
        // later.
        mTimeStamp = Math.max(mTimeStamp, Config.get().getLong(Config.KeyType.lastQuitTime, -1));
        b.putLong("timestamp", mTimeStamp);
        b.putInt("module", 0);
        b.putInt("k", 1);
        post(Constant.URL_NEWS_LIST, b);
    }

    private void post(final String url, final Bundle params) {
        BaseApp.sInst.post(new BaseTask() {

            String retString;

            @Override
            public void onPostExecute() {
                // A failed request leaves retString null and the reply is dropped; malformed JSON
                // is only printed.
                if (retString != null) {
                    try {
                        JSONObject json = new JSONObject(retString);
                        handleResult(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void doInBackground() {
                try {
                    retString = HttpUtils.postHttpString(url, params);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void handleResult(JSONObject json) throws JSONException {
        // A missing code reads as -1; any non-zero code keeps the old list and timestamp.
        int code = json.optInt("code", -1);
        if (code == 0) {
            JSONArray array = json.getJSONArray("list");
            int count = array.length();

            // The shared list is replaced rather than appended to, so it holds only this reply's
            // items.
            Global.listNews.clear();

            for (int i = 0; i < count; i++) {
                News news = new News();
                news.parse(array.getJSONObject(i));

                Global.listNews.add(news);
                // Only the first entry's timestamp becomes the next lower bound.
                if (i == 0)
                    mTimeStamp = news.timeStamp;
            }

            // mHandler is created with the service, so the notification is built on the thread
            // that constructed it.
            mHandler.obtainMessage(0).sendToTarget();
        }

    }

    /**
     * An empty list posts nothing. The fixed id ID_NOTIFICATION_PUSH means each new notification
     * replaces the previous one.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (Global.listNews.size() == 0) {
                return;
            }

            News news = Global.listNews.get(0);

            mNotification.contentView = new RemoteViews(BaseApp.sInst.getPackageName(),
                    R.layout.widget_notification_push_msg);
            mNotification.contentView.setTextViewText(R.id.notify_textview, news.title);

            // Tapping the notification opens HomeBshiActivity with EXTRA_LAUNCH set to
            // LAUNCH_FROM_NOTIFY.
            Intent intent = new Intent(getBaseContext(), HomeBshiActivity.class);
            intent.putExtra(Constant.EXTRA_LAUNCH, Constant.LAUNCH_FROM_NOTIFY);
            mNotification.contentIntent = PendingIntent.getActivity(BaseApp.sInst, 0, intent, 0);

            mNotificationManager.notify(Constant.ID_NOTIFICATION_PUSH, mNotification);
        }

    };
}
