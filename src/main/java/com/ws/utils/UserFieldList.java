package com.ws.utils;

import java.util.LinkedList;

/**
 * Nested field list used for the "user" entry of NameUserFieldList.
 */
class UserFieldList extends LinkedList {

    final NameUserFieldList  outer;

    UserFieldList(NameUserFieldList outer_local) {
        outer = outer_local;

        add(new JsonSpec.JsonField(true, "name", 6));
    }
}
