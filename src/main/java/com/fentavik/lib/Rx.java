/*
 * Static access point for strings and device information. String lookups go through a replaceable
 * resource provider, EnglishResourceProvider by default. App metadata goes through a replaceable
 * about provider, DummyAboutProvider by default. It also reads raw resources, builds an
 * English-locale copy of the app resources, and derives sizes from the default display. setR and
 * setAbout replace the providers for every later caller.
 */
package com.fentavik.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.dorsaza.radarnow.util.appcontext.App;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// Provide access to string resources
public class Rx
{
	/**
	 * Built on the first stringEn call and then kept, so later configuration or display changes
	 * are not reflected in it.
	 */
	private static Resources _rEn;

	public static String string(int resId)
	{
		// Goes through the current provider; the base provider's string() delegates to
		// ThisApp.string.
		return r().string(resId);
	}

	public static String format(int resId, Object ... params)
	{
		// Formats with the default locale, so number formatting follows the device settings.
		return String.format(string(resId), params);
	}

	public static String raw(int resId)
	{
		return raw(App.context(), resId);
	}

	/**
	 * Decodes with the platform default charset. On any exception it prints the stack trace and
	 * returns null.
	 */
	public static String raw(Context context, int resId)
	{
		try (InputStream is = context.getResources().openRawResource(resId))
		{
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			return new String(buffer);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Example: ids whose strings are "a" and "b" with delimiter ", " give "a, b"; an empty array
	 * gives an empty string.
	 */
	public static String string(int[] resIds, String delimiter)
	{
		List<String> values = new ArrayList<>();
		for (int resId : resIds)
		{
			values.add(string(resId));
		}

		return TextUtils.join(delimiter, values);
	}

	public static String stringEn(int resId)
	{
		if (_rEn == null)
		{
			// The current configuration is copied so that switching the locale leaves the app's
			// own resources unchanged.
			Configuration configuration =
					new Configuration(App.context().getResources().getConfiguration());

			configuration.locale = new Locale("en");
			DisplayMetrics displayMetrics = new DisplayMetrics();

			//noinspection deprecation
			WindowManager window = (WindowManager) App.context().getSystemService(Context.WINDOW_SERVICE);
			window.getDefaultDisplay().getMetrics(displayMetrics);

			//noinspection deprecation
			_rEn = new Resources(App.context().getResources().getAssets(), displayMetrics, configuration);
		}

		return _rEn.getString(resId);
	}

	public static int getMaximumAdHeight()
	{
		//noinspection deprecation
		WindowManager window = (WindowManager) App.context().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		//noinspection deprecation
		window.getDefaultDisplay().getMetrics(metrics);

		// Ten percent of the display height in pixels, using integer division: a height of 1920
		// gives 192, and 1925 also gives 192.
		return metrics.heightPixels * 10 / 100;
	}

	/**
	 * Subclasses supply resource ids. The title getters resolve those ids through Rx.string, which
	 * uses the provider currently set, not necessarily this instance.
	 */
	public static abstract class AbsResourceProvider
	{
		public String string(int resId)
		{
			return ThisApp.string(resId);
		}

		public String title_yes()
		{
			return Rx.string(title_yes_id());
		}

		public String title_no()
		{
			return Rx.string(title_no_id());
		}

		public String title_ok()
		{
			return Rx.string(title_ok_id());
		}

		public String title_cancel()
		{
			return Rx.string(title_cancel_id());
		}

		public String title_close()
		{
			return Rx.string(title_close_id());
		}

		public String title_enter_text()
		{
			return Rx.string(title_enter_text_id());
		}

		public abstract int title_yes_id();
		public abstract int title_no_id();
		public abstract int title_ok_id();
		public abstract int title_cancel_id();
		public abstract int title_close_id();
		public abstract int title_enter_text_id();
		public abstract int msg_please_share_error_report_id();
		public abstract int msg_share_error_report_id();
		public abstract int msg_oops_id();

		public abstract int ButtonATM_id();
		public abstract int ButtonCalc_id();
		public abstract int single_field_editor_id();
		public abstract int LabelDetails_id();
		public abstract int EditTextField_id();

		/**
		 * No-op by default; subclasses override it to react.
		 */
		public void onCalculatorNotFoundError(Activity context)
		{ }
	}

	public static abstract class AbsAboutProvider
	{
		public abstract String appName();
		public abstract String appCode();
		public abstract String errorEmails();
		public abstract String appVersionFull();
		public abstract String appVersion();

		public String deviceModel()
		{
			return Build.MODEL;
		}

		public Display display()
		{
			//noinspection deprecation
			return ((WindowManager) App.context().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		}

		public DisplayMetrics metrics()
		{
			DisplayMetrics metrics = new DisplayMetrics();
			display().getMetrics(metrics);
			return metrics;
		}

		/**
		 * Width, height, then 'd' and the density: 1080, 1920 and 420 give "1080x1920d420".
		 */
		public static final String SCREEN_RESOLUTION_TEMPLATE = "%dx%dd%d";

		public String getPortraitScreenResolution()
		{
			Display display = display();
			// Taking the smaller side as the width gives the same string in either orientation.
			int width = Math.min(display.getWidth(), display.getHeight());
			int height = Math.max(display.getWidth(), display.getHeight());

			int density = metrics().densityDpi;
			return String.format(SCREEN_RESOLUTION_TEMPLATE, width, height, density);
		}

		public String getScreenResolution()
		{
			Display display = display();
			// Unlike the portrait variant, the order follows the current orientation.
			int width = display.getWidth();
			int height = display.getHeight();

			int density = metrics().densityDpi;
			return String.format(SCREEN_RESOLUTION_TEMPLATE, width, height, density);
		}

		public String diagnosticsText()
		{
			return "";
		}
	}

	/**
	 * Defaults let r() and about() be used before any provider is set.
	 */
	private static AbsResourceProvider _r = new EnglishResourceProvider();
	private static AbsAboutProvider _about = new DummyAboutProvider();

	public static void setR(AbsResourceProvider provider)
	{
		_r = provider;
	}

	public static void setAbout(AbsAboutProvider provider)
	{
		_about = provider;
	}

	public static AbsResourceProvider r()
	{
		return _r;
	}

	public static AbsAboutProvider about()
	{
		return _about;
	}

	public static int getDrawableId(View view, int resId)
	{
		TypedValue outValue = new TypedValue();
		Resources.Theme theme = view.getContext().getTheme();
		// resolveRefs is false, so an attribute that points to a resource keeps TYPE_REFERENCE and
		// holds that resource id in data.
		boolean wasResolved = theme.resolveAttribute(resId, outValue, false);
		
		if (wasResolved && outValue.type == TypedValue.TYPE_REFERENCE)
		{
			resId = outValue.data;
		}
		else
		{
			// -1 marks an attribute that is missing from the theme or is not a reference.
			resId = -1;
		}
		return resId;
	}

	/**
	 * Fixed placeholder metadata returned until setAbout installs a real provider.
	 */
	static class DummyAboutProvider extends AbsAboutProvider
	{
		@Override
		public String appName()
		{
			return "AppName";
		}

		@Override
		public String appCode()
		{
			return "AppCode";
		}

		@Override
		public String errorEmails()
		{
			return "error.reports@mail.example";
		}

		@Override
		public String appVersionFull()
		{
			return "1.0.1";
		}

		@Override
		public String appVersion()
		{
			return "1.0";
		}
	}

	/**
	 * Every id getter returns 0, but the title getters are overridden to return fixed English
	 * text, so they never look up an id.
	 */
	public static final class EnglishResourceProvider extends AbsResourceProvider
	{
		@Override
		public int title_yes_id()
		{
			return 0;
		}

		@Override
		public int title_no_id()
		{
			return 0;
		}

		@Override
		public int title_ok_id()
		{
			return 0;
		}

		@Override
		public int title_cancel_id()
		{
			return 0;
		}

		@Override
		public int title_close_id()
		{
			return 0;
		}

		@Override
		public int title_enter_text_id()
		{
			return 0;
		}

		@Override
		public int msg_please_share_error_report_id()
		{
			return 0;
		}

		@Override
		public int msg_share_error_report_id()
		{
			return 0;
		}

		@Override
		public int msg_oops_id()
		{
			return 0;
		}

		@Override
		public int ButtonATM_id()
		{
			return 0;
		}

		@Override
		public int ButtonCalc_id()
		{
			return 0;
		}

		@Override
		public int single_field_editor_id()
		{
			return 0;
		}

		@Override
		public int LabelDetails_id()
		{
			return 0;
		}

		@Override
		public int EditTextField_id()
		{
			return 0;
		}

		@Override
		public String title_yes()
		{
			return "Yes";
		}

		@Override
		public String title_no()
		{
			return "No";
		}

		@Override
		public String title_ok()
		{
			return "OK";
		}

		@Override
		public String title_cancel()
		{
			return "Cancel";
		}

		@Override
		public String title_close()
		{
			return "Close";
		}

		@Override
		public String title_enter_text()
		{
			return "Enter text";
		}
	}

}
