// Stand-in of Minecraft 1.19.2's Font for the Pack AI build: only the members the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** A fixed-width font: every character is 6 px wide, lines are 9 px high. Draws go to {@link DrawLog}. */
public class Font {
    /** Stand-in: the width of one character. */
    public static final int CHAR_WIDTH = 6;

    /** [lineHeight] */
    public final int f_92710_ = 9;

    /** [width(String)] */
    public int m_92895_(String text) {
        // Every code point counts as 6 px in this stub, unlike Minecraft's font, which uses each
        // glyph's own advance, so narrow letters such as i are counted narrower there.
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    /** [width(FormattedText)] */
    public int m_92852_(FormattedText text) {
        return m_92895_(text.getString());
    }

    /** [width(FormattedCharSequence)] */
    public int m_92724_(FormattedCharSequence text) {
        return m_92895_(text.text());
    }

    /** [plainSubstrByWidth]: the longest prefix no wider than {@code maxWidth}. */
    public String m_92834_(String text, int maxWidth) {
        if (text == null) return "";
        int chars = Math.max(0, maxWidth) / CHAR_WIDTH;
        int count = text.codePointCount(0, text.length());
        return chars >= count ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /**
     * [split]: the text wrapped to {@code maxWidth}: line breaks are kept, words are packed greedily,
     * a word wider than a whole line is cut.
     */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        int maxChars = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String para : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                if (word.isEmpty()) continue;
                while (word.codePointCount(0, word.length()) > maxChars) {
                    // Too long for any line: flush, then cut whole lines off the word.
                    if (line.length() > 0) { out.add(FormattedCharSequence.of(line.toString())); line.setLength(0); }
                    int cut = word.offsetByCodePoints(0, maxChars);
                    out.add(FormattedCharSequence.of(word.substring(0, cut)));
                    word = word.substring(cut);
                }
                if (word.isEmpty()) continue;
                int needed = line.length() == 0 ? 0 : 1;
                if (line.codePointCount(0, line.length()) + needed + word.codePointCount(0, word.length()) > maxChars) {
                    out.add(FormattedCharSequence.of(line.toString()));
                    line.setLength(0);
                    needed = 0;
                }
                if (needed == 1) line.append(' ');
                line.append(word);
            }
            out.add(FormattedCharSequence.of(line.toString()));
        }
        return out;
    }

    /** [draw(PoseStack, String, ...)]: returns the x after the text. */
    public int m_92883_(PoseStack pose, String text, float x, float y, int color) {
        return record(pose, text, x, y, color, false);
    }

    /** [drawShadow(PoseStack, String, ...)] */
    public int m_92750_(PoseStack pose, String text, float x, float y, int color) {
        return record(pose, text, x, y, color, true);
    }

    /** [draw(PoseStack, Component, ...)] */
    public int m_92889_(PoseStack pose, Component text, float x, float y, int color) {
        // The component's styles are dropped in this stub, since only its plain string is
        // recorded; Minecraft draws each styled part with its own colour and formatting.
        return record(pose, text.getString(), x, y, color, false);
    }

    /** [drawShadow(PoseStack, Component, ...)] */
    public int m_92763_(PoseStack pose, Component text, float x, float y, int color) {
        return record(pose, text.getString(), x, y, color, true);
    }

    /** [drawShadow(PoseStack, FormattedCharSequence, ...)] */
    public int m_92744_(PoseStack pose, FormattedCharSequence text, float x, float y, int color) {
        return record(pose, text.text(), x, y, color, true);
    }

    private int record(PoseStack pose, String text, float x, float y, int color, boolean shadow) {
        String s = text == null ? "" : text;
        double sx = pose == null ? x : pose.mapX(x);
        double sy = pose == null ? y : pose.mapY(y);
        DrawLog.add("text " + DrawLog.num(sx) + "," + DrawLog.num(sy) + " \""
                + s.replace("\n", "\\n") + "\" #" + String.format("%06x", color & 0xFFFFFF)
                + (shadow ? " shadow" : ""));
        return (int) x + m_92895_(s) + (shadow ? 1 : 0);
    }
}
