package com.ws.utils;

import java.util.LinkedList;

/**
 * Nested field list used for the "user" entry of JsonUtil$1.
 */
class JsonUtil$1$1 extends LinkedList {

    final JsonUtil$1  outer;

    JsonUtil$1$1(JsonUtil$1 outer_local) {
        outer = outer_local;

        add(new JsonSpec.JsonField(true, "name", 6));
    }
}
