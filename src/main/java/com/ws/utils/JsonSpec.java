package com.ws.utils;

import java.util.LinkedList;

/**
 * Describes the fields of a JSON object: each field has a name and either a value type or a nested
 * list of fields.
 */
public class JsonSpec
{
    public static class JsonField
    {
        public final boolean required;
        public final String name;
        public final int type;
        public final LinkedList fields;

        public JsonField(boolean required, String name, int type)
        {
            this.required = required;
            this.name = name;
            this.type = type;
            this.fields = null;
        }

        public JsonField(boolean required, int type, String name)
        {
            this(required, name, type);
        }

        public JsonField(boolean required, String name, LinkedList fields)
        {
            this.required = required;
            this.name = name;
            this.type = 0;
            this.fields = fields;
        }
    }
}
