/*
 * Flattens values into a string-keyed Map and reads them back, so ISaveRestore objects can persist
 * and rebuild their state. saveObject dispatches on type: ISaveRestore objects write into a nested
 * map, collections and maps become nested maps holding a size, per-entry class names and indexed
 * keys, and simple values are stored directly. restoreObject mirrors that order, loading class
 * names with Class.forName and no-arg constructors to rebuild entries. Restore failures are logged
 * and swallowed, and the target comes back as passed in. The typed save/restore pairs must match
 * on key and form, e.g. saveLong writes a string that only restoreLong reads.
 */
package com.ws.utils;

import android.util.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Utilities to help implement ISaveRestore.
 *
 */
public class ISRUtil {
    final static private String TAG = ISRUtil.class.getSimpleName();

    /**
     * A null map, a missing key or a stored value of another type all yield defaultValue; a null
     * defaultValue in those cases throws NullPointerException when it is unboxed for the return.
     */
    static final public byte restoreByte(Byte defaultValue, String fromKey, Map inMap) {
        if ((inMap == null) || !inMap.containsKey(fromKey)) {
            return defaultValue;  // no such key
        }
        Byte returnByte = defaultValue;
        Object o = inMap.get(fromKey);
        if ((o instanceof Byte)) {
            returnByte = (Byte) o;
        }
        return returnByte;
    }

    static final public double restoreDouble(Double defaultValue, String fromKey, Map inMap) {
        if ((inMap == null) || !inMap.containsKey(fromKey)) {
            return defaultValue;  // no such key
        }
        Double returnDouble = defaultValue;
        Object o = inMap.get(fromKey);
        if ((o instanceof Double)) {
            returnDouble = (Double) o;
        }
        return returnDouble;
    }

    static final public int restoreInteger(Integer defaultValue, String fromKey, Map inMap) {
        if ((inMap == null) || !inMap.containsKey(fromKey)) {
            return defaultValue;  // no such key
        }
        Integer returnInt = defaultValue;
        Object o = inMap.get(fromKey);
        if ((o instanceof Integer)) {
            returnInt = (Integer) o;
        }
        return returnInt;
    }
    
    /**
     * Reads the decimal string written by saveLong, e.g. 3600000L is stored as "3600000" and
     * parsed back. A value stored as a Long yields the default, and a non-numeric string throws
     * NumberFormatException out of this method.
     */
    static final public long restoreLong(Long defaultValue, String fromKey, Map inMap) {
        if ((inMap == null) || !inMap.containsKey(fromKey)) {
            return defaultValue;  // no such key
        }
        long returnLong = defaultValue;
        Object o = inMap.get(fromKey);
        if (o instanceof String) {
           returnLong = (long) Long.parseLong((String) o);
        }
        return returnLong;
    }

    /**
     * Caller must use the return value: mutable targets (ISaveRestore, Collection, Map) are filled
     * in place and returned, while for Strings and boxed values the stored object itself is
     * returned. Any exception is logged and toObj is returned.
     */
    static final public Object restoreObject(Object toObj, String fromKey, Map inMap) {
    	try {
	        if ((toObj == null) || (inMap == null) || !inMap.containsKey(fromKey)) {
	        	Log.w(TAG, "Bad restore " + fromKey + " >> " + toObj + ", toObj/key/map == null, or key not contained.");
	        	return toObj;
	        }
	        
	        Object o = inMap.get(fromKey);
	        
	        // Checked before Collection and Map, so a type implementing ISaveRestore alongside
	        // either is restored through its own restore method.
	        if ((toObj instanceof ISaveRestore) && (o instanceof Map)) {
	        	restoreSaveRestore((ISaveRestore) toObj, fromKey, inMap);
	        }
	        else if ((toObj instanceof Collection) && (o instanceof Map)) {
	            restoreCollection((Collection) toObj, fromKey, inMap);
	        } 
	        else if ((toObj instanceof Map) && (o instanceof Map)) {
	            restoreMap((Map) toObj, fromKey, inMap);
	        } 
	        else if (toObj.getClass().isInstance(o) && isRestorable(toObj)) {
	        	return o;
	        }
	        else if(isArrayCopyable(toObj) && (inMap.get(fromKey) instanceof String)){
	        	String strArray = arrayToString(toObj, (String)inMap.get(fromKey));
	        	if(strArray != null)
	        		return strArray;
            	else
    	            Log.w(TAG, "skipped a restore " + fromKey + " TYPE[]("+toObj.getClass().getName()+") >> " + toObj + "! It is not a restoreable...");
	        }
        	else
	            Log.w(TAG, "skipped a restore " + fromKey + " >> " + toObj + "! It is not a restoreable...");
        }
        catch (Throwable throwable) {
	        Log.w(TAG, "Bad restore " + fromKey + " >> " + toObj + "with exception: " + throwable);
	        throwable.printStackTrace();
        }
        return toObj;
    }

    static final private String arrayToString(Object array, String name){
    	if(array instanceof boolean[])
    		return null;
    	else if(array instanceof byte[])
    		return Arrays.toString((byte[])array);
    	else if(array instanceof short[])
    		return Arrays.toString((short[])array);
    	else if(array instanceof int[])
    		return Arrays.toString((int[])array);
    	else if(array instanceof long[])
    		return Arrays.toString((long[])array);
    	
    	return null;
    }

    /**
     * Hands the nested map under fromKey to the object's restore and returns what that produces; a
     * non-Map value throws ClassCastException here.
     */
    static final public ISaveRestore restoreSaveRestore(ISaveRestore toObj, String fromKey, Map inMap) {
    	return (ISaveRestore) toObj.restore((Map)inMap.get(fromKey));
    }

    static final private String identityString(String s){
    	return s;
    }
    
    @SuppressWarnings("unchecked")
	static final public Collection restoreCollection(Collection toCollection, String fromKey, Map inMap) {
    	try {
	        Map oldCollMap = (Map) inMap.get(fromKey);
	        if (!oldCollMap.containsKey("collectionSize")) {
	            return toCollection;
	        }
	        // The target is cleared only for a positive size, so a stored size of 0 keeps its old
	        // contents.
	        int collSize = restoreInteger(0, "collectionSize", oldCollMap);
	        if (collSize > 0) {
	            toCollection.clear();
	        }
	        for (int i = 0; i < collSize; i++) {
	            String elemClassNameKey = "elemClassName_" + i;
	            String elemKey = "elem_" + i;
	            // An empty String target lets restoreObject take its same-class branch and return
	            // the stored name; when the name key is absent, Class.forName("") throws
	            // ClassNotFoundException and that element is skipped.
	            String elemClassName = new String();
	            if (oldCollMap.containsKey(elemClassNameKey)) {
	            	elemClassName = identityString((String) restoreObject(elemClassName, elemClassNameKey, oldCollMap));
	            }
	            try{
		            Class elemClass = Class.forName(elemClassName);
		            if (oldCollMap.containsKey(elemKey)) {
		            	toCollection.add(restoreInstance(elemClass, elemKey, oldCollMap));
		            }
	            }catch(ClassNotFoundException | InstantiationException | IllegalAccessException e){
	            	Log.w(TAG, "Failed restore Collection, element class not found: " + elemClassNameKey + "(" + elemKey + "/" + elemClassName + ") in " + fromKey);
	            }
	        }
    	} catch (Throwable throwable) {
	        Log.w(TAG, "Bad restore " + fromKey + " >> " + toCollection + "with exception: " + throwable);
	        throwable.printStackTrace();
        }
        return toCollection;
    }

    @SuppressWarnings("unchecked")
	static final public Map restoreMap(Map toMap, String fromKey, Map inMap) {
    	try {
	        Map oldMapMap = (Map) inMap.get(fromKey);
	        if (!oldMapMap.containsKey("mapSize") || !oldMapMap.containsKey("keyClassName")) {
	            return toMap;
	        }
	        int mapSize = restoreInteger(0, "mapSize", oldMapMap);
	        String keyClassName = identityString((String) oldMapMap.get("keyClassName"));
	        try{
		        Class keyClass = Class.forName(keyClassName);
		        // Computed once because every key uses the same class.
		        boolean isKeyClsCreatable = hasNoArgConstructor(keyClass);
		        if (mapSize > 0) {
		            toMap.clear();
		        }
		        for (int i = 0; i < mapSize; i++) {
		            String keyKey = "key_" + i;
		            String valueKey = "value_" + i;
		            String valueClassNameKey = "valueClassName_" + i;
		            String valueClassName = new String();
		            if (oldMapMap.containsKey(valueClassNameKey)) {
		            	valueClassName = identityString((String) restoreObject(valueClassName, valueClassNameKey, oldMapMap));
		            }
		            try{
		            	Class valueClass = Class.forName(valueClassName);
		            	if (oldMapMap.containsKey(keyKey) && oldMapMap.containsKey(valueKey)) {
		                    Object mapKey = restoreNestedInstance(keyClass, isKeyClsCreatable, keyKey, oldMapMap);
		                    Object mapValue = restoreInstance(valueClass, valueKey, oldMapMap);
		                    if ((mapKey != null) && (mapValue != null)) {
		                    	toMap.put(mapKey, mapValue);
		                    }
		                }
		            }catch(ClassNotFoundException | InstantiationException | IllegalAccessException  e){
		            	Log.w(TAG, "Failed restore Map value, valueClass not found: " + valueClassNameKey + "(" + keyClassName + ") << " + valueKey + "(" + valueClassName + ") in " + fromKey);
		            }
		        }
    		} catch(ClassNotFoundException e){
    			Log.w(TAG, "Failed restore Map key, keyClass not found: " + keyClassName + " in " + fromKey);
    		}
        } catch (Throwable throwable) {
	        Log.w(TAG, "Bad restore " + fromKey + " >> " + toMap + "with exception: " + throwable);
	        throwable.printStackTrace();
        }
        return toMap;
    }

    /**
     * Same pattern as restoreByte: wrong type or missing key gives the default.
     */
    static final public short restoreShort(Short defaultValue, String fromKey, Map inMap) {
        if ((inMap == null) || !inMap.containsKey(fromKey)) {
            return defaultValue;  // no such key
        }
        Short returnShort = defaultValue;
        Object o = inMap.get(fromKey);
        if ((o instanceof Short)) {
            returnShort = (Short) o;
        }
        return returnShort;
    }

    static final public boolean restoreBoolean(Boolean defaultValue, String fromKey, Map inMap) {
        if ((inMap == null) || !inMap.containsKey(fromKey)) {
            return defaultValue;  // no such key
        }
        Boolean returnBoolean = defaultValue;
        Object o = inMap.get(fromKey);
        if ((o instanceof Boolean)) {
            returnBoolean = (Boolean) o;
        }
        return returnBoolean;
    }

	/**
	 * Reads the nested map written by saveArray, iterating the target's length, so stored entries
	 * beyond it are ignored. Each element i goes to restoreObject under fromKey plus "_" plus i,
	 * e.g. "a_2"; the same array is returned.
	 */
	static final public Object[] restoreArray(Object[] toArray, String fromKey, Map inMap) {
    	try {
	        if ((toArray == null) || (inMap == null) || !inMap.containsKey(fromKey)) {
	        	Log.w(TAG, "Bad restore " + fromKey + " >> " + toArray + ", toObj/key/map == null, or key not contained.");
	        	return toArray;
	        }
	        
	        Map arrayMap = (Map) inMap.get(fromKey);
	        for(int i=0; i<toArray.length; i++){
	        	restoreObject(toArray[i], fromKey + "_" + i, arrayMap);
	        }
	        
    	} catch (Throwable throwable) {
	        Log.w(TAG, "Bad restore " + fromKey + " >> " + toArray + "with exception: " + throwable);
	        throwable.printStackTrace();
        }
        
        return toArray;
    }
    
    /**
     * Looks up a public no-arg constructor, then delegates.
     */
    static final private Object restoreInstance(Class<?> cls, String key, Map inMap) throws IllegalAccessException, InstantiationException {
    	boolean isCtorable = hasNoArgConstructor(cls);
    	return restoreNestedInstance(cls, isCtorable, key, inMap);
    }
    
    /**
     * A stored value already of cls (a String or Integer, say) is returned as is. Otherwise a
     * fresh instance is created and filled through restoreObject from the nested map, or set to
     * null when no constructor was found. newInstance failures propagate to the caller, which
     * skips that entry.
     */
    static final private Object restoreNestedInstance(Class<?> cls, boolean isCtorable, String key, Map inMap) throws IllegalAccessException, InstantiationException {
    	Object value = inMap.get(key);
    	if (!cls.isInstance(value)) {
    		value = cls.newInstance();
    		if(isCtorable)
    			value = restoreObject(value, key, inMap);
    		else
    			value = null;
    	}
    	if(value == null){
    		Log.w(TAG, "Failed to instance value("+cls+"): " + value + " from: " + key + " in map");
    	}
    	return value;
    }

    /**
     * getConstructor only finds a public no-arg constructor, so a non-public one counts as missing
     * and is logged.
     */
    static final private boolean hasNoArgConstructor(Class<?> cls) {
    	boolean hasCtor = true;
    	try{
    		cls.getConstructor();
    	} catch(NoSuchMethodException e){
    		hasCtor = false;
    	}
    	if(!hasCtor)
    		Log.w(TAG, "Failed to get Ctor() of class: "+cls.toString());
    	return hasCtor;
    }

    /**
     * Types that saveObject stores unchanged and restoreObject returns directly. A Long passes
     * here and is stored as a Long by saveObject, unlike saveLong's string form.
     */
    static final private boolean isRestorable(Object value) {
    	return ((value instanceof String) || (value instanceof ISaveRestore) || (value instanceof Integer) ||
    			(value instanceof Boolean) || (value instanceof Long)  || (value instanceof Byte) || (value instanceof Short));
    }

    /**
     * The object writes into a fresh map that is nested under key.
     */
    static final public void saveSaveRestore(ISaveRestore fromObj, String key, Map inMap) {
    	Map map = new HashMap();
    	fromObj.save(map);
    	inMap.put(key, map);
    }

    /**
     * A null map or key writes nothing; a null value is stored as a null entry.
     */
    static final public void saveBoolean(Boolean from, String key, Map inMap) {
        if ((inMap != null) && (key != null)) {
            inMap.put(key, from);
        }
    }

    static final public void saveByte(Byte from, String key, Map inMap) {
        if ((inMap != null) && (key != null)) {
            inMap.put(key, from);
        }
    }

    static final public void saveDouble(Double from, String key, Map inMap) {
        if ((inMap != null) && (key != null)) {
            inMap.put(key, from);
        }
    }

    static final public void saveInteger(Integer from, String key, Map inMap) {
        if ((inMap != null) && (key != null)) {
            inMap.put(key, from);
        }
    }
    
    /**
     * Stores the decimal string, not the Long; a null from throws NullPointerException at
     * toString.
     */
    static final public void saveLong(Long from, String key, Map inMap) {
        if ((inMap != null) && (key != null)) {
            inMap.put(key, from.toString());
        }
    }

    /**
     * Dispatch order matches restoreObject: ISaveRestore, Collection, Map, then plain values.
     * Nulls and unsupported types, Double included, are logged and nothing is written.
     */
    static final public void saveObject(Object fromObj, String key, Map inMap) {
        if ((fromObj == null) || (inMap == null) || (key == null)) {
            Log.w(TAG, "Bad save " + key + ", from: " + fromObj + ", fromObj/key/map == null.");
            return;
        }

        if (fromObj instanceof ISaveRestore) {
        	saveSaveRestore((ISaveRestore) fromObj, key, inMap);
        }
        else if (fromObj instanceof Collection) {
            saveCollection((Collection) fromObj, key, inMap);
        } 
        else if (fromObj instanceof Map) {
            saveMap((Map) fromObj, key, inMap);
        } 
        else if (isRestorable(fromObj)) {
        	inMap.put(key, fromObj);
        } 
        else if(isArrayCopyable(fromObj)){
        	String strArray = encodeArray(fromObj);
        	if(strArray != null)
        		inMap.put(key, strArray);
        	else
        		Log.w(TAG, "Failed to save " + key + " TYPE[]("+fromObj.getClass().getName()+") << " + fromObj + "! It is not a saveable...");
        }
        else {
            Log.w(TAG, "Failed to save " + key + " << " + fromObj + "! It is not a saveable...");
        }
    }
    
    static final public void saveShort(Short from, String key, Map inMap) {
        if ((inMap != null) && (key != null)) {
            inMap.put(key, from);
        }
    }

	/**
	 * Writes nothing for an empty collection. Otherwise, e.g. ["a", 5] becomes collectionSize 2,
	 * elemClassName_0 "java.lang.String", elem_0 "a", elemClassName_1 "java.lang.Integer", elem_1
	 * 5. A null element throws NullPointerException at getClass.
	 */
	static final public void saveCollection(Collection from, String key, Map inMap) {
        if (from.isEmpty()) {
        	return;
        }
        Map collMap = new HashMap();
        inMap.put(key, collMap);
        saveInteger(from.size(), "collectionSize", collMap);
        int i = 0;
        for (Object element : from) {
            String elemClassNameKey = "elemClassName_" + i;
            String elemKey = "elem_" + i;
            
            saveObject(element.getClass().getName(), elemClassNameKey, collMap);
            saveObject(element, elemKey, collMap);
            i++;
        }
    }

    static final public void saveMap(Map from, String key, Map inMap) {
        if (from.isEmpty()) {
            return;
        }
        Map mapMap = new HashMap();
        // The nested map is attached before the key check, so a rejected map leaves an empty
        // nested map that restoreMap returns from untouched.
        inMap.put(key, mapMap);
        // Only the first key's class is recorded; keys of other types are still saved but restored
        // with that first class.
        Iterator i = from.keySet().iterator();
        if (i.hasNext()) {
            Object mapKey = i.next();
            if (!isRestorable(mapKey)) {
                return;
            }
            saveObject(mapKey.getClass().getName(), "keyClassName", mapMap);
        }
        saveInteger(from.size(), "mapSize", mapMap);
        int j = 0;
        Iterator iterator = from.keySet().iterator();
        for (;iterator.hasNext(); j++) {
            Object obj = iterator.next();
            String keyKey = "key_" + j;
            String valueKey = "value_" + j;
            String valueClassNameKey = "valueClassName_" + j;

            saveObject(obj, keyKey, mapMap);
            Object mapValue = from.get(obj);
            // A null value throws NullPointerException at getClass.
            saveObject(mapValue.getClass().getName(), valueClassNameKey, mapMap);
            saveObject(mapValue, valueKey, mapMap);
        }
    }

    /**
     * Each element i is saved under key plus "_" plus i in a nested map; null elements are logged
     * and skipped, so restoreArray's index keys still line up.
     */
    static final public void saveArray(Object[] arrayObj, String key, Map inMap) {
    	if ((arrayObj == null) || (inMap == null) || (key == null)) {
            Log.w(TAG, "Bad save " + key + ", from: " + arrayObj + ", fromObj/key/map == null.");
            return;
        }
    	Map arrayMap = new HashMap();
    	for(int i=0; i<arrayObj.length; i++){
    		saveObject(arrayObj[i], key + "_" + i, arrayMap);
    	}
    	
    	inMap.put(key, arrayMap);
    }

    static final private boolean isArrayCopyable(Object obj) {
    	return false;
    }

    static final private String encodeArray(Object obj){
    	String ret = null;
    	if(obj instanceof boolean[])
    		ret = Arrays.toString((boolean[] ) obj);
    	else if(obj instanceof byte[])
    		ret = Arrays.toString((byte[] ) obj);
    	else if(obj instanceof short[])
    		ret = Arrays.toString((short[] ) obj);
    	else if(obj instanceof int[])
    		ret = Arrays.toString((int[] ) obj);
    	else if(obj instanceof long[])
    		ret = Arrays.toString((long[] ) obj);
    	
    	Log.v(TAG, "T[] toString: "+ret);
    	return ret;
    }
}
