/*
 * Adds maintenance on top of CacheManager: listing the cache directory, deleting files past their
 * lifetime, and storing text entries as UTF-8. clearOutdatedCache() walks the file names and
 * deletes each one that isOutdated() flags, and it can run on a SafeThread. The string helpers go
 * through the instance's readCache and saveCache with a key.
 */
package com.dorsaza.radarnow.images;

import com.fentavik.lib.SafeThread;
import com.dorsaza.radarnow.cache.CacheKey;
import com.dorsaza.radarnow.cache.CacheManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class SDCardCache extends CacheManager
{
	public SDCardCache() {
	}

	private static final String[] EMPTY_FILE_LIST = new String[0];
	
	public String[] fileListArray() {
		
		String[] fileNames = EMPTY_FILE_LIST;
		
		if (!CacheManager.instance().isCacheable())
			return fileNames;
		
		// File.list() returns null when the directory is missing or cannot be read. That case is
		// handled below.
		fileNames = instance().getCacheDir().list();
		
		if (fileNames == null)
			fileNames = EMPTY_FILE_LIST;
		
		return fileNames;
	}
	
	public void clearOutdatedCache() 
	{
		for (String fileName: fileListArray()) 
		{
			File file = new File(instance().getCacheDir(), fileName);
			if (isOutdated(file, fileName)) {
				file.delete();
			}
		}
	}
	
	public void clearOutdatedCacheInThread()
	{
		new SafeThread() {
			public void run() {
				super.run();
				clearOutdatedCache();
			}
		}.start();
	}
	
	private boolean isOutdated(File file, String fileName) {
		long time = file.lastModified();
		long now = System.currentTimeMillis();
		long duration = CacheKey.getLifeDuration(fileName);
		
		long durationInCache = now - time;
		// An age below zero, meaning a modified time in the future, also counts as outdated.
		// Example: with a lifetime of 600000 ms, a file modified 700000 ms ago is deleted.
		return (durationInCache > duration) || (durationInCache < 0);
	}
	
	
	
	public static String loadCacheString(CacheKey cacheKey) 
	{
		InputStream is = SDCardCache.instance().readCache(cacheKey);
		if (is == null) {
			return null;
		}
			
		final int COPY_BUFFER_LENGTH = 64*1024;

		StringBuilder strb = new StringBuilder();
		
		char[] copybuffer = new char[COPY_BUFFER_LENGTH];
		int count;
		Reader reader = null;
		
		try {
			reader = new InputStreamReader(is, "UTF-8");
			do {
				// Reads up to 64K chars per pass. read() returns -1 at end of stream, which ends
				// the loop.
				count = reader.read(copybuffer, 0, COPY_BUFFER_LENGTH);
				if (count > 0)
					strb.append(copybuffer, 0, count);
			} 
			while (count >= 0);
		} catch (Exception  e) {
			// On a read error, the text read so far is returned rather than null.
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (Exception  e) {
				e.printStackTrace();
			}
		}
		
		return strb.toString();
	}
	
	public static void saveCacheString(CacheKey cacheKey, String originalContent) 
	{
		try {
				// Encoding or save exceptions are printed.
				ByteArrayInputStream is = new ByteArrayInputStream (originalContent.getBytes("UTF-8"));
				instance().saveCache(cacheKey, new BufferedInputStream(is));
			
		} catch (Exception  e) {
			e.printStackTrace();
		}
	}
	
}
