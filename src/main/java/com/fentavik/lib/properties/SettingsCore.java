/*
 * Binds properties to named persistent settings and keeps all properties sharing a name in step.
 * settingOfProperty loads the initial value, subscribes a listener that saves each change and
 * copies it to sibling properties, and then registers the property under the name. A per-name
 * guard set stops those copies from saving and propagating again. notifySettingChanged(String)
 * reloads a setting from storage after it changed elsewhere.
 */
package com.fentavik.lib.properties;

import com.dorsaza.radarnow.util.concurrent.ThreadUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class SettingsCore {

	/**
	 * Weak keys let a bound property be garbage collected without being unbound. The Integer value
	 * carries no meaning. Once every property is collected, the name keeps an empty map.
	 */
	protected Map<String, WeakHashMap<Property<?>, Integer>> 
						propertiesForSetting	= new HashMap<String, WeakHashMap<Property<?>, Integer>>();
	/**
	 * Names whose change is being copied to sibling properties at this moment.
	 */
	protected Set<String> 	savingProperties 	= new HashSet<String>();
	/**
	 * Last default given for each name. A later registration with a different default replaces it.
	 */
	protected Map<String, DefaultValue<?> >
							defaults 			= new HashMap<String, DefaultValue<?>>();
	
	protected static class DefaultValue<T> {
		protected final T value;
		
		public DefaultValue(T value) { this.value = value; }
		
		public void readSettingIntoProperty(String settingName, Property<?> prop) {
			if (prop == null) return;
			@SuppressWarnings("unchecked")
			Property<T> property = (Property<T>) prop;
			property.set(property.readSetting(settingName, value));
		}
	}
	
	public <T> void settingOfProperty(final Property<T> property, final String settingName, T defaultValue)
	{
		ThreadUtils.shouldBeUIThread();
		if (!propertiesForSetting.containsKey(settingName))
			property.set(property.readSetting(settingName, defaultValue));
		else {
			// if we have already registered the same setting (with the same name) for other properties, 
			// let's make the new property read the value from one of them
			Property<?> prop = null;
			// Any live property under this name supplies the value, so a late property picks up
			// the in-memory state rather than storage. If every property was collected the map is
			// empty, and storage is read instead.
			for (Property<?> p : propertiesForSetting.get(settingName).keySet()) {
				prop = p;
				break;
			}
			if (prop != null) { 
				@SuppressWarnings("unchecked")
				Property<T> p = (Property<T>) prop;
				property.set(p.get());
			} else {
				property.set(property.readSetting(settingName, defaultValue));
			}
		}
		defaults.put(settingName, new DefaultValue<T>(defaultValue));
		// Subscribed after the initial set, so loading never writes the value back. Example: A and
		// B are bound to "units" and A.set(2) is called. A saves 2, adds "units" to the guard and
		// sets B to 2. B's own listener sees the guard and returns, so storage is written once.
		property.whenChanged(new Property.OnChangedProperty<T>() {
			@Override
			public void onNewValue(T newValue) {
				if (savingProperties.contains(settingName))
					return;
				property.saveSetting(settingName, newValue);
				notifySettingChanged(settingName, newValue, property);
			}

			// Propagates the new value to the other properties bound to the same setting
			protected <T1> void notifySettingChanged(String settingName, T1 newValue, Property<T1> property)
			{
				savingProperties.add(settingName);
				for (Property<?> prop : propertiesForSetting.get(settingName).keySet()) {
					if (prop == property || prop == null) 
						continue;
					@SuppressWarnings("unchecked")
					Property<T1> prop1 = (Property<T1>) prop;
					prop1.set(newValue);
				}
				savingProperties.remove(settingName);
			}
		});
		if (!propertiesForSetting.containsKey(settingName))
			propertiesForSetting.put(settingName, new WeakHashMap<Property<?>, Integer>());
		propertiesForSetting.get(settingName).put(property, 1);
	}

	/**
	 * Reloads the stored value into the first live property only; that property's listener then
	 * saves it back and copies it to the rest. Does nothing for an unknown name, or when the
	 * reloaded value equals the current one and no force is pending.
	 */
	public void notifySettingChanged(String settingName) {
		DefaultValue<?> def = defaults.get(settingName);
		WeakHashMap<Property<?>, Integer> props = propertiesForSetting.get(settingName);
		if (def != null && props != null) {
			for (Property<?> prop : props.keySet()) {
				if (prop == null) continue;
				def.readSettingIntoProperty(settingName, prop);
				break;
			}
		}
	}
}
