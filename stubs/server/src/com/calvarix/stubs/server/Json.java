/*
 * Part of the replacement API server (stubs/server): writes maps, lists, text, numbers, booleans
 * and null as JSON text.
 */
package com.calvarix.stubs.server;

import java.util.Collection;
import java.util.Map;

class Json {
    /** JSON text kept as it came, such as a container's options. */
    static class Raw {
        final String text;

        Raw(String text) {
            this.text = text;
        }
    }

    static String write(Object o) {
        StringBuilder b = new StringBuilder();
        write(o, b);
        return b.toString();
    }

    private static void write(Object o, StringBuilder b) {
        if (o == null || (o instanceof Double && (((Double) o).isNaN() || ((Double) o).isInfinite()))) {
            b.append("null");
        } else if (o instanceof Raw) {
            b.append(((Raw) o).text);
        } else if (o instanceof Number || o instanceof Boolean) {
            b.append(o);
        } else if (o instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                b.append(sep);
                write(String.valueOf(e.getKey()), b);
                b.append(':');
                write(e.getValue(), b);
                sep = ",";
            }
            b.append('}');
        } else if (o instanceof Collection) {
            b.append('[');
            String sep = "";
            for (Object x : (Collection<?>) o) {
                b.append(sep);
                write(x, b);
                sep = ",";
            }
            b.append(']');
        } else {
            b.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
