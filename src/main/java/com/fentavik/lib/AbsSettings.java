/*
 * Typed handles over stored preferences, with a per-handle cache. Each AbsSettingValue subclass
 * maps get and set onto the matching AbsSettingsWrapper read and write for its type. The
 * singleton's getSetting creates one handle per key by reflection and keeps it in the cache map,
 * so later requests for the same key return the same handle with its first default. A location
 * setting spreads across four stored entries that share the name as a prefix.
 */
package com.fentavik.lib;

import android.location.Location;
import android.location.LocationManager;

import java.util.HashMap;
import java.util.Map;

public class AbsSettings {
    static AbsSettings _instance;
    /**
     * Keyed by setting name. The handle's class and default are fixed by the first request for
     * that name.
     */
    protected Map<String, AbsSettingValue<?>> cache = new HashMap<>();

    public abstract static class AbsSettingValue<T>{
        String _name;
        T _default;
        boolean _isCached = false;
        T _cachedValue;
        /**
         * _name is the storage key for every read and write, so init has to run before get or set;
         * getSetting does this right after construction.
         */
        public void init(String name, T defVal){
            _name = name;
            _default = defVal;
        }

        protected abstract T getSetting();

        /**
         * Only set turns _isCached on. Before any set, each get reads storage again; after a set,
         * the value comes from memory, and later stored changes or overrides made through
         * AbsSettingsWrapper are not seen until removeValue.
         */
        public T get(){
            if (!_isCached) _cachedValue = getSetting();
            return _cachedValue;
        }

        protected abstract void saveSetting(T value);

        /**
         * Storage is written first, then the cache is refreshed with the same value.
         */
        public void set(T value){
            saveSetting(value);
            _isCached = true;
            _cachedValue = value;
        }

        public boolean isNull(){
            return get()==null;
        }

        /**
         * Checks storage or an override for the key, independent of the cached value.
         */
        public boolean hasValue(){
            return AbsSettingsWrapper.hasSetting(_name);
        }

        /**
         * Clearing the flag makes the next get read storage again, which now yields the default.
         */
        public void removeValue(){
            AbsSettingsWrapper.removeSetting(_name);
            _isCached = false;
        }
    }

    static public class SettingValueBoolean extends AbsSettingValue<Boolean>{
        @Override
        protected Boolean getSetting() {
            return AbsSettingsWrapper.getSettingBool(_name, _default);
        }

        @Override
        protected void saveSetting(Boolean value) {
            AbsSettingsWrapper.saveSetting(_name, value);
        }

        /**
         * Reads the current value and stores its negation, which also caches it.
         */
        public void toggle(){
            set(!get());
        }

    }

    static public class SettingValueString extends AbsSettingValue<String>{
        @Override
        protected String getSetting() {
            return AbsSettingsWrapper.getSettingString(_name, _default);
        }

        @Override
        protected void saveSetting(String value) {
            AbsSettingsWrapper.saveSetting(_name, value);
        }
    }

    static public class SettingValueInt extends AbsSettingValue<Integer>{
        @Override
        protected Integer getSetting() {
            return AbsSettingsWrapper.getSettingInt(_name, _default);
        }

        @Override
        protected void saveSetting(Integer value) {
            AbsSettingsWrapper.saveSetting(_name, value);
        }
    }

    static public class SettingValueLong extends AbsSettingValue<Long>{
        @Override
        protected Long getSetting() {
            return AbsSettingsWrapper.getSettingLong(_name, _default);
        }

        @Override
        protected void saveSetting(Long value) {
            AbsSettingsWrapper.saveSetting(_name, value);
        }
    }

    static public class SettingValueFloat extends AbsSettingValue<Float>{
        @Override
        protected Float getSetting() {
            return AbsSettingsWrapper.getSettingFloat(_name, _default);
        }

        @Override
        protected void saveSetting(Float value) {
            AbsSettingsWrapper.saveSetting(_name, value);
        }
    }

    /**
     * A location is stored as name+"_exists", name+"_lat", name+"_lng" and name+"_acc".
     * Coordinates go through float, so they keep less precision than the double a Location holds.
     */
    static public class SettingValueLocation extends AbsSettingValue<Location>{

        static final public String EXISTS = "_exists";
        static final public String LAT = "_lat";
        static final public String LNG = "_lng";
        static final public String ACC = "_acc";

        @Override
        protected Location getSetting() {
            // Coordinates are read only when the stored flag is true; otherwise the default is
            // returned. The rebuilt Location always carries the network provider name.
            if (AbsSettingsWrapper.getSettingBool(_name+EXISTS, false)){
                Location loc = new Location(LocationManager.NETWORK_PROVIDER);
                loc.setLatitude(AbsSettingsWrapper.getSettingFloat(_name+LAT, 0));
                loc.setLongitude(AbsSettingsWrapper.getSettingFloat(_name+LNG, 0));
                loc.setAccuracy(AbsSettingsWrapper.getSettingFloat(_name+ACC, 0));
                return loc;
            }
            return _default;
        }

        @Override
        protected void saveSetting(Location value) {
            // Saving null writes only exists=false and leaves any earlier coordinates in storage.
            boolean hasValue = value != null;
            AbsSettingsWrapper.saveSetting(_name+EXISTS, hasValue);
            if (hasValue){
                AbsSettingsWrapper.saveSetting(_name+LAT, (float) value.getLatitude());
                AbsSettingsWrapper.saveSetting(_name+LNG, (float) value.getLongitude());
                AbsSettingsWrapper.saveSetting(_name+ACC, value.getAccuracy());
            }
        }

        /**
         * True only when the flag entry is stored and also holds true. hasValue needs only the
         * entry to be present.
         */
        public boolean exists(){
            return hasValue() && AbsSettingsWrapper.getSettingBool(_name+EXISTS, false);
        }

        @Override
        public boolean hasValue() {
            return AbsSettingsWrapper.hasSetting(_name+EXISTS);
        }

        @Override
        public void removeValue() {
            String[] keys = new String[]{
                    EXISTS, LAT, LNG, ACC
            };
            for (String key : keys){
                AbsSettingsWrapper.removeSetting(_name + key);
            }
            _isCached = false;
        }
    }

    public static class SettingValueTimestamp extends SettingValueLong{
        /**
         * Returns false when nothing is stored. A stored time ahead of now counts as passed.
         * Otherwise the elapsed time must be strictly greater than timeAge: stored 1000, now 6000
         * and timeAge 5000 give 5000, which is not greater, so false.
         */
        public boolean isTimePassed(long timeAge){
            if (!hasValue()) return false;
            long now = System.currentTimeMillis();
            long lastTime = get();
            if (lastTime > now) return true;
            return (now-lastTime) > timeAge;
        }

        public boolean isFuture(){
            long now = System.currentTimeMillis();
            long lastTime = get();
            return lastTime > now;
        }

        public void setCurrentTime(){
            set(System.currentTimeMillis());
        }
    }

    /**
     * Created on the first call. The cache map lives on this one object.
     */
    static public AbsSettings instance() {
        if (_instance == null){
            _instance = new AbsSettings();
        }
        return _instance;
    }

    /**
     * Drops all handles, so the next getSetting builds fresh ones with whatever default is then
     * passed.
     */
    public void clearCache(){
        cache.clear();
    }

    /**
     * Always works on the singleton's cache, whichever instance it is called on. The key serves
     * both as the cache key and as the storage name.
     */
    public <DT, S extends AbsSettingValue<?>> S getSetting(Class<S> cl, String key, DT defaultValue){
        AbsSettingValue instance = AbsSettings.instance().cache.get(key);
        if (instance==null){
            try {
                instance = cl.newInstance();
                instance.init(key, defaultValue);
            }catch(Exception e){
                e.printStackTrace();
            }
            AbsSettings.instance().cache.put(key, instance);
        }
        return (S)instance;
    }

    public SettingValueBoolean getSettingBool(String key, Boolean defaultValue){
        return getSetting(SettingValueBoolean.class, key, defaultValue);
    }

    public SettingValueString getSettingString(String key, String defaultValue){
        return getSetting(SettingValueString.class, key, defaultValue);
    }

    public SettingValueTimestamp getSettingTimestamp(String key, Long defaultValue){
        return getSetting(SettingValueTimestamp.class, key, defaultValue);
    }
}
