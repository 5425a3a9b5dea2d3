// Stand-in of Minecraft 1.19.2's CompoundTag for the Pack AI build: named values (strings, numbers,
// booleans, nested compounds), enough to give items tags from the world file.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** isEmpty. */
    public boolean m_128456_() { return values.isEmpty(); }

    /** getAllKeys. */
    public Set<String> m_128431_() { return values.keySet(); }

    /** putString. */
    public void m_128359_(String key, String value) { values.put(key, value); }

    /** putInt. */
    public void m_128405_(String key, int value) { values.put(key, value); }

    /** putDouble. */
    public void m_128347_(String key, double value) { values.put(key, value); }

    /** putBoolean (stored as a byte, as the game does). */
    public void m_128379_(String key, boolean value) { values.put(key, (byte) (value ? 1 : 0)); }

    /** put (a nested compound). */
    public void m_128365_(String key, CompoundTag value) { values.put(key, value); }

    /** Stand-in: the raw value of a key (String, Integer, Double, Byte or CompoundTag), null when absent. */
    public Object raw(String key) { return values.get(key); }

    /** copy: a deep copy. */
    public CompoundTag m_6426_() {
        CompoundTag c = new CompoundTag();
        values.forEach((k, v) -> c.values.put(k, v instanceof CompoundTag t ? t.m_6426_() : v));
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag t && t.values.equals(values);
    }

    @Override
    public int hashCode() { return values.hashCode(); }

    /** SNBT-like text, e.g. {type:"mod:a",level:2}. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            // Keys are never quoted; the game quotes a key that has characters other than letters,
            // digits and ._+-.
            sb.append(e.getKey()).append(':');
            Object v = e.getValue();
            if (v instanceof String s) {
                // Always uses double quotes with escapes; the game switches to single quotes when
                // a double quote comes before any single quote.
                sb.append('"').append(s.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            } else if (v instanceof Byte b) {
                sb.append(b).append('b');
            } else if (v instanceof Double d) {
                sb.append(d).append('d');
            } else {
                sb.append(v);
            }
        }
        return sb.append('}').toString();
    }
}
