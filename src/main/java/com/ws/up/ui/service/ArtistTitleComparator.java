/*
 * Orders MusicInfo objects by the entry lists that Index returns for artist followed by title;
 * refreshPlaylist uses it for its second sort. A new comparator is built for each sort, and its
 * two placeholder entries are reused on every compare call.
 */
package com.ws.up.ui.service;

import java.util.ArrayList;
import java.util.Comparator;

import com.ws.utils.index.Index;

class ArtistTitleComparator
        implements Comparator
{
    final MusicPlayService service;

    ArtistTitleComparator(MusicPlayService musicplayservice)
    {
        service = musicplayservice;
        placeholderA = new Index.Entry();
        placeholderB = new Index.Entry();
    }

    @Override
    public int compare(Object o,
                       Object o1)
    {
        return compareByTitle((MusicInfo) o, (MusicInfo) o1);
    }

    public int compareByTitle(MusicInfo l1,
                              MusicInfo l2)
    {
        int retCode = 0;
        // A null artist or title joins in as the text "null".
        String s1 = l1.artist + l1.title;
        String s2 = l2.artist + l2.title;
        // The lookup results serve as scratch lists. A placeholder may be appended, and both lists
        // are cleared before returning.
        ArrayList c1 = Index.getInstance().lookup(s1);
        ArrayList c2 = Index.getInstance().lookup(s2);
        // A key with no index entries is compared by its raw joined text, held in the reused
        // placeholder.
        if (c1.size() == 0)
        {
            placeholderA.text = s1;
            c1.add(placeholderA);
        }
        if (c2.size() == 0)
        {
            placeholderB.text = s2;
            c2.add(placeholderB);
        }
        int size1 = c1.size();
        int size2 = c2.size();
        int allSize = ((size1 < size2) ? size1 : size2);
        int index = 0;

        while (index < allSize)
        {
            retCode = ((Index.Entry) c1.get(index)).text.compareTo(((Index.Entry) c2.get(index)).text);
            if (0 != retCode)
                break;
            index++;
        }

        // When the shared prefix matches, the key with more entries sorts first: sizes 3 and 2
        // give 2 - 3 = -1.
        if (index == allSize)
            retCode = size2 - size1;
        c1.clear();
        c2.clear();
        return retCode;
    }

    Index.Entry placeholderA;
    Index.Entry placeholderB;
}
