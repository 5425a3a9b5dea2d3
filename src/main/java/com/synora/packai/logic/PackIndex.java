/*
 * Tests a question for machine words, English by a word-bounded regex and Chinese by substring,
 * for MachineSectionGuard.
 */
package com.synora.packai.logic;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The pack knowledge index. In this build it holds only the question test that
 * {@link MachineSectionGuard} uses to keep a machine section whatever the focus item.
 */
public final class PackIndex {

    /**
     * English machine words as whole words: "machine(s)" and the vanilla stations that
     * {@link MachineLabels} names (crafting table, furnace, blast furnace, smoker, campfire).
     */
    private static final Pattern EN_MACHINE = Pattern.compile(
            "\\b(?:machines?|crafting[ _]tables?|(?:blast[ _])?furnaces?|smokers?|campfires?)\\b");

    /** The same words in Traditional and Simplified Chinese (no word boundaries in Han text). */
    private static final List<String> ZH_MACHINE = List.of(
            "機器", "机器", "機械", "机械", "工作台", "合成台",
            "熔爐", "熔炉", "高爐", "高炉", "煙燻爐", "烟熏炉", "營火", "营火");

    /**
     * True when the question is about machines, so a machine section belongs in the answer even
     * when it names no link to the focus item. Null or blank is false.
     */
    public static boolean isMachineQuestion(String question) {
        if (question == null || question.isBlank()) return false;
        // Lower-casing lets "Blast Furnace" match the English pattern; the Chinese words are
        // unaffected.
        String q = question.toLowerCase(Locale.ROOT);
        // The word boundaries keep "machinery" from matching, while "furnaces" and
        // "crafting_table" both match.
        if (EN_MACHINE.matcher(q).find()) return true;
        for (String w : ZH_MACHINE) {
            // Plain substring search, since Han text has no word boundaries; a question containing
            // 熔爐 anywhere matches.
            if (q.contains(w)) return true;
        }
        return false;
    }
}
