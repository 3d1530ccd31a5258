/*
 * Parses JSON text of limited size into plain Java values: objects become insertion-ordered maps,
 * arrays become lists, strings become String, true and false become Boolean, null becomes null,
 * and numbers become a Number wrapper holding the literal text. parse creates a single-use parser
 * whose cursor at and token counter are shared by the recursive value and string calls. member and
 * string read results without casts, returning null or an empty string on a type mismatch.
 */
package com.fenrovio.decomp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MccJson {
    /**
     * Keeps the literal digits so callers choose how to convert them, and no precision is lost
     * during parsing.
     */
    static final class Number { final String text; Number(String text) { this.text = text; } }
    private final String text;
    private int at;
    private MccJson(String text) { this.text = text; }
    /**
     * Counts values across the whole document toward the 32,768 cap.
     */
    private int tokens;

    static Object parse(String input) throws IOException {
        // The limit counts chars, not encoded bytes.
        if (input.length() > 262_144) throw new IOException("Metadata exceeds 256 KiB");
        MccJson parser = new MccJson(input);
        Object value = parser.value(0); parser.space();
        // Anything left after the top value and trailing whitespace, as in "{} x", is rejected.
        if (parser.at != input.length()) throw new IOException("Trailing JSON data");
        return value;
    }

    private void space() { while (at < text.length() && " \r\n\t".indexOf(text.charAt(at)) >= 0) at++; }
    private boolean take(char c) { space(); if (at < text.length() && text.charAt(at) == c) { at++; return true; } return false; }
    private void need(char c) throws IOException { if (!take(c)) throw new IOException("Invalid JSON near character " + at); }
    private Object value(int depth) throws IOException {
        // The top value is at depth 0 and each container member at depth + 1, so at most 17
        // nesting levels are accepted.
        if (depth > 16 || ++tokens > 32_768) throw new IOException("Metadata nesting or token limit exceeded");
        space(); if (at == text.length()) throw new IOException("Incomplete JSON");
        char c = text.charAt(at);
        if (c == '"') return string();
        if (take('{')) {
            Map<String, Object> map = new LinkedHashMap<>(); if (take('}')) return map;
            // Duplicate keys are an error rather than the last one winning.
            do { String key = string(); need(':'); if (map.containsKey(key)) throw new IOException("Duplicate metadata key: " + key);
                map.put(key, value(depth + 1)); if (take('}')) return map; need(','); } while (true);
        }
        if (take('[')) {
            List<Object> list = new ArrayList<>(); if (take(']')) return list;
            do { list.add(value(depth + 1)); if (take(']')) return list; need(','); } while (true);
        }
        // A scalar runs to the next delimiter or whitespace; for example, in "12}" the token is
        // "12". An empty token, as in "[,", fails the pattern below.
        int start = at;
        while (at < text.length() && ",]} \r\n\t".indexOf(text.charAt(at)) < 0) at++;
        String token = text.substring(start, at);
        if (token.equals("true")) return Boolean.TRUE;
        if (token.equals("false")) return Boolean.FALSE;
        if (token.equals("null")) return null;
        // The pattern rejects leading zeros such as "01" and a bare "1.", and accepts values such
        // as "-0.5e3".
        if (!token.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?"))
            throw new IOException("Invalid JSON value");
        return new Number(token);
    }
    private String string() throws IOException {
        need('"'); StringBuilder output = new StringBuilder();
        while (at < text.length()) {
            char c = text.charAt(at++);
            // Raw control characters below 0x20 must be escaped inside strings.
            if (c == '"') return output.toString(); if (c < 0x20) throw new IOException("Control character in JSON string");
            if (c != '\\') { output.append(c); continue; }
            if (at == text.length()) break; c = text.charAt(at++);
            switch (c) {
                case '"', '\\', '/' -> output.append(c);
                case 'b' -> output.append('\b'); case 'f' -> output.append('\f');
                case 'n' -> output.append('\n'); case 'r' -> output.append('\r'); case 't' -> output.append('\t');
                case 'u' -> { if (at + 4 > text.length()) throw new IOException("Incomplete Unicode escape"); int code = 0;
                    for (int i = 0; i < 4; i++) { int d = Character.digit(text.charAt(at++), 16); if (d < 0) throw new IOException("Invalid Unicode escape"); code = code * 16 + d; }
                    if (code == 0) throw new IOException("NUL in metadata"); output.append((char) code); }
                default -> throw new IOException("Invalid JSON escape");
            }
        }
        throw new IOException("Unterminated JSON string");
    }
    /**
     * member returns null both for a missing key and for a JSON null value, and string returns ""
     * for anything that is not a String.
     */
    static Object member(Object value, String name) { return value instanceof Map<?, ?> map ? map.get(name) : null; }
    static String string(Object value) { return value instanceof String string ? string : ""; }
}
