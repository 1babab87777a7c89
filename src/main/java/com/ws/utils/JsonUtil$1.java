package com.ws.utils;

import java.util.LinkedList;

/**
 * Field list filled in add() order; the "user" field nests JsonUtil$1$1.
 */
class JsonUtil$1 extends LinkedList {

    final JsonSpec  source;

    JsonUtil$1(JsonSpec source_local) {
        source = source_local;

        add(new JsonSpec.JsonField(false, 0, "name"));
        add(new JsonSpec.JsonField(false, "user", new JsonUtil$1$1(this)));
    }
}
