/*
 * Provides Property subclasses for integer, float, long and boolean values that persist through
 * the static AbsSettingsWrapper. Each overrides readSetting with the matching typed getter and
 * saveSetting with the shared saver; SettingsCore calls these to load and store values. The click
 * and long-click listener properties override neither method. Binding one of them to a setting
 * therefore reaches the base methods, which throw.
 */
package com.fentavik.lib.properties;

import android.view.View;

import com.fentavik.lib.AbsSettingsWrapper;

public class Properties {

	/**
	 * Starts with a null value, as do the float and long variants, until it is set or loaded.
	 */
	public static class IntegerProperty extends Property<Integer>
	{
		@Override 
		public Integer readSetting(String key, Integer defaultValue) {
			return AbsSettingsWrapper.getSettingInt(key, defaultValue);
		}
		
		@Override 
		public void saveSetting(String key, Integer newValue) {
			AbsSettingsWrapper.saveSetting(key, newValue);
		}
	};

	public static class FloatProperty extends Property<Float>
	{
		@Override 
		public Float readSetting(String key, Float defaultValue) {
			return AbsSettingsWrapper.getSettingFloat(key, defaultValue);
		}

		@Override 
		public void saveSetting(String key, Float newValue) {
			AbsSettingsWrapper.saveSetting(key, newValue);
		}
	};

	public static class LongProperty extends Property<Long>
	{

		@Override 
		public Long readSetting(String key, Long defaultValue) {
			return AbsSettingsWrapper.getSettingLong(key, defaultValue);
		}
		
		@Override 
		public void saveSetting(String key, Long newValue) {
			AbsSettingsWrapper.saveSetting(key, newValue);
		}
	};
    public static class BooleanProperty extends Property<Boolean>
    {
        public BooleanProperty() {
            this(false);
        }
        /**
         * The value is always a non-null Boolean here, so toggle can unbox it safely until someone
         * sets null.
         */
        public BooleanProperty(boolean defaultValue) {
            super(defaultValue);
        }
        /**
         * Goes through set, so it needs the UI thread and notifies listeners just like any other
         * change.
         */
        public void toggle() {set(!get());}

		@Override
		public Boolean readSetting(String key, Boolean defaultValue) {
			return AbsSettingsWrapper.getSettingBool(key, defaultValue);
		}
		
		@Override
		public void saveSetting(String key, Boolean newValue) {
			AbsSettingsWrapper.saveSetting(key, newValue);
		}
    }

    static public class OnClickProperty extends Property<View.OnClickListener>
    {
    }

    static public class OnLongClickProperty extends Property<View.OnLongClickListener>
    {
    }
}
