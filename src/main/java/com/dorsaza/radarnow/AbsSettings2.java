/*
 * Keeps one typed setting wrapper per setting name in a map owned by a single shared instance.
 * Each wrapper reads its value through SettingsWrapperRadarNow on the first get() and keeps it in
 * memory from then on, while set() writes through to storage and updates the kept copy. clearCache
 * drops every wrapper, so later lookups build new ones that read storage again.
 */
package com.dorsaza.radarnow;

import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;

import java.util.HashMap;
import java.util.Map;

public class AbsSettings2 {

	/**
	 * Created on the first call to instance() and reused after that.
	 */
	static AbsSettings2 _instance;

	public static AbsSettings2 instance() {
		if (_instance == null)
			_instance = new AbsSettings2();
		return _instance;
	}

	/**
	 * Keyed by name only, so the first caller's default and type stick. A later call with another
	 * default gets the wrapper already stored.
	 */
	Map<String, AbsSetting> cache = new HashMap<String, AbsSetting>();

	/**
	 * Wrappers already held by callers keep their cached values; only new lookups reread storage.
	 */
	public void clearCache() {
		cache.clear();
	}

	public SettingValueInt getSettingInt(String name, int def) {
		// Reads and writes the singleton's map, not this object's, while creation goes through
		// this object's factory method. If the name was first stored as another type, the cast
		// throws ClassCastException.
		SettingValueInt result = (SettingValueInt) instance().cache.get(name);
		if (result == null) {
			result = createSettingInt(name, def);
			instance().cache.put(name, result);
		}
		return result;
	}

	/**
	 * Factory hook that subclasses may override to supply their own wrapper.
	 */
	protected SettingValueInt createSettingInt(String name, int def) {
		return new SettingValueInt(name, def);
	}

	/**
	 * Returns the base type, so callers cast to SettingValueFloat to reach get and set. No cast
	 * happens here, so a mismatched type fails only at the caller.
	 */
	public AbsSetting getSettingFloat(String name, float def) {
		AbsSetting result = instance().cache.get(name);
		if (result == null) {
			result = createSettingFloat(name, def);
			instance().cache.put(name, result);
		}
		return result;
	}

	protected AbsSetting createSettingFloat(String name, float def) {
		return new SettingValueFloat(name, def);
	}

	public SettingValueBoolean getSettingBoolean(String name, boolean def) {
		SettingValueBoolean result = (SettingValueBoolean) instance().cache.get(name);
		if (result == null) {
			result = createSettingBoolean(name, def);
			instance().cache.put(name, result);
		}
		return result;
	}

	protected SettingValueBoolean createSettingBoolean(String name, boolean def) {
		return new SettingValueBoolean(name, def);
	}

	/**
	 * Same as the float lookup: the caller casts the result to SettingValueString.
	 */
	public AbsSetting getSettingString(String name, String def) {
		AbsSetting result = instance().cache.get(name);
		if (result == null) {
			result = createSettingString(name, def);
			instance().cache.put(name, result);
		}
		return result;
	}

	protected AbsSetting createSettingString(String name, String def) {
		return new SettingValueString(name, def);
	}

	// /////////////////////////////////////////

	public static abstract class AbsSetting {
		String _name;
		/**
		 * Stays false until the first get or set.
		 */
		boolean _isCached;

		public AbsSetting(String name) {
			_name = name;
			_isCached = false;
		}
	}

	// /////////////////////////////////////////
	// Int
	// /////////////////////////////////////////

	public static class SettingValueInt extends AbsSetting {

		int _default;
		int _cachedValue;

		public SettingValueInt(String name, int def) {
			super(name);
			_default = def;
		}

		/**
		 * After the first read, values written to storage by other paths are not seen until
		 * clearCache is called and a new wrapper is made.
		 */
		public int get() {
			if (!_isCached) {
				_cachedValue = SettingsWrapperRadarNow.getSettingInt(_name, _default);
				_isCached = true;
			}
			return _cachedValue;
		}

		/**
		 * Marks the value cached after saving, so the next get returns it without a read from
		 * storage.
		 */
		public void set(int value) {
			SettingsWrapperRadarNow.saveSetting(_name, value);
			_isCached = true;
			_cachedValue = value;
		}

	}

	// /////////////////////////////////////////
	// Float
	// /////////////////////////////////////////

	public static class SettingValueFloat extends AbsSetting {

		float _default;
		float _cachedValue;

		public SettingValueFloat(String name, float def) {
			super(name);
			_default = def;
		}

		/**
		 * Same lazy read as the int wrapper, but through getSettingFloat.
		 */
		public float get() {
			if (!_isCached) {
				_cachedValue = SettingsWrapperRadarNow.getSettingFloat(_name, _default);
				_isCached = true;
			}
			return _cachedValue;
		}

		public void set(float value) {
			SettingsWrapperRadarNow.saveSetting(_name, value);
			_isCached = true;
			_cachedValue = value;
		}

	}

	// /////////////////////////////////////////
	// Boolean
	// /////////////////////////////////////////

	public static class SettingValueBoolean extends AbsSetting {

		boolean _default;
		boolean _cachedValue;

		public SettingValueBoolean(String name, boolean def) {
			super(name);
			_default = def;
		}

		/**
		 * Reads through getSettingBool with the default given when the wrapper was made.
		 */
		public boolean get() {
			if (!_isCached) {
				_cachedValue = SettingsWrapperRadarNow.getSettingBool(_name, _default);
				_isCached = true;
			}
			return _cachedValue;
		}

		public void set(boolean value) {
			SettingsWrapperRadarNow.saveSetting(_name, value);
			_isCached = true;
			_cachedValue = value;
		}
	}

	// /////////////////////////////////////////
	// String
	// /////////////////////////////////////////

	public static class SettingValueString extends AbsSetting {

		String _default;
		String _cachedValue;

		public SettingValueString(String name, String def) {
			super(name);
			_default = def;
		}

		/**
		 * A null default can be cached like any other value, and _isCached then stops further
		 * reads.
		 */
		public String get() {
			if (!_isCached) {
				_cachedValue = SettingsWrapperRadarNow.getSettingString(_name, _default);
				_isCached = true;
			}
			return _cachedValue;
		}

		public void set(String value) {
			SettingsWrapperRadarNow.saveSetting(_name, value);
			_isCached = true;
			_cachedValue = value;
		}
	}

}
