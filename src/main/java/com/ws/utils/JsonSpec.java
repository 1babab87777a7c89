package com.ws.utils;

import java.util.LinkedList;

/**
 * The fields of a JSON object, as JsonUtil lists them: each has a name and either a value type or a
 * nested list of fields. Nothing reads the lists.
 */
public class JsonSpec
{
    public static class JsonField
    {
        public JsonField(boolean required, String name, int type)
        {
        }

        public JsonField(boolean required, int type, String name)
        {
        }

        public JsonField(boolean required, String name, LinkedList fields)
        {
        }
    }
}
