/*
 * Static helpers shared across the app cover string emptiness checks, bitmap encoding and
 * downsampled decoding, file copying and collision-free naming, external-storage state and paths,
 * and locale switching. The methods keep no state between calls, with one exception:
 * changeLanguage replaces the JVM default locale, and getCurrentLanguage reports that locale
 * afterwards. The public static fields at the end are mutable values shared across the whole
 * process.
 */
package com.quasavo.excelcontacts;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class CommonUtil
{
	public static int appIcon = R.mipmap.icon;

	/**
	 * Encodes as JPEG at quality 100, so the bytes are still lossy and any alpha channel is
	 * dropped.
	 */
	public static byte[] Bitmap2Bytes(Bitmap bm)
	{
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
	}
		
	/**
	 * Null and the zero-length string count as empty, but whitespace such as " " does not.
	 */
	public static Boolean isEmpty(String s)
	{
		if (s == null)
			return true;
		
		if (s.length() == 0)
			return true;
		
		return false;
	}

	public static Boolean isNotEmpty(String s)
	{
		return !isEmpty(s);
	}
	
	public static String emptyIfNull(String s)
	{
		return s != null ? s : "";
	}
	
   /**
    * Decodes in two passes over the file: first the bounds only, then the pixels at the chosen
    * sample size. An IOException, including a missing file, is swallowed and gives null.
    */
   public static Bitmap decodeFile(File f, int requiredSize) 
	{
		Bitmap b = null;

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, options);
			fis.close();

			// Sample size is the power of two that brings the larger side closest to requiredSize
			int scale = 1;
			// Example: a 1000x600 image with requiredSize 300 gives a ratio of 0.3, and
			// log(0.3)/log(0.5) ≈ 1.74 rounds to 2. The scale is then 4, which decodes to about
			// 250x150. Images already within requiredSize keep scale 1.
			if (options.outHeight > requiredSize || options.outWidth > requiredSize) {
				scale = (int) Math.pow(2, (int) Math.round(Math.log(requiredSize
						/ (double) Math.max(options.outHeight, options.outWidth))
						/ Math.log(0.5)));
			}

			// New options clear inJustDecodeBounds so that this pass returns a bitmap. The stream
			// is reopened because the first pass consumed it.
			options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis, null, options);
			fis.close();
		} catch (IOException e) {
		}
		return b;
	}
   
   /**
    * Values below 1024 are printed raw with KB. Values below 1048576 are divided by 1024, so 2048
    * gives "2.00 MB". Larger values are divided by 1048576. String.format uses the default locale,
    * so the decimal separator may be a comma.
    */
   public static String storage2String(long length) {
	    if (length < 1024) {
	    	return String.format("%d KB", length);
	    } else if (length < 1024 * 1024) {
	    	return String.format("%.2f MB", (double)length / 1024.0);
	    } else {
	    	return String.format("%.2f GB", (double)length / 1048576.0);
	    }
	}

	/**
	 * Copies in 1024-byte chunks, creating or truncating dstPath. The nested finally blocks close
	 * both streams even if a read or write fails, and any IOException becomes false.
	 */
	public static Boolean copyFile(String srcPath, String dstPath) {
		File srcFile = new File(srcPath);

		try {
			InputStream in = new BufferedInputStream(new FileInputStream(srcFile));
			try {
				OutputStream out = new FileOutputStream(dstPath);
				try {
					byte[] buff = new byte[1024];
					int read = 0;
					while ((read = in.read(buff)) != -1) {
						out.write(buff, 0, read);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * True only for a read-write mount; a read-only mount gives false here and true in
	 * isExternalStorageReadOnly.
	 */
	public static boolean isExternalStorageAvailable() {
	    String state = Environment.getExternalStorageState();
	 
	    if (state.equals(Environment.MEDIA_MOUNTED)) {
	        return true;
	    }
	    return false;
	}
	 
	public static boolean isExternalStorageReadOnly() {
	    String state = Environment.getExternalStorageState();
	 
	    if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        return true;
	    }
	    return false;
	}

	/**
	 * Returns the default language code, except for Chinese: exactly zh_CN gives zh-Hans, and any
	 * other zh locale, such as zh_TW, gives zh-Hant.
	 */
	public static final String getCurrentLanguage()
	{
		String lang = Locale.getDefault().getLanguage();
		
		if (lang.equalsIgnoreCase("zh"))
		{
			if (Locale.getDefault().toString().equalsIgnoreCase("zh_CN"))
			{
				return "zh-Hans";
			}
			else
			{
				return "zh-Hant";
			}
		}		
		
		return lang;
	}

	/**
	 * From API 30 the app's own Documents directory replaces the shared root. The result always
	 * ends in a slash, so a file name can be appended directly.
	 */
	public static final String getExternalStoragePath(Context context) {
		
		String path = Environment.getExternalStorageDirectory().getPath();
		
		if (android.os.Build.VERSION.SDK_INT >= 30)
			path = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getPath();
		
		if (!path.endsWith("/"))
			path = path + "/";
		
		return path;
	}
	
	/**
	 * If the name is taken, inserts " (n)" before the last extension, with n counting up from 2.
	 * For example, when list.xlsx and list (2).xlsx both exist, the result is list (3).xlsx. A
	 * name with no dot, such as notes, becomes notes (2).
	 */
	public static final String ununsedFileNameInPath(String fileNameWithExt, File dir)
	{
		File f = new File(dir, fileNameWithExt);
		
		if (!f.exists())
			return fileNameWithExt;
		
		String []strLl = fileNameWithExt.split("[.]");
		
		String desiredExt = "";
		String fileName = fileNameWithExt;
		String separater = "";
		if (strLl.length <= 1)
		{
			desiredExt = "";
		}
		else
		{
			desiredExt = strLl[strLl.length - 1];
			// Only the last dot splits the name, so archive.tar.gz gives the base archive.tar and
			// the extension gz.
			fileName = fileNameWithExt.substring(0, fileNameWithExt.length() - desiredExt.length() - 1);
			separater = ".";
		}
		
		int i = 2;
		while (true)
		{
			String tmpFileNameWithExt = fileName + " (" + i + ")" + separater + desiredExt;
			f = new File(dir, tmpFileNameWithExt);
			if (!f.exists())
				return tmpFileNameWithExt;
			i++;
		}
	}	
	
    /**
     * Checks only the top level and stops at the first plain file whose name ends with any filter.
     * Names starting with a dot or with LOST are skipped, as are directories. A path that is not a
     * readable directory makes listFiles return null, which gives false.
     */
    public static final Boolean existFilesInStorage(File storageDir, String[] filters)
    {
        Boolean exist = false;
        
        if (storageDir.listFiles() == null)
        	return false;
        
    	for (File f : storageDir.listFiles())
    	{
    		if (f.getName().startsWith(".") || f.getName().startsWith("LOST") || f.isDirectory())
    		{
    			continue;
    		}	
    		
    		String backupFileName = f.getName();
			for (String filter : filters)
			{
				if (backupFileName.endsWith(filter))
				{
					exist = true;
					break;
				}
			}
			if (exist)
				break;
    	}
    	
    	return exist;
    }
    
    /**
     * Matches only exactly /, /storage or /mnt, ignoring case; /mnt/ with a trailing slash does
     * not match.
     */
    public static boolean isStorageRootPath(String path) {
        if (path.equalsIgnoreCase("/"))
            return true;
        else if (path.equalsIgnoreCase("/storage"))
            return true;
        else if (path.equalsIgnoreCase("/mnt"))
            return true;
        return false;
    }
    
    public static boolean isLite(Context context)
	{
		return context.getPackageName().toLowerCase().endsWith("lite");
	}
    
    /**
     * Looks up a PendingIntent without creating one, using the schedule ID cast to int as the
     * request code. Two IDs that share their low 32 bits therefore collide. API 31 and later
     * require a mutability flag.
     */
    public static boolean backupScheduleIsPending(Context context, long scheduleID)
	{
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent cancelIntent = new Intent(context, BackupScheduleService.class);

		// FLAG_NO_CREATE only looks up an existing pending intent, so null means nothing is scheduled
		PendingIntent p = null;
        int requestCode = (int)scheduleID;
		if (android.os.Build.VERSION.SDK_INT >= 31)
			p = PendingIntent.getService(context, requestCode, cancelIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
		else
			p = PendingIntent.getService(context, requestCode, cancelIntent, PendingIntent.FLAG_NO_CREATE);
		
		if (p == null)
		{ 
			return false;
		}
			
		return true;
	}
    
    public static String forcedLanguage = null;
    
    /**
     * Accepts a two-letter code such as fr, or a language and region joined by one underscore or
     * hyphen, such as zh_TW or pt-BR. Empty input, one letter, or shapes such as fil or a_b_c
     * return with no change. Only resources loaded after the update use the new locale.
     */
    public static void changeLanguage(Activity a, String newLanguage)
	{
		if (newLanguage.equalsIgnoreCase(""))
			return;
		
		if (newLanguage.length() < 2)
			return;
		
		Locale locale;
		
		if (newLanguage.length() == 2)
		{
			locale = new Locale(newLanguage);
		}
		else
		{
			String[] locales = newLanguage.split("_");
			if (locales.length == 1)
			{
				locales = newLanguage.split("-");
			}
			if (locales.length != 2)
				return;			
			locale = new Locale(locales[0], locales[1]);
		}	    
		
		Locale.setDefault(locale);
	    Configuration config = new Configuration();
	    config.locale = locale;
	    a.getResources().updateConfiguration(config, a.getResources().getDisplayMetrics());	    
	}
    
    /**
     * Same parsing and effect as the Activity overload, applied to the service's resources.
     */
    public static void changeLanguage(Service s, String newLanguage)
	{
		if (newLanguage.equalsIgnoreCase(""))
			return;
		
		if (newLanguage.length() < 2)
			return;
		
		Locale locale;
		
		if (newLanguage.length() == 2)
		{
			locale = new Locale(newLanguage);
		}
		else
		{
			String[] locales = newLanguage.split("_");
			if (locales.length == 1)
			{
				locales = newLanguage.split("-");
			}
			if (locales.length != 2)
				return;			
			locale = new Locale(locales[0], locales[1]);
		}	    
		
		Locale.setDefault(locale);
	    Configuration config = new Configuration();
	    config.locale = locale;
	    s.getResources().updateConfiguration(config, s.getResources().getDisplayMetrics());	    
	}    
	
	public static String licenseKey;

	public static boolean hasUpgradedToProFeature = false;
	public static boolean upgradedToPro = false;
	
	public static boolean dontAllowDropbox = false;
	public static boolean dontAllowGoogleDrive = false;
	public static boolean dontAllowBox = false;
	
	public static AdPresentHelper adPresentHelper = null;
	
	public static Boolean gotoViewSchedule = false;
}
