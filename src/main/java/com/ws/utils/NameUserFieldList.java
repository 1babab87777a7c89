package com.ws.utils;

import java.util.LinkedList;

/**
 * Field list filled in add() order; the "user" field nests UserFieldList.
 */
class NameUserFieldList extends LinkedList {

    final JsonSpec  source;

    NameUserFieldList(JsonSpec source_local) {
        source = source_local;

        add(new JsonSpec.JsonField(false, 0, "name"));
        add(new JsonSpec.JsonField(false, "user", new UserFieldList(this)));
    }
}
