/*
 * Holds the compiled pattern that marks where a reply's sources footer begins, for code that
 * places text before it. The pattern is multiline, so ^ matches at any line start. The bracketed
 * word sources matches in any case, while the two Chinese headers must match exactly.
 */
package com.synora.packai.logic;

import java.util.regex.Pattern;

/**
 * The sources footer of a reply: a line that starts with {@code [Sources]} (English) or
 * {@code 【來源】}/{@code 【来源】} (Chinese), listing where the answer came from. Post-processors
 * insert their lines before it.
 */
public final class ReplySources {

    /**
     * Finds the start of the footer header. The match takes the line break before the header
     * when there is one, so {@code start()} sits at the end of the text before the footer; a
     * header at the very start of the body matches without one. The header may follow spaces or
     * markdown heading/bold marks on its line.
     */
    public static final Pattern HEADER = Pattern.compile(
            "(?:\\r?\\n)?^[ \\t]*(?:#{1,3}[ \\t]*)?(?:\\*\\*)?(?:\\[(?i:sources)\\]|【來源】|【来源】)",
            Pattern.MULTILINE);

    private ReplySources() {
    }
}
