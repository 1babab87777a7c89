package com.ws.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Copy helpers for the config objects.
 */
public class CloneUtil
{
    /**
     * A config that copies itself field by field with Object.clone; subclasses copy their arrays and
     * lists on top.
     */
    public static abstract class CloneableConfig implements Cloneable
    {
        @Override
        public Object clone()
        {
            try
            {
                return super.clone();
            }
            catch(CloneNotSupportedException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * A copy of data, or null for null.
     */
    public static byte[] cloneBytes(byte[] data)
    {
        return data == null ? null : data.clone();
    }

    /**
     * A new list holding a clone of each element.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> cloneList(List<T> list)
    {
        List<T> copy = new ArrayList<T>(list.size());
        for(T item : list)
            copy.add((T) ((CloneableConfig) item).clone());
        return copy;
    }
}
