/*
 * Part of the local replacement server (see LocalServer): a minimal JSON reader and writer on
 * plain JDK types, so the server runs alone with `java` (objects are LinkedHashMap, arrays are
 * ArrayList, numbers are Long or Double).
 */
package localserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    static Object parse(String text) {
        Json p = new Json(text);
        Object v = p.value();
        p.ws();
        if (p.i != p.s.length()) throw new IllegalArgumentException("trailing data at " + p.i);
        return v;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Object> arr(Object o) {
        return o == null ? new ArrayList<>() : (List<Object>) o;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k + 1 < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    private void ws() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private char next() {
        ws();
        return s.charAt(i);
    }

    private Object value() {
        char c = next();
        if (c == '{' || c == '[') {
            boolean isObj = c == '{';
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            i++;
            if (next() == (isObj ? '}' : ']')) i++;
            else while (true) {
                if (isObj) {
                    next();
                    String k = string();
                    if (next() != ':') throw new IllegalArgumentException("expected : at " + i);
                    i++;
                    m.put(k, value());
                } else {
                    l.add(value());
                }
                char d = next();
                i++;
                if (d == ',') continue;
                if (d != (isObj ? '}' : ']')) throw new IllegalArgumentException("bad JSON at " + i);
                break;
            }
            return isObj ? m : l;
        }
        if (c == '"') return string();
        for (Object lit : new Object[] {true, false, null})
            if (s.startsWith(String.valueOf(lit), i)) {
                i += String.valueOf(lit).length();
                return lit;
            }
        int st = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String num = s.substring(st, i);
        if (num.isEmpty()) throw new IllegalArgumentException("bad JSON at " + st);
        return num.matches("-?\\d+") ? (Object) Long.parseLong(num) : (Object) Double.parseDouble(num);
    }

    private String string() {
        StringBuilder b = new StringBuilder();
        i++; // opening quote
        for (char c; (c = s.charAt(i++)) != '"'; ) {
            if (c != '\\') {
                b.append(c);
                continue;
            }
            char e = s.charAt(i++);
            int at = "nrtbf".indexOf(e);
            if (at >= 0) b.append("\n\r\t\b\f".charAt(at));
            else if (e == 'u') {
                b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                i += 4;
            } else b.append(e);
        }
        return b.toString();
    }

    static String write(Object o) {
        StringBuilder b = new StringBuilder();
        write(b, o);
        return b.toString();
    }

    private static void write(StringBuilder b, Object o) {
        if (o instanceof Map) {
            String sep = "{";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                b.append(sep);
                sep = ",";
                write(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            b.append(sep.equals("{") ? "{}" : "}");
        } else if (o instanceof List) {
            String sep = "[";
            for (Object v : (List<?>) o) {
                b.append(sep);
                sep = ",";
                write(b, v);
            }
            b.append(sep.equals("[") ? "[]" : "]");
        } else if (o == null || o instanceof Number || o instanceof Boolean) {
            b.append(o);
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
