// Stand-in of Minecraft 1.19.2's MutableComponent for the Pack AI build: literal or translatable
// contents plus appended siblings; getString() renders them as plain text.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;      // literal text, or the translation key
    private final Object[] args;    // null for a literal
    private final List<Component> siblings = new ArrayList<>();

    private MutableComponent(String text, Object[] args) {
        this.text = text == null ? "" : text;
        this.args = args;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null);
    }

    static MutableComponent translatable(String key, Object[] args) {
        return new MutableComponent(key, args.clone());
    }

    /** append. */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(args == null ? text : format(Language.m_128107_().m_6834_(text), args));
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    /** Fills %s (in order) and %N$s (by position); %% is a percent sign. Component args give their string. */
    private static String format(String pattern, Object[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                continue;
            }
            char d = pattern.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i++;
            } else if (d == 's') {
                out.append(arg(args, next++));
                i++;
            } else {
                int j = i + 1;
                while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
                if (j > i + 1 && j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') {
                    out.append(arg(args, Integer.parseInt(pattern.substring(i + 1, j)) - 1));
                    i = j + 1;
                } else {
                    // An unknown specifier is kept as a plain percent sign here, and so is a
                    // percent sign at the very end; Minecraft treats both as format errors and
                    // shows the translation unformatted.
                    out.append(c);
                }
            }
        }
        return out.toString();
    }

    private static String arg(Object[] args, int index) {
        // An index past the arguments gives an empty string here and the rest is still formatted;
        // in Minecraft it is a format error, and the whole translation is then shown without any
        // arguments filled in.
        if (index < 0 || index >= args.length) return "";
        Object a = args[index];
        return a instanceof Component comp ? comp.getString() : String.valueOf(a);
    }

    @Override
    public String toString() {
        return getString();
    }
}
