package milo.android.app.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * <p>
 * <strong>AvatarManager</strong> 头像管理器<br/>
 * 用户头像管理器
 * </p>
 */
public class AvatarManager {
	/** The Constant TEMP. */
	public static final String TEMP = "temp";

	/**
	 * Gets the avatar default.
	 * 
	 * @return the avatar default
	 */
	public static Bitmap getAvatarDefault(){
		// Returns the first file in the avatar directory that decodes to a live bitmap; null when
		// storage is unavailable, the directory is empty, or nothing decodes.
		String path = FileUtils.getAvatarDir();
		if(path == null)
			return null;
		
		File dir = new File(path);
		if(dir == null || ! dir.exists())
			return null;
		Bitmap bmp = null;
		File[] fs = dir.listFiles();
		if(fs != null && fs.length > 0){
			for(File f:fs){
				bmp = ImageUtils.getFileBmp(f.getAbsolutePath());
				if(bmp != null && ! bmp.isRecycled())
					return bmp;
			}
		}
		return null;
	}
	
	/**
	 * Gets the avatar path.
	 * 
	 * @param name the name
	 * @return the avatar path
	 */
	public static String getAvatarPath(String name){
		return FileUtils.getAvatarDir() + File.separator +  Utils.md5(name) + ".jpg";
	}
	
	/**
	 * Gets the avatar by name.
	 * 
	 * @param name the name
	 * @return the avatar by name
	 */
	public static Bitmap getAvatarByName(String name){
		String path = getAvatarPath(name);
		File f = new File(path);
		if(f == null || ! f.exists())
			return null;
		return ImageUtils.getFileBmp(f.getAbsolutePath());
	}
	
	/**
	 * Save avatar.
	 * 
	 * @param bmp the bmp
	 * @param name the name
	 * @return the string
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static String saveAvatar(Bitmap bmp,String name) throws IOException{
		String dir = FileUtils.getAvatarDir();
		if(dir == null)
			return null;
		
		// Clears every other avatar first (the .nomedia folder is kept), so at most one saved
		// avatar exists at a time.
		FileUtils.clearFolder(dir, false);
		
		String fileName = Utils.md5(name) + ".jpg";
		File f = new File(dir, fileName);
		if (f.exists()) {
			f.delete();
		}
		f.createNewFile();
		FileOutputStream out = new FileOutputStream(f);
		// The file is named .jpg but written as PNG at quality 100; PNG ignores the quality value.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f.getAbsolutePath();
	}
	
	/**
	 * Clear avatar.
	 */
	public static void clearAvatar(){
		clearAvatarExcept(null);
	}
	
	/**
	 * Clear avatar except.
	 * 
	 * @param path the path
	 */
	public static void clearAvatarExcept(String path){
		try {
			File dir = new File(FileUtils.getAvatarDir());
			if(dir == null || ! dir.exists())
				return;
			
			File[] files = dir.listFiles();
			if(files != null && files.length > 0){
				for(File f:files){
					// A null path matches no file, so clearAvatar deletes every plain file;
					// subfolders such as .nomedia are left alone.
					if(f.isFile() && ! f.getAbsolutePath().equals(path))
						f.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
