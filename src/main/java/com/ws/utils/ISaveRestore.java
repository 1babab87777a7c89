package com.ws.utils;

import java.util.Map;

/**
 * Objects that can save themselves to and restore themselves from a map.
 */
public interface ISaveRestore {

    /**
     * Saves object to map
     * @param map to save in
     */
    public void save(Map map);

    /**
     * Restores object from map
     * @param map to restore from
     * @return the restored object
     */
    public Object restore(Map map);

}
