/*
 * Manages a folder named after the app_name string on external storage, its log, picture, avatar,
 * temp and cache subfolders, a string cache, and serialized objects kept in the app-private
 * "objects" folder. checkDir must succeed first: until then sHomeDir is null, so getHomeDir and
 * every subfolder getter return null. Each subfolder getter creates its folder and a .nomedia
 * subfolder again whenever they are missing. saveCache and readCache name files by the md5 of the
 * given name. clearFolder, getFileSize and clearCache walk folders recursively.
 */
package milo.android.app.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import milo.android.app.base.BaseApp;
import milo.android.app.base.BaseLog;
import milo.android.app.bshi.R;

/**
 * <strong>FileUtils</strong> 文件操作工具类、文件目录管理类
 */
public class FileUtils {

	/** 应用目录 */
	private static String sHomeDir = null;

	/** 保存一些应用文件名目录 */
	private static final String DIR_OBJECTS = "objects";

	/** 日志目录 */
	private static final String DIR_LOG = "log";

	/** 图片目录 */
	private static final String DIR_PIC = "pic";

	/** 头像目录 */
	private static final String DIR_AVATAR = "avatar";
	
	/** 网络缓存目录 */
	private static final String DIR_CACHE = "cache";

	/** 临时目录 */
	private static final String DIR_TMP = "tmp";

	/** 各目录下创建的标记文件夹名 */
	private static final String NO_MEDIA = ".nomedia";

	/**
	 * 检查SD卡是否可用，可用时设置应用目录
	 *
	 * @return the sD目录是否可用
	 */
	public static synchronized boolean checkDir() {
		// Only MEDIA_MOUNTED counts as usable, so a read-only mount also clears sHomeDir.
		String state = android.os.Environment.getExternalStorageState();
		if (!android.os.Environment.MEDIA_MOUNTED.equals(state)) {
			BaseLog.LOGW("sdcard not avaible");
			sHomeDir = null;
			return false;
		} else {
			// Only the path is set here; the folder itself is created later by getHomeDir.
			sHomeDir = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar
					+ BaseApp.sInst.getString(R.string.app_name);
		}
		return true;
	}

	/**
	 * 获取应用目录，在SD卡上。并检查该目录是否存在
	 *
	 * @return the home dir
	 */
	public static String getHomeDir() {
		if (sHomeDir == null) {
			return null;
		}
		File file = new File(sHomeDir);

		// If a plain file sits at the path, it is deleted so mkdirs can make a folder there; the
		// result of mkdirs is ignored, and the exists check below decides the return value.
		if (!file.exists() || !file.isDirectory()) {
			file.delete();
			file.mkdirs();
		}
		if (file.exists()) {
			return sHomeDir;
		}
		return null;
	}

	/**
	 * Apk file.
	 *
	 * @return the string
	 */
	public static String getApkFile() {
		String dir = getHomeDir();
		if (dir == null) {
			return null;
		}
		// Only builds the path; the apk file is neither created nor checked.
		return dir + File.separatorChar + "app.apk";
	}

	/**
	 * 获取日志文件目录，在SD卡上，调用此方法时会检查文件夹是否存在 如果不存在会重新创建。
	 *
	 * @return the log dir
	 */
	public static String getLogDir() {
		String dir = getHomeDir();
		if (dir == null) {
			return null;
		}
		File file = new File(dir + File.separatorChar + DIR_LOG);

		if (!file.exists() || !file.isDirectory()) {
			file.delete();
			file.mkdirs();
		}

		// A ".nomedia" subfolder is created in each media directory; clearFolder with deleteFolder
		// false skips any entry by this name.
		File noMedia = new File(sHomeDir + File.separatorChar + DIR_LOG + File.separatorChar + NO_MEDIA);
		if (!noMedia.exists()) {
			noMedia.mkdirs();
		}

		if (file.exists()) {
			return file.getAbsolutePath();
		}

		return null;
	}

	/**
	 * 获取图片文件目录，在SD卡上，调用此方法时会检查文件夹是否存在 如果不存在会重新创建。
	 *
	 * @return the pic dir
	 */
	public static String getPicDir() {
		String dir = getHomeDir();
		if (dir == null) {
			return null;
		}
		File file = new File(dir + File.separatorChar + DIR_PIC);

		if (!file.exists() || !file.isDirectory()) {
			file.delete();
			file.mkdirs();
		}

		File noMedia = new File(sHomeDir + File.separatorChar + DIR_PIC + File.separatorChar + NO_MEDIA);
		if (!noMedia.exists()) {
			noMedia.mkdirs();
		}

		if (file.exists()) {
			return file.getAbsolutePath();
		}

		return null;
	}

	/**
	 * 获取头像目录
	 *
	 * @return the avatar dir
	 */
	public static String getAvatarDir() {
		// AvatarManager reads and clears this folder, and its .nomedia subfolder is the entry
		// clearFolder keeps when deleteFolder is false.
		String dir = getHomeDir();
		if (dir == null) {
			return null;
		}
		File file = new File(dir + File.separatorChar + DIR_AVATAR);

		if (!file.exists() || !file.isDirectory()) {
			file.delete();
			file.mkdirs();
		}

		File noMedia = new File(sHomeDir + File.separatorChar + DIR_AVATAR + File.separatorChar + NO_MEDIA);
		if (!noMedia.exists()) {
			noMedia.mkdirs();
		}

		if (file.exists()) {
			return file.getAbsolutePath();
		}

		return null;
	}

	/**
	 * 获取临时目录，在SD卡上，调用此方法时会检查文件夹是否存在 如果不存在会重新创建。
	 *
	 * @return the temp dir
	 */
	public static String getTempDir() {
		String dir = getHomeDir();
		if (dir == null) {
			return null;
		}
		File file = new File(dir + File.separatorChar + DIR_TMP);

		if (!file.exists() || !file.isDirectory()) {
			file.delete();
			file.mkdirs();
		}

		File noMedia = new File(sHomeDir + File.separatorChar + DIR_TMP + File.separatorChar + NO_MEDIA);
		if (!noMedia.exists()) {
			noMedia.mkdirs();
		}

		if (file.exists()) {
			return file.getAbsolutePath();
		}

		return null;
	}

	/**
	 * 获取缓存目录，在SD卡上，调用此方法时会检查文件夹是否存在 如果不存在会重新创建。
	 *
	 * @return the cache dir
	 */
	public static String getCacheDir() {
		String dir = getHomeDir();
		if (dir == null) {
			return null;
		}
		File file = new File(dir + File.separatorChar + DIR_CACHE);

		if (!file.exists() || !file.isDirectory()) {
			file.delete();
			file.mkdirs();
		}

		File noMedia = new File(sHomeDir + File.separatorChar + DIR_CACHE + File.separatorChar + NO_MEDIA);
		if (!noMedia.exists()) {
			noMedia.mkdirs();
		}

		if (file.exists()) {
			return file.getAbsolutePath();
		}

		return null;
	}

	/**
	 * 保存内容到cache里。如果文件夹或者文件不存在。将尝试创建。
	 *
	 * @param fileName the file name
	 * @param content the content
	 * @return true, if successful
	 */
	public static boolean saveCache(String fileName, String content) {
		// Hashing turns any name, such as a URL, into one flat file name; the same name always
		// maps to the same file.
		fileName = Utils.md5(fileName);
		// Nothing is saved while the cache directory is unavailable.
		String dir = getCacheDir();
		if (dir == null) {
			return false;
		}
		File file = new File(dir, fileName);
		return saveCache(file, content);
	}

	/**
	 * 保存内容到文件里。如果文件夹或者文件不存在。将尝试创建。
	 *
	 * @param file the file
	 * @param content the content
	 * @return true, if successful
	 */
	public static boolean saveCache(File file, String content) {
		boolean result = false;
		try {
			File parent = file.getParentFile();
			if (!parent.exists()) {
				if (!parent.mkdirs()) {
					return false;
				}
			}
			if (!file.exists()) {
				if (!file.createNewFile()) {
					return false;
				}
			}
			// getBytes uses the default charset, and readCache decodes with the same default
			// through InputStreamReader, so the text comes back unchanged on the same device.
			byte[] by = content.getBytes();
			// Opening the stream truncates the file, so each save replaces the old content instead
			// of appending to it.
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(by, 0, by.length);
			} finally {
				fos.close();
			}
			// Reached only after both the write and the close succeed; an IOException leaves the
			// result false.
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 读取缓存的内容。
	 *
	 * @param fileName the file name
	 * @return the string
	 */
	public static String readCache(String fileName) {
		fileName = Utils.md5(fileName);
		// getCacheDir is not checked here; if it returns null, new File(null, name) treats the
		// hashed name as a relative path.
		File file = new File(getCacheDir(), fileName);
		return readCache(file);
	}

	/**
	 * 读取文件内容，并返回。
	 *
	 * @param file the file
	 * @return the string
	 */
	public static String readCache(File file) {
		String content = null;
		try {
			if (file.exists()) {
				// Reads 1024-char chunks until -1, so a missing file gives null while an empty one
				// gives "".
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				StringBuffer sb = new StringBuffer();
				char[] buf = new char[1024];
				int n;
				try {
					while ((n = br.read(buf)) != -1) {
						sb.append(buf, 0, n);
					}
				} finally {
					br.close();
				}
				content = sb.toString();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return content;
	}

	/**
	 * 根据文件名在objects文件夹中删除该文件
	 *
	 * @param file the file
	 */
	public static void removeObject(String file) {
		if (file != null) {
			// getDir returns the app-private folder, creating it if needed.
			File fileDir = BaseApp.sInst.getDir(DIR_OBJECTS, Context.MODE_PRIVATE);

			String objName = fileDir.getAbsolutePath() + "/" + file;
			File fileObj = new File(objName);
			if (fileObj.exists()) {
				fileObj.delete();
			}
		}
	}

	/**
	 * 将一个序列化的对象，保存到objects目录下
	 *
	 * @param fileName 文件名
	 * @param o 要保存的对象
	 */
	public static void saveObject(String fileName, Object o) {
		if (o != null && fileName != null) {
			// The stored copy is read first, and the write is skipped when it equals(o); a value
			// saved twice unchanged is written only once.
			Object obj = getObject(fileName, o.getClass());
			if (obj == null || !obj.equals(o)) {
				String dir = BaseApp.sInst.getDir(DIR_OBJECTS, Context.MODE_PRIVATE).getAbsolutePath();
				File file = new File(dir + File.separatorChar + fileName);
				if (file.exists()) {
					file.delete();
					file = new File(dir + File.separatorChar + fileName);
				}
				try {
					ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
					try {
						out.writeObject(o);
					} finally {
						out.close();
					}
				} catch (Exception e) {
					// Failures are logged and not thrown, so callers can't tell whether the write
					// happened.
					BaseLog.LOGE(e);
				}
			}
		}
	}

	/**
	 * 从文件中获取一个序列化之后的对象
	 *
	 * @param fileName 文件名
	 * @param claz 对象的class
	 * @return 返回的对象
	 */
	public static Object getObject(String fileName, Class<?> claz) {
		Object result = null;

		String dir = BaseApp.sInst.getDir(DIR_OBJECTS, Context.MODE_PRIVATE).getAbsolutePath();
		File file = new File(dir + File.separatorChar + fileName);

		// A missing path, or a directory at that path, returns null without logging.
		if (!file.isFile()) {

			return null;
		}

		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				result = in.readObject();
			} finally {
				in.close();
			}

			// An object of another class counts as absent, so callers get null instead of a
			// ClassCastException later.
			if (result == null || !claz.isInstance(result)) {

				result = null;
			}

		} catch (Exception e) {
			BaseLog.LOGE(e);
			result = null;
		}

		return result;
	}

	/**
	 * 清空file目录中的文件内容<br/>
	 * deleteFolder 是否同时删除文件夹
	 *
	 * @param file the file
	 * @param deleteFolder the delete folder
	 */
	public static synchronized void clearFolder(File file, boolean deleteFolder) {
		// true removes the target itself, whether a file or a whole tree; false empties a
		// directory but keeps it and its top-level .nomedia entry.
		if (deleteFolder) {
			if (file.isFile()) {
				file.delete();
			} else {
				deleteFileByTraversal(file);
			}
		} else {
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				for (File f : files) {
					// Only a .nomedia entry directly inside the folder is kept; deeper ones are
					// deleted with their parents.
					if (!f.getName().equals(NO_MEDIA)) {
						deleteFileByTraversal(f);
					}
				}
			}
		}
	}

	/**
	 * Clear folder.
	 *
	 * @param path the path
	 * @param deleteFolder the delete folder
	 */
	public static synchronized void clearFolder(String path, boolean deleteFolder) {
		try {
			// A path that does not exist does nothing, and any exception is printed and swallowed.
			File file = new File(path);
			if (file != null && file.exists()) {
				clearFolder(file, deleteFolder);
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	/**
	 * Delete file by traversal.
	 *
	 * @param file the file
	 */
	private static void deleteFileByTraversal(File file) {
		if (file.isFile()) { // 文件直接删除
			file.delete();
		} else if (file != null) { // 文件夹则递归删除文件夹里的文件和文件夹
			File[] files = file.listFiles();
			// The folder is deleted only after its children; File.delete fails on a folder that
			// still has entries, so one child that can't be removed keeps its parent too.
			if (files != null) {
				for (File f : files) {
					deleteFileByTraversal(f);
				}
				file.delete();
			}
		}
	}

	/**
	 * 获取全部缓存的大小 。
	 *
	 * @return the cache size
	 */
	public static long getCacheSize() {
		long len = 0;
		try {
			// If either getter returns null, new File(null) throws NullPointerException; the catch
			// below then reports 0, even when the first folder was already counted.
			len += getFileSize(new File(getCacheDir()));
			len += getFileSize(new File(getPicDir()));
		} catch (Exception e) {
			e.printStackTrace();
			len = 0;
		}
		return len;
	}

	/**
	 * 清空全部缓存。
	 */
	public static void clearCache() {
		try {
			// Deleting the folders also removes their .nomedia subfolders; the next getCacheDir or
			// getPicDir call creates them again.
			clearFolder(new File(getCacheDir()), true);
			clearFolder(new File(getPicDir()), true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets the file size.
	 *
	 * @param file the file
	 * @return the file size
	 */
	public static long getFileSize(File file) {
		if (file == null) {
			return 0;
		}
		long len = 0;
		// Files add their length and folders add the sum of their contents; e.g. a folder with a
		// 100-byte file and a subfolder holding a 50-byte file gives 150.
		if (file.isFile()) {
			len += file.length();
		} else {
			File[] fs = file.listFiles();
			// An unreadable folder, for which listFiles returns null, counts as 0.
			if (fs == null) {
				return len;
			}
			for (int i = 0; i < fs.length; i++) {
				len += getFileSize(fs[i]);
			}
		}
		return len;
	}

}
