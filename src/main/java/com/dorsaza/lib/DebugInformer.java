/*
 * Fills a debug TextView with lines gathered from registered providers whenever refresh() is
 * called and the debug-info setting is on. A memory provider is registered by default, and its
 * tile counts and extra text are static, so any code can update them for every informer.
 */
package com.dorsaza.lib;

import android.app.Activity;
import android.os.Debug;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.fentavik.lib.BitmapWrapper;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;

import java.util.ArrayList;
import java.util.List;

public class DebugInformer {
	private Activity _activity;
	private int _viewId;
	private List<DebugInfoProvider> _providers = new ArrayList<DebugInfoProvider>();
	
	public DebugInformer(Activity activity, int viewId) {
		_activity = activity;
		_viewId = viewId;
		_providers.add(new DebugMemoryInfoProvider());
    }
	
	public static interface DebugInfoProvider {
		void getInfo(List<String> listInfoStrings);
	}
	
	public void addDebugInfoProvider(DebugInfoProvider provider) {
		_providers.add(provider);
	}
	
	/**
	 * This also drops the default memory provider.
	 */
	public void clearDebugInfoProviders() {
		_providers.clear();
	}
	
	/**
	 * Nothing happens if the view is missing or not VISIBLE; providers append lines in
	 * registration order, and the lines are joined with newlines.
	 */
	public void refresh() {
		if (!SettingsWrapperRadarNow.debugIsShowDebugInfo()) {
			return;
		}
		TextView tv = (TextView) _activity.findViewById(_viewId);
		if (tv != null && tv.getVisibility() == View.VISIBLE) {
			ArrayList<String> text = new ArrayList<String>();
			for (DebugInfoProvider provider : _providers) {
				provider.getInfo(text);
			}	
			tv.setText(TextUtils.join("\n", text));
		}
	}
	
	public static class DebugMemoryInfoProvider implements DebugInfoProvider {
		private static int _tilesX = 0;
		private static int _tilesY = 0;
		private static String _extraText = "";
		@Override
		public void getInfo(List<String> list) {
			Runtime.getRuntime().gc();
			// The native heap size in bytes divided by 1048576 gives mebibytes to one decimal, so
			// 52428800 shows as 50.0 M; the extra text is appended with no separator.
			list.add(String.format("Mem: %.1f M, Bitmaps: %d, Tiles: %dx%d%s", (double) ((float) Debug.getNativeHeapAllocatedSize() / 1048576),  BitmapWrapper.totalBitmaps(), _tilesX, _tilesY, _extraText));
		}
		
		public static void setTilesXY(int x, int y, String extra) {
			_tilesX = x;
			_tilesY = y;
			_extraText = extra;
		}
		
	}
}
