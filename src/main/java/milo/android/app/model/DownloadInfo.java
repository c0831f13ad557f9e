/*
 * Plain serializable data holder; the default DownType is FILE and progress notification is off.
 */
package milo.android.app.model;

public class DownloadInfo extends BaseModel {

	private static final long serialVersionUID = 1L;
	
	public static enum DownType {
		FILE,
		FILE_RESUME,
		STRING,
		BYTES
	}
	
	public DownType type = DownType.FILE;
	public String url;
	public String filePath;
	public boolean needNotifyProgress = false;
}
