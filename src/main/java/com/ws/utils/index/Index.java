package com.ws.utils.index;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Sort keys for names: one entry per letter or digit, compared case-insensitively; other characters
 * are skipped.
 */
public class Index
{
    private static final Index instance = new Index();

    public static Index getInstance()
    {
        return instance;
    }

    public static class Entry
    {
        public String text;

        public Entry()
        {
        }
    }

    /**
     * A new list, which the caller may change, of the entries of text in order.
     */
    public ArrayList lookup(String text)
    {
        ArrayList<Entry> entries = new ArrayList<Entry>();
        for(int i = 0; i < text.length(); )
        {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if(!Character.isLetterOrDigit(cp))
                continue;
            Entry entry = new Entry();
            entry.text = new String(Character.toChars(cp)).toUpperCase(Locale.ROOT);
            entries.add(entry);
        }
        return entries;
    }
}
