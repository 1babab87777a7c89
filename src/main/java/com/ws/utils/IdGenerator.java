package com.ws.utils;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;

import java.util.Random;

/**
 * Ids for phones and timers.
 */
public class IdGenerator
{
    /** Timer ids 1 and 2 belong to the day and night timers. */
    private static final int FIRST_SEQ = 3;
    private static int seq = FIRST_SEQ + new Random().nextInt(Short.MAX_VALUE - FIRST_SEQ);

    /**
     * A new, valid (non-zero) id.
     */
    public static UniId generate()
    {
        return UniId.create(0);
    }

    /**
     * The next timer id: above 2, up to Short.MAX_VALUE, then again from 3.
     */
    public static synchronized short nextSeq()
    {
        if(seq > Short.MAX_VALUE)
            seq = FIRST_SEQ;
        return (short) seq++;
    }

    /**
     * This phone's own id, which peers address us by.
     */
    public static UniId newId()
    {
        return CoreData.getInstance().userPhone.getId();
    }
}
