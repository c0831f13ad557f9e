/*
 * Keeps the latest published app version info, checks the server for it at most once a day unless
 * forced, and downloads the new APK with a progress notification. Version JSON is cached in Config
 * and parsed at construction, so hasNewVersion works before any network check. startDownload
 * registers an event handler that follows the download events for the version URL, updates the
 * notification, and unregisters itself when the download succeeds or fails; once it succeeds, the
 * notification opens the installer.
 */
package milo.android.app.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RemoteViews;

import java.io.File;

import milo.android.app.base.BaseApp;
import milo.android.app.base.BaseTask;
import milo.android.app.base.Constant;
import milo.android.app.base.EventHandler;
import milo.android.app.base.EventHandler.Event;
import milo.android.app.base.Global;
import milo.android.app.bshi.R;
import milo.android.app.model.DownloadInfo;
import milo.android.app.model.VersionInfo;

public class VersionManager {
  private NotificationManager mNotificationManager;
  private Notification mNotification;

  private VersionInfo mVersionInfo = new VersionInfo();
  /**
   * Guards startDownload against starting a second download; cleared only by the success or
   * failure event for this URL.
   */
  private boolean isDownloading;

  /**
   * Single lazily built instance: the holder class is initialised on the first call, which runs
   * the constructor once.
   */
  public static VersionManager get() {
    return InstanceHolder.instance;
  }

  private VersionManager() {
    String versionJson = Config.get().getString(Config.KeyType.versionInfo);
    if (!TextUtils.isEmpty(versionJson)) {
      mVersionInfo.parse(versionJson);
    }
  }

  public VersionInfo getVersionInfo() {
    return mVersionInfo;
  }

  /**
   * Compares the cached server versionCode with the installed one; any lookup error leaves the
   * result false.
   */
  public boolean hasNewVersion() {
    boolean result = false;

    try {
      int currentVersionCode =
          BaseApp.sInst
              .getPackageManager()
              .getPackageInfo(BaseApp.sInst.getPackageName(), 0)
              .versionCode;
      if (mVersionInfo.versionCode > currentVersionCode) {
        result = true;
      } else {
        result = false;
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Unless forced, returns without a network call when the last successful check was less than
   * Global._1day ago. Observers get onVersionCheckedComplete with the force flag whether or not
   * the fetch worked.
   */
  public void checkNewVersion(final boolean force) {
    if (!force) {
      long now = System.currentTimeMillis();
      long lastTime = Config.get().getLong(Config.KeyType.lastUpgradeTime, 0);
      // 一天内只检查一次
      if (now - lastTime < Global._1day) {
        return;
      }
    }

    BaseApp.sInst.post(
        new BaseTask() {
          String retString = null;

          @Override
          public void onPostExecute() {
            if (null == retString) {
              EventHandler.notifyEvent(Event.onVersionCheckedComplete, force);
            } else {
              // The time is stored only after a successful fetch, so a failed one leaves the daily
              // window open and the next call tries again.
              mVersionInfo.parse(retString);
              Config.get().setString(Config.KeyType.versionInfo, retString);
              Config.get().setLong(Config.KeyType.lastUpgradeTime, System.currentTimeMillis());
              EventHandler.notifyEvent(Event.onVersionCheckedComplete, force);
            }
          }

          @Override
          public void doInBackground() {
            try {
              retString = HttpUtils.getHttpString(Constant.URL_VERSION);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });
  }

  public void startDownload() {
    if (!isDownloading) {
      // The notification's progress bar runs from 0 to 100 and starts at 0; updateProgress and the
      // completion methods later re-post under the same notification id.
      mNotification =
          new Notification(
              R.drawable.download,
              BaseApp.sInst.getString(R.string.download_start),
              System.currentTimeMillis());

      mNotification.contentView =
          new RemoteViews(BaseApp.sInst.getPackageName(), R.layout.widget_notification_download);
      mNotification.contentView.setProgressBar(R.id.notify_progressbar, 100, 0, false);

      mNotification.contentIntent = PendingIntent.getActivity(BaseApp.sInst, 0, new Intent(), 0);
      mNotificationManager =
          (NotificationManager) BaseApp.sInst.getSystemService(Context.NOTIFICATION_SERVICE);
      mNotificationManager.notify(Constant.ID_NOTIFICATION_UPDATE, mNotification);

      DownloadInfo dInfo = new DownloadInfo();
      dInfo.filePath = FileUtils.getApkFile();
      dInfo.url = mVersionInfo.url;
      dInfo.type = DownloadInfo.DownType.FILE;
      dInfo.needNotifyProgress = true;
      BaseApp.sInst.doDownload(dInfo);
      isDownloading = true;
      // The handler is registered after the download is queued and stays registered until a
      // success or failure event arrives for the version URL.
      EventHandler.addEventHandler(getEvents(), mEventHandler);
    }
  }

  private EventHandler.Event[] getEvents() {
    return new Event[] {Event.onDownloadProgress, Event.onDownloadOK, Event.onDownloadFailed};
  }

  /**
   * Events for other downloads are ignored by comparing each event's URL with the version URL.
   */
  EventHandler mEventHandler =
      new EventHandler() {
        @Override
        public void onDownloadFailed(DownloadInfo info) {
          if (info.url.equals(mVersionInfo.url)) {
            isDownloading = false;
            removeEventHandler(getEvents(), mEventHandler);
            downLoadFailed();
          }
        }

        @Override
        public void onDownloadOK(DownloadInfo info, Object ret) {
          if (info.url.equals(mVersionInfo.url)) {
            isDownloading = false;
            removeEventHandler(getEvents(), mEventHandler);
            downLoadOk();
          }
        }

        @Override
        public void onDownloadProgress(DownloadInfo info, int progress) {
          if (info.url.equals(mVersionInfo.url)) {
            updateProgress(progress);
          }
        }
      };

  /**
   * Sets the bar and a "N%" label, then re-posts the notification; for example, 42 shows the bar
   * at 42 of 100 with "42%".
   */
  private void updateProgress(int percent) {
    mNotification.contentView.setProgressBar(R.id.notify_progressbar, 100, percent, false);
    mNotification.contentView.setTextViewText(R.id.notify_textview, percent + "%");
    mNotificationManager.notify(Constant.ID_NOTIFICATION_UPDATE, mNotification);
  }

  private void downLoadOk() {
    // 下载完成
    mNotificationManager.cancel(Constant.ID_NOTIFICATION_UPDATE);
    Uri uri = Uri.fromFile(new File(FileUtils.getApkFile()));
    Intent installIntent = new Intent(Intent.ACTION_VIEW);
    installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
    mNotification.tickerText = BaseApp.sInst.getString(R.string.download_ok);
    mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
    mNotification.contentIntent =
        PendingIntent.getActivity(BaseApp.sInst, 0, installIntent, 0);
    mNotificationManager.notify(Constant.ID_NOTIFICATION_UPDATE, mNotification);
  }

  private void downLoadFailed() {
    // 下载失败
    mNotificationManager.cancel(Constant.ID_NOTIFICATION_UPDATE);
    mNotification.tickerText = BaseApp.sInst.getString(R.string.download_failure);
    mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
    mNotificationManager.notify(Constant.ID_NOTIFICATION_UPDATE, mNotification);
  }

  private static class InstanceHolder {
    /**
     * Built when InstanceHolder is first loaded, which happens only through get().
     */
    public static VersionManager instance = new VersionManager();
  }
}
