/*
 * Adds string persistence through AbsSettingsWrapper, plus setters that first turn a string
 * resource id or a CharSequence into a String.
 */
package com.fentavik.lib.properties;

import com.fentavik.lib.AbsSettingsWrapper;
import com.fentavik.lib.Rx;

public class StringProperty extends Property<String>
{
    public final void set(int resId) {
        set(Rx.string(resId));
    }

    /**
     * A String argument picks the more specific inherited set(String), so this overload only
     * converts other sequences. A null argument throws.
     */
    public void set(CharSequence sequence) {
        set(sequence.toString());
    }


    @Override 
	public String readSetting(String key, String defaultValue) {
		return AbsSettingsWrapper.getSettingString(key, defaultValue);
	}	
	
	@Override 
	public void saveSetting(String key, String newValue) {
		AbsSettingsWrapper.saveSetting(key, newValue);
	}
};

// vim:et:sw=4
