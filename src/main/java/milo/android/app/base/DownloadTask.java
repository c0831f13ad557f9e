/*
 * Background BaseTask that fetches one DownloadInfo according to its type: into a file, as bytes,
 * or as a string converted to bytes. It reports through EventHandler. onDownloadOK carries the
 * info and the data, which is null for files; onDownloadFailed carries the info. BaseApp uses both
 * events to clear the URL from its in-flight set.
 */
package milo.android.app.base;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import milo.android.app.model.DownloadInfo;
import milo.android.app.utils.HttpUtils;
import milo.android.app.utils.HttpUtils.NetworkType;
import milo.android.app.utils.Utils;

class DownloadTask implements BaseTask {
	
	private DownloadInfo info;
	
	public DownloadTask(DownloadInfo d) {
		info = d;
	}

	@Override
	public void doInBackground() {
		if(info == null || info.url == null) {
			return;
		}
		
		NetworkType nt = HttpUtils.getNetworkType();
		// With no network it reports failure at once and skips the fetch.
		if(nt == NetworkType.UNKNOWN) {
			//无网络时直接提示下载失败
			EventHandler.notifyEvent(EventHandler.Event.onDownloadFailed,info);
			return;
		}
		
		String url = info.url;
		boolean downOK = false;
		
		// File mode replaces any existing file at filePath before writing. An empty filePath is
		// only logged and ends in the failure event below.
		if(info.type == DownloadInfo.DownType.FILE) {
			if(Utils.emptyString(info.filePath)) {
				BaseLog.LOGW("null dstfile for " + url);
			} else {
				File f = new File(info.filePath);
				OutputStream out = null;
				try {
					if(f.exists()) {
						f.delete();
					}
					
					f.createNewFile();
					
					out = new FileOutputStream(f);
					int statusCode = HttpUtils.getHttp(info, null, out);
					// Only HTTP 200 counts as success; any other status leaves downOK false.
					if(statusCode == 200) {
						EventHandler.notifyEvent(EventHandler.Event.onDownloadOK,info,null);
						downOK = true;
						
						//关闭输出流
						try {
							out.close();
						} catch(Exception e) {
						}
					} else {
						try {
							out.close();
						} catch(Exception e) {
						}
						EventHandler.notifyEvent(EventHandler.Event.onDownloadFailed,info);
					}
				} catch(IOException e) {
					try {
						if(out != null) {
							out.close();
						}
					} catch(Exception e1) {
					}
					// On an I/O error the partial file is deleted.
					f.delete();
					BaseLog.LOGW(e.toString());
				}
			}
		} else if(info.type == DownloadInfo.DownType.BYTES) {
			// downOK is set only after the fetch returns, so an IOException leaves it false.
			try {
				byte[] ret = HttpUtils.getHttpBytes(info);
				downOK = true;
				EventHandler.notifyEvent(EventHandler.Event.onDownloadOK,info,ret);
			} catch(IOException e) {
			}
		} else if(info.type == DownloadInfo.DownType.STRING) {
			try {
				String str = HttpUtils.getHttpString(info.url);
				downOK = true;
				// Converted with the platform default charset.
				byte[] ret = str.getBytes();
				EventHandler.notifyEvent(EventHandler.Event.onDownloadOK,info,ret);
			} catch(IOException e) {
			}
		}
		
		// Shared failure path for every case that left downOK false, including a type other than
		// the three handled.
		if(!downOK) {
			BaseLog.LOGD(String.format("down failed[%s] %s",
					info.type.name(),
					info.url));
			EventHandler.notifyEvent(EventHandler.Event.onDownloadFailed,info);
		} else {
			BaseLog.LOGD(String.format("down ok: %s -> %s",
					info.url,
					info.filePath));
		}
	}
	
	@Override
	public void onPostExecute() {
		
	}
}
