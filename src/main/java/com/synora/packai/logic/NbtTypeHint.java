/*
 * Adds one localized hint line telling the reader which typed ingredient a recipe output needs.
 * sliceFromCard reads a card's first output qualifier from NbtQualifier and the names of qualified
 * input stacks. contextFromCards merges these slices across cards. ensure then inserts the line
 * from ReplyLang into the reply unless the reply already mentions it. The line goes after the
 * first numbered step, and when a ReplySources header is found it goes in the text before that
 * header.
 */
package com.synora.packai.logic;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.item.ItemStack;

/**
 * Short hint line naming the NBT type an ingredient needs for a typed recipe output.
 */
public final class NbtTypeHint {

    /** Skip hint when reply already mentions a variant ingredient and output type. */
    static boolean MENTION_GUARD_ENABLED = true;

    /**
     * Matches lines such as "1. Mix" or "  2) Add"; a bare "3." with nothing after it does not
     * match.
     */
    private static final Pattern NUMBERED_STEP_LINE =
            Pattern.compile("^[ \\t]*\\d+[.)][ \\t]+\\S");

    private NbtTypeHint() {
    }

    /** Ingredient names and output qualifier; empty when no hint applies. */
    public record TypeMatchContext(List<String> ingredientNames, String outputQualifier) {
        /**
         * Callers detect "no hint" through the blank qualifier or the empty name list.
         */
        public static TypeMatchContext empty() {
            return new TypeMatchContext(List.of(), "");
        }
    }

    /** Build context from cards whose output and inputs carry type qualifiers. */
    public static TypeMatchContext contextFromCards(List<RecipeCard> cards) {
        if (cards == null || cards.isEmpty()) {
            return TypeMatchContext.empty();
        }
        // The set removes duplicate names and keeps first-seen order. outQ comes from the first
        // qualifying card only, yet names gather from every qualifying card. Example: card A typed
        // "Speed" and card B typed "Power" give outQ "Speed" with both cards' ingredient names.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        String outQ = "";
        for (RecipeCard card : cards) {
            TypeMatchContext slice = sliceFromCard(card);
            if (slice.outputQualifier().isEmpty()) {
                continue;
            }
            if (outQ.isEmpty()) {
                outQ = slice.outputQualifier();
            }
            names.addAll(slice.ingredientNames());
        }
        if (outQ.isEmpty() || names.isEmpty()) {
            return TypeMatchContext.empty();
        }
        return new TypeMatchContext(List.copyOf(names), outQ);
    }

    /** Per-card context slice. */
    static TypeMatchContext sliceFromCard(RecipeCard card) {
        if (card == null) {
            return TypeMatchContext.empty();
        }
        ItemStack output = primaryOutputStack(card);
        // ItemResolver.hasVariantData gates the output before any tooltip scan.
        if (!ItemResolver.hasVariantData(output)) {
            return TypeMatchContext.empty();
        }
        String outType = NbtQualifier.qualifier(output);
        if (outType.isEmpty()) {
            return TypeMatchContext.empty();
        }
        List<String> names = new ArrayList<>();
        // Only inputs that carry their own qualifier count. Their display names are stripped of
        // formatting codes through Plainify.stripMcFormat.
        List<ItemStack> inputs = card.layoutInputStacks();
        if (inputs == null) {
            return TypeMatchContext.empty();
        }
        for (ItemStack st : inputs) {
            if (st == null || st.m_41619_() || NbtQualifier.qualifier(st).isEmpty()) {
                continue;
            }
            String matName = Plainify.stripMcFormat(st.m_41786_().getString());
            if (matName != null && !matName.isBlank()) {
                names.add(matName.trim());
            }
        }
        if (names.isEmpty()) {
            return TypeMatchContext.empty();
        }
        return new TypeMatchContext(names, outType);
    }

    public static String ensure(
            String body,
            List<String> ingredientNames,
            String outputQualifier,
            String lang) {
        // Each early return gives the body unchanged, with null turned into "".
        if (outputQualifier == null || outputQualifier.isBlank()) {
            return body == null ? "" : body;
        }
        if (ingredientNames == null || ingredientNames.isEmpty()) {
            return body == null ? "" : body;
        }
        List<String> ingredients = new ArrayList<>();
        for (String name : ingredientNames) {
            if (name != null && !name.isBlank()) {
                ingredients.add(name.trim());
            }
        }
        if (ingredients.isEmpty()) {
            return body == null ? "" : body;
        }
        if (MENTION_GUARD_ENABLED && replyAlreadyMentions(body, ingredients, outputQualifier)) {
            return body == null ? "" : body;
        }
        // A blank or null lang falls back to ReplyLang.current.
        String code = lang == null || lang.isBlank() ? ReplyLang.current() : lang.trim();
        // Only the first ingredient name is shown in the hint.
        String ingredient = ingredients.get(0);
        String line = ReplyLang.tr(code, "packai.reply.nbt_type_required", ingredient, outputQualifier);
        // A blank result, or the key itself coming back, means no translation exists, so no hint
        // is added.
        if (line == null || line.isBlank() || line.equals("packai.reply.nbt_type_required")) {
            return body == null ? "" : body;
        }
        // Skipping an exact existing copy keeps repeated calls from adding the line twice.
        if (body != null && body.contains(line)) {
            return body;
        }
        return insertHintLine(body, line);
    }

    /**
     * Both parts must appear, as case-insensitive substrings: the qualifier and at least one
     * ingredient name. A reply with the qualifier but none of the names returns false.
     */
    static boolean replyAlreadyMentions(
            String body,
            List<String> ingredientNames,
            String outputQualifier) {
        if (body == null || body.isBlank()) {
            return false;
        }
        String lower = body.toLowerCase(Locale.ROOT);
        if (!lower.contains(outputQualifier.toLowerCase(Locale.ROOT))) {
            return false;
        }
        for (String name : ingredientNames) {
            if (name == null || name.isBlank()) {
                continue;
            }
            if (lower.contains(name.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isNumberedStepLine(String line) {
        return line != null && NUMBERED_STEP_LINE.matcher(line).find();
    }

    private static String insertHintLine(String body, String line) {
        if (body == null || body.isBlank()) {
            return line;
        }
        // With a ReplySources header, the hint goes into the text before it, and a blank line
        // separates that part from the header.
        Matcher m = ReplySources.HEADER.matcher(body);
        if (m.find()) {
            int at = m.start();
            String before = insertAfterFirstNumberedOrAppend(body.substring(0, at).stripTrailing(), line);
            String after = body.substring(at);
            return collapseBlankRuns(before + "\n\n" + after);
        }
        return collapseBlankRuns(insertAfterFirstNumberedOrAppend(body.stripTrailing(), line));
    }

    /** Insert after first numbered step line, or append at end when none exists. */
    private static String insertAfterFirstNumberedOrAppend(String main, String line) {
        if (main == null || main.isEmpty()) {
            return line;
        }
        // The -1 limit keeps trailing empty strings, so blank lines in the body survive the
        // rebuild.
        String[] lines = main.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (isNumberedStepLine(lines[i])) {
                StringBuilder sb = new StringBuilder();
                for (int j = 0; j <= i; j++) {
                    if (j > 0) {
                        sb.append('\n');
                    }
                    sb.append(lines[j]);
                }
                sb.append('\n').append(line);
                for (int j = i + 1; j < lines.length; j++) {
                    sb.append('\n').append(lines[j]);
                }
                return collapseBlankRuns(sb.toString());
            }
        }
        return collapseBlankRuns(main + "\n" + line);
    }

    /**
     * Runs of three or more newlines shrink to one blank line, and trailing whitespace is removed.
     */
    private static String collapseBlankRuns(String text) {
        if (text == null || text.isEmpty()) {
            return text == null ? "" : text;
        }
        return text.replaceAll("\n{3,}", "\n\n").stripTrailing();
    }

    /**
     * Returns the first non-empty output, or ItemStack.f_41583_ when there is none; sliceFromCard
     * then relies on ItemResolver.hasVariantData to reject it.
     */
    private static ItemStack primaryOutputStack(RecipeCard card) {
        if (card.outputs() == null) {
            return ItemStack.f_41583_;
        }
        for (ItemStack stack : card.outputs()) {
            if (stack != null && !stack.m_41619_()) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }
}
