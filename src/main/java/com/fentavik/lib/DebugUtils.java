/*
 * Builds a one-line resource summary for logging: native heap in megabytes, Java heap used over
 * its maximum, bitmap and tracked-allocation counts, and an app-supplied line once ThisApp has
 * started. The static debugger instance can be replaced through setDebugger by a subclass that
 * overrides populateResourceUsage to add its own lines, which getResourceUsage joins with "; ".
 */
package com.fentavik.lib;

import android.os.Debug;
import android.text.TextUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class DebugUtils {
	
	static protected DebugUtils _debugger = new DebugUtils();
	
	static public DebugUtils debugger() {
		return _debugger;
	}
	
	static public void setDebugger(DebugUtils d) {
		_debugger = d;
	}
	
	public static String getMemoryUsage() {
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(0);
		df.setMinimumFractionDigits(0);
		
		// Heap in use is the allocated total minus its free part; max is the most the VM will grow
		// to.
		float used = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		float max  = Runtime.getRuntime().maxMemory();
		
		final String usedStr = GenericUtils.formatByteSize(Math.round(used)) 
				+ "/" + GenericUtils.formatByteSize(Math.round(max));

		// Bytes to megabytes, e.g. 13,107,200 bytes gives 12.5, printed as "12.5M" before the heap
		// figures.
		float nativeHeapSize = Debug.getNativeHeapAllocatedSize()/(1024 * 1024.0f);
		
		return String.format("%.1fM %s", nativeHeapSize, usedStr);
	}
	
	protected String getBitmapUsage() {
		return String.format("%d bmp, %s",  
				BitmapWrapper.totalBitmaps(),
				MemoryAllocation.tracker()
				);
	}

	protected void populateResourceUsage(List<String> result) {
		result.add(getMemoryUsage());
		result.add(getBitmapUsage());
		if (!ThisApp.isStarted()) return;
		
		String appUsage = ThisApp.instance().getResourceUsageForLog();
		if (appUsage != null) {
			result.add(appUsage);
		}
	}

	public String getResourceUsage() {
		List<String> lines = new ArrayList<String>();
		populateResourceUsage(lines);
		String res = TextUtils.join("; ", lines);
		return res;
	}
	

}
