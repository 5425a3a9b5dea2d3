// Stand-in of Minecraft 1.19.2's FormattedCharSequence for the Pack AI build: only the members the mod calls.
package net.minecraft.util;

/**
 * One line of display text. The real type streams styled code points to a sink; the stand-in, which
 * draws no pixels, keeps the plain text.
 */
@FunctionalInterface
public interface FormattedCharSequence {
    /** Stand-in: the plain text of this sequence. */
    String text();

    /** Stand-in: a sequence holding the given plain text. */
    static FormattedCharSequence of(String text) {
        return new Plain(text == null ? "" : text);
    }

    /** Plain-text sequence; prints as its text. */
    record Plain(String text) implements FormattedCharSequence {
        @Override
        public String toString() {
            return text;
        }
    }
}
