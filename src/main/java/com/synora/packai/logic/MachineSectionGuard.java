/*
 * Decides whether a reply's [Machine] section stays, keeping it only when there is evidence it
 * concerns the focused item. relatesToFocus accepts in order: a blank section, a machine question,
 * an empty focus, the section text naming the focus id or its path, the section's first label line
 * matching that path, or a recipe card that holds the focus item and mentions the machine. Text is
 * compared in lowercase. The label and card tests also strip strings to letters and digits and
 * need at least four such characters. Rejected sections become blank and are logged with the
 * machine label and focus.
 */
package com.synora.packai.logic;

import com.synora.packai.PackAiMod;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Deterministic post-process guard for {@code [Machine]} usage hints.
 *
 * <p>Removes machine sections that have no concrete link to the focused item
 * (section text, machine label or recipe card), unless the question is about machines.
 */
public final class MachineSectionGuard {

    /** Test kill-switch: when false, {@link #filterMachineSection} is a no-op passthrough. */
    static boolean GUARD_ENABLED = true;

    private MachineSectionGuard() {
    }

    /**
     * @param machineSection extracted {@code [Machine]} body (may be blank)
     * @param focusItemId    {@code namespace:path} of the question focus
     * @param question       user question text
     * @param recipeGetText  JEI / RecipeGet block (unused internally)
     * @param cards          recipe cards selected for this turn (may be empty)
     * @return {@code machineSection} when related to the focus, otherwise blank
     */
    public static String filterMachineSection(
            String machineSection,
            String focusItemId,
            String question,
            String recipeGetText,
            List<RecipeCard> cards) {
        // With the switch off, a null section becomes "" and anything else is returned unchanged.
        if (!GUARD_ENABLED) {
            return machineSection == null ? "" : machineSection;
        }
        if (machineSection == null || machineSection.isBlank()) {
            return "";
        }
        if (relatesToFocus(focusItemId, machineSection, question, recipeGetText, cards)) {
            return machineSection;
        }
        // The machine label is computed only for the skip log line.
        String machineName = primaryMachineLabel(machineSection);
        String focus = focusItemId == null ? "" : focusItemId.trim();
        PackAiMod.LOGGER.info("Pack AI machine_section skip reason=unrelated machine={} focus={}",
                machineName, focus);
        return "";
    }

    /** Evidence gate; package-visible for tests. */
    static boolean relatesToFocus(
            String focusItemId,
            String machineSection,
            String question,
            String recipeGetText,
            List<RecipeCard> cards) {
        if (machineSection == null || machineSection.isBlank()) {
            // A blank section counts as related; filterMachineSection has already turned blanks
            // into "", so this only matters for direct callers.
            return true;
        }
        // When PackIndex.isMachineQuestion accepts the question, any section is kept without
        // checking the focus.
        if (PackIndex.isMachineQuestion(question)) {
            return true;
        }
        String focus = focusItemId == null ? "" : focusItemId.trim().toLowerCase(Locale.ROOT);
        if (focus.isEmpty()) {
            // With no focus id there is nothing to compare against, so the section is kept.
            return true;
        }
        String section = machineSection.toLowerCase(Locale.ROOT);
        if (sectionContainsFocus(section, focus)) {
            return true;
        }
        String label = primaryMachineLabel(machineSection).toLowerCase(Locale.ROOT);
        if (!label.isBlank() && machineLabelMatchesFocus(label, focus)) {
            return true;
        }
        if (cards != null) {
            for (RecipeCard card : cards) {
                if (card == null || card.isEmpty()) {
                    continue;
                }
                // The card must hold the focus item in some slot. If no label line was found, that
                // alone is enough; otherwise the card must also name the machine.
                if (cardContainsItemId(card, focus)
                        && (label.isBlank() || cardMentionsMachine(card, label))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Example: for focus "mymod:steel_ingot", the test tries the full id, then "steel_ingot", then
     * "steel ingot". The last two need at least 4 characters, so a tail like "gem" can match only
     * through the full id.
     */
    private static boolean sectionContainsFocus(String sectionLower, String focusLower) {
        if (sectionLower.contains(focusLower)) {
            return true;
        }
        String tail = pathTail(focusLower);
        if (tail.length() >= 4 && sectionLower.contains(tail)) {
            return true;
        }
        String spaced = tail.replace('_', ' ');
        return spaced.length() >= 4 && sectionLower.contains(spaced);
    }

    /**
     * Matches in either direction after stripping to letters and digits. Example: label "Steel
     * Ingot Press" gives "steelingotpress", which contains "steelingot" from "steel_ingot".
     */
    private static boolean machineLabelMatchesFocus(String labelLower, String focusLower) {
        String normLabel = alnumOnly(labelLower);
        String tail = pathTail(focusLower);
        String normPath = alnumOnly(tail);
        if (normPath.length() < 4 || normLabel.length() < 4) {
            return false;
        }
        return normLabel.contains(normPath) || normPath.contains(normLabel);
    }

    /**
     * Returns the first line that is not blank, a bracketed Machine header or a "## " heading. A
     * case-insensitive "JEI:" prefix is stripped, so "jei: Crusher" gives "Crusher".
     */
    private static String primaryMachineLabel(String machineSection) {
        if (machineSection == null) {
            return "";
        }
        for (String line : machineSection.split("\n")) {
            String t = line.trim();
            if (t.isEmpty() || t.equals("[Machine]") || t.equals("【機器】")
                    || t.equals("【机器】") || t.startsWith("## ")) {
                continue;
            }
            if (t.regionMatches(true, 0, "JEI:", 0, 4)) {
                return t.substring(4).trim();
            }
            return t;
        }
        return "";
    }

    private static boolean cardContainsItemId(RecipeCard card, String focusLower) {
        return stackListContains(card.inputs(), focusLower)
                || stackListContains(card.outputs(), focusLower)
                || stackListContains(card.catalysts(), focusLower)
                || stackListContains(card.grid(), focusLower);
    }

    /**
     * The machine matches a catalyst by registry id or display name, or matches the category title
     * in either direction. The length check below rules out matches on labels shorter than 4
     * letters or digits.
     */
    private static boolean cardMentionsMachine(RecipeCard card, String machineLabelLower) {
        String normMachine = alnumOnly(machineLabelLower);
        if (normMachine.length() < 4) {
            return false;
        }
        for (ItemStack stack : card.catalysts()) {
            if (stackNameMatches(stack, normMachine)) {
                return true;
            }
        }
        String cat = card.categoryTitle() == null ? "" : card.categoryTitle().toLowerCase(Locale.ROOT);
        String normCat = alnumOnly(cat);
        return normCat.contains(normMachine) || (!normCat.isEmpty() && normMachine.contains(normCat));
    }

    /**
     * Needs an exact match on the full lowercased namespaced id; path-only matches do not count
     * here.
     */
    private static boolean stackListContains(List<ItemStack> stacks, String focusLower) {
        if (stacks == null) {
            return false;
        }
        for (ItemStack stack : stacks) {
            if (stack == null || stack.m_41619_()) {
                continue;
            }
            String id = stackId(stack);
            if (!id.isEmpty() && id.equals(focusLower)) {
                return true;
            }
        }
        return false;
    }

    private static boolean stackNameMatches(ItemStack stack, String normMachine) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        String id = stackId(stack);
        if (!id.isEmpty() && alnumOnly(id).contains(normMachine)) {
            return true;
        }
        String name = stack.m_41786_().getString().toLowerCase(Locale.ROOT);
        return alnumOnly(name).contains(normMachine);
    }

    private static String pathTail(String id) {
        int colon = id.lastIndexOf(':');
        return colon >= 0 ? id.substring(colon + 1) : id;
    }

    /**
     * Returns "" for stacks that m_41619_ reports as empty, or when the registry yields no key, so
     * callers can test isEmpty.
     */
    private static String stackId(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return "";
        }
        ResourceLocation key = Registry.f_122827_.m_7981_(stack.m_41720_());
        return key == null ? "" : key.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Keeps characters that Character.isLetterOrDigit accepts, so non-Latin letters survive.
     * Example: "Blast-Furnace #2" becomes "blastfurnace2".
     */
    private static String alnumOnly(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                b.append(Character.toLowerCase(c));
            }
        }
        return b.toString();
    }
}
