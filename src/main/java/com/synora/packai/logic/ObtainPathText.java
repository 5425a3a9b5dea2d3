/*
 * Turns the paths found by ObtainPaths into translated chat lines, one per recipe step, trimmed to
 * a line budget. render calls renderAll, which walks each path, drops a later path whose first
 * step text matches one already shown, marks the first step of each later path with the "alt"
 * text, and adds a partial marker after incomplete paths; render then trims the result and may end
 * it with a "too many" line. renderStep builds each step line from the product label, the
 * formatted inputs and the recipe kind, then appends requirement and fluid-source lines after
 * newlines. Item labels use the official display name or a readable registry path; the second case
 * is reported to the callback set by bindUnknownItemLog.
 */
package com.synora.packai.logic;

import com.synora.packai.config.PackAiConfig;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ObtainPathText {

    /**
     * Step lines are keyed "R|" plus the recipe id; marker lines use "M|partial" or "M|too_many".
     */
    public record Line(String key, String text) {}

    /**
     * Upper bound on what render returns, whatever budget the caller passes.
     */
    public static final int MAX_INSERT_LINES = 4;

    /**
     * Number of members of a multi-item input group named before the "any of" total.
     */
    private static final int EXAMPLE_CAP = 2;

    /**
     * Volatile so a rebinding on one thread is seen by threads rendering labels; it starts as a
     * no-op.
     */
    private static volatile BiConsumer<String, String> unknownItemLog = (id, reason) -> {};

    private ObtainPathText() {}

    /**
     * A null gameDir resets to a no-op. Otherwise knowledgeEnabled() is checked inside the lambda,
     * so each miss is recorded only if the setting is on when that miss happens.
     */
    public static void bindUnknownItemLog(Path gameDir) {
        if (gameDir == null) {
            unknownItemLog = (id, reason) -> {};
        } else {
            unknownItemLog = (id, reason) -> {
                if (PackAiConfig.knowledgeEnabled()) {
                    UnknownItemLog.record(gameDir, id, reason);
                }
            };
        }
    }

    public static String itemLabelForItem(Item item, String lang) {
        return itemLabel(item, lang);
    }

    public static String itemLabelForStack(net.minecraft.world.item.ItemStack stack, String lang) {
        // A null stack, or one for which m_41619_ is true, gets the unknown-item text; any other
        // stack may get an NBT qualifier.
        if (stack == null || stack.m_41619_()) return ReplyLang.tr(lang, "packai.reply.unknown_item");
        return itemLabelWithOptionalStack(stack.m_41720_(), stack, lang);
    }

    static String formatInputsForHarness(List<List<Item>> groups,
                                         List<List<net.minecraft.world.item.ItemStack>> stackGroups,
                                         List<ObtainGraph.FluidReq> fluids,
                                         String lang) {
        return formatInputs(groups, stackGroups, fluids, lang);
    }

    static String harnessItemLabelOrUnknown(Item item, String lang) {
        return ReplyLang.tr(lang, "packai.reply.unknown_item");
    }

    /**
     * Example: budget 3, and renderAll gives 6 lines for 2 paths; cap is 3, so the first 2 lines
     * are kept and a too_many line with more = 1 is added. Budget 1 returns only the first line,
     * with no marker. Budget 10 with 3 lines returns all 3, because cap is 4.
     */
    public static List<Line> render(List<ObtainPaths.Path> paths, String lang, int budget) {
        if (budget <= 0 || paths == null || paths.isEmpty()) return List.of();
        List<Line> full = renderAll(paths, lang);
        if (full.isEmpty()) return List.of();
        if (budget == 1) return List.of(full.get(0));
        int cap = Math.min(budget, MAX_INSERT_LINES);
        if (full.size() <= cap) return List.copyOf(full);
        List<Line> out = new ArrayList<>(cap);
        out.addAll(full.subList(0, cap - 1));
        // This counts whole paths after the first, not hidden lines: 3 paths give 2. With a single
        // path it falls back to lines after the first, and it is never less than 1.
        int more = Math.max(1, remainingWays(paths, full));
        String text = ReplyLang.tr(lang, "packai.obtain.too_many", more);
        out.add(new Line("M|too_many", text));
        return List.copyOf(out);
    }

    private static int remainingWays(List<ObtainPaths.Path> paths, List<Line> full) {
        if (paths.size() > 1) return paths.size() - 1;
        return Math.max(1, full.size() - 1);
    }

    private static List<Line> renderAll(List<ObtainPaths.Path> paths, String lang) {
        List<Line> lines = new ArrayList<>();
        Set<String> seenFirstStepTexts = new HashSet<>();
        boolean firstPath = true;
        for (var path : paths) {
            // Null or stepless paths are skipped, and they do not clear firstPath.
            if (path == null || path.steps() == null || path.steps().isEmpty()) continue;
            Line firstRenderable = null;
            // The first step that renders is used as the duplicate key, since edges without a
            // recipe id render to null.
            for (var st : path.steps()) {
                firstRenderable = renderStep(st, lang);
                if (firstRenderable != null) break;
            }
            if (firstRenderable != null) {
                String firstText = firstRenderable.text() == null ? "" : firstRenderable.text().trim();
                // The text is trimmed before it is compared. A blank first text never counts as a
                // duplicate and is not remembered.
                if (!firstPath && !firstText.isEmpty() && seenFirstStepTexts.contains(firstText)) {
                    continue;
                }
                if (!firstText.isEmpty()) seenFirstStepTexts.add(firstText);
            } else {
                // A path with no renderable step emits nothing.
                continue;
            }
            boolean firstStep = true;
            for (var st : path.steps()) {
                Line line = renderStep(st, lang);
                if (line == null) continue;
                // Only the first emitted line of the second and later paths is wrapped in the
                // "alt" template.
                if (!firstPath && firstStep) {
                    String alt = ReplyLang.tr(lang, "packai.obtain.alt", line.text());
                    lines.add(new Line(line.key(), alt));
                } else {
                    lines.add(line);
                }
                firstStep = false;
            }
            if (!path.complete()) {
                lines.add(new Line("M|partial", ReplyLang.tr(lang, "packai.obtain.partial")));
            }
            // firstPath flips only after a path was actually emitted, so a skipped duplicate does
            // not change it.
            firstPath = false;
        }
        return lines;
    }

    private static Line renderStep(ObtainPaths.Step step, String lang) {
        var edge = step.edge();
        if (edge == null || edge.recipeId() == null) return null;
        String product = itemLabel(edge.output(), lang);
        // The step's own groups are used when present, otherwise the edge's groups. No stack
        // groups are passed, so step inputs never carry NBT qualifiers.
        String inputs = formatInputs(step.groups() != null ? step.groups() : edge.inputGroups(),
                null, edge.fluids(), lang);
        // A null type id gives "", which matches neither the craft list nor the smelt list and so
        // uses the machine template.
        String typePath = edge.typeId() == null ? "" : edge.typeId().m_135815_();
        String text;
        if (isCraft(typePath)) {
            text = ReplyLang.tr(lang, "packai.obtain.step.craft", product, inputs);
        } else if (isSmelt(typePath)) {
            text = ReplyLang.tr(lang, "packai.obtain.step.smelt", product, inputs);
        } else {
            String machine = machineActionName(edge, lang);
            text = ReplyLang.tr(lang, "packai.obtain.step.machine", product, inputs, machine);
        }
        // Requirement lines come before fluid-source lines in the text.
        text = appendRequirementLines(text, edge.requirements(), lang);
        text = appendFluidSourceLines(text, step, edge, lang);
        return new Line("R|" + edge.recipeId(), text);
    }

    private static String appendRequirementLines(String mainLine, List<ObtainGraph.Requirement> reqs, String lang) {
        if (reqs == null || reqs.isEmpty()) return mainLine;
        StringBuilder sb = new StringBuilder(mainLine);
        for (var r : reqs) {
            // Null requirements and amounts of zero or below add no line.
            if (r == null || r.amount() <= 0) continue;
            String line;
            if ("energy".equals(r.kind())) {
                line = ReplyLang.tr(lang, "packai.obtain.req.energy", r.amount());
            } else {
                // When the id is blank, the kind is shown in its place, and a null kind is passed
                // as "".
                String id = (r.id() == null || r.id().isBlank()) ? r.kind() : r.id();
                line = ReplyLang.tr(lang, "packai.obtain.req.extra",
                        r.amount(), id, r.kind() == null ? "" : r.kind());
            }
            if (line != null && !line.isEmpty()) sb.append('\n').append(line);
        }
        return sb.toString();
    }

    private static String appendFluidSourceLines(String mainLine, ObtainPaths.Step step,
            ObtainGraph.Edge edge, String lang) {
        // Each non-natural fluid gets one extra line: the machine and inputs of its source if the
        // step has one, or the "missing" text if not. Natural fluids get no line.
        if (edge.fluids() == null || edge.fluids().isEmpty()) return mainLine;
        List<ObtainGraph.FluidEdge> sources = step.fluidSources() == null ? List.of() : step.fluidSources();
        StringBuilder sb = new StringBuilder(mainLine);
        for (ObtainGraph.FluidReq req : edge.fluids()) {
            if (req == null || req.fluidId() == null || req.fluidId().isBlank()) continue;
            if (ObtainGraph.FluidSources.isNaturalFluid(req.fluidId())) continue;
            ObtainGraph.FluidEdge src = findFluidSource(sources, req.fluidId());
            if (src != null) {
                String machine = fluidEdgeMachineName(src, lang);
                String inputs = formatInputs(src.itemGroups(), null, src.fluidInputs(), lang);
                sb.append('\n').append(ReplyLang.tr(lang, "packai.obtain.fluid_source", machine, inputs));
            } else {
                sb.append('\n').append(ReplyLang.tr(lang, "packai.obtain.fluid_source_missing"));
            }
        }
        return sb.toString();
    }

    private static ObtainGraph.FluidEdge findFluidSource(List<ObtainGraph.FluidEdge> sources, String fluidId) {
        // Returns the first source whose fluid id matches, so a later duplicate for the same fluid
        // is ignored.
        if (sources == null || fluidId == null) return null;
        for (ObtainGraph.FluidEdge fe : sources) {
            if (fe != null && fluidId.equals(fe.fluidId())) return fe;
        }
        return null;
    }

    private static String fluidEdgeMachineName(ObtainGraph.FluidEdge fe, String lang) {
        String label = MachineLabels.resolve(fe.actionLabel(), fe.typeId(), lang);
        // A null label becomes "" so the template never receives null.
        return label != null ? label : "";
    }

    private static String machineActionName(ObtainGraph.Edge edge, String lang) {
        String label = MachineLabels.resolve(edge.actionLabel(), edge.typeId(), lang);
        return label != null ? label : "";
    }

    private static boolean isCraft(String typePath) {
        return "crafting".equals(typePath)
                || "crafting_shaped".equals(typePath)
                || "crafting_shapeless".equals(typePath);
    }

    private static boolean isSmelt(String typePath) {
        return "smelting".equals(typePath)
                || "blasting".equals(typePath)
                || "smoking".equals(typePath)
                || "campfire_cooking".equals(typePath);
    }

    private static String formatInputs(List<List<Item>> groups,
                                       List<List<net.minecraft.world.item.ItemStack>> stackGroups,
                                       List<ObtainGraph.FluidReq> fluids,
                                       String lang) {
        String items = formatGroups(groups, stackGroups, lang);
        String fluidText = formatFluids(fluids, lang);
        boolean hasItems = items != null && !items.isEmpty();
        boolean hasFluids = fluidText != null && !fluidText.isEmpty();
        // Example: items "A, B" and fluids "F" give "A, B + F"; when both are missing the result
        // is "".
        if (hasItems && hasFluids) return items + " + " + fluidText;
        if (hasItems) return items;
        if (hasFluids) return fluidText;
        return "";
    }

    private static String formatFluids(List<ObtainGraph.FluidReq> fluids, String lang) {
        if (fluids == null || fluids.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (var fr : fluids) {
            if (fr == null) continue;
            String part = FluidNames.amountText(fr.fluidId(), fr.amountMb(), lang);
            // Empty fluid texts are skipped, so no stray ", " is written.
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(part);
        }
        return sb.toString();
    }

    private static String formatGroups(List<List<Item>> groups,
                                       List<List<net.minecraft.world.item.ItemStack>> stackGroups,
                                       String lang) {
        if (groups == null || groups.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < groups.size(); i++) {
            // Every group gets a separator, even an empty one. Stack groups are matched to item
            // groups by index, and a missing index means no qualifier.
            if (i > 0) sb.append(", ");
            List<net.minecraft.world.item.ItemStack> stacks =
                    stackGroups != null && i < stackGroups.size() ? stackGroups.get(i) : null;
            sb.append(formatGroup(groups.get(i), stacks, lang));
        }
        return sb.toString();
    }

    private static String formatGroup(List<Item> group,
                                      List<net.minecraft.world.item.ItemStack> stacks,
                                      String lang) {
        if (group == null || group.isEmpty()) return "";
        // A single-item group shows just its label. A larger group names the first EXAMPLE_CAP
        // members plus the total; for example, 5 planks show two names and 5.
        if (group.size() == 1) {
            return itemLabelWithOptionalStack(group.get(0), memberStack(stacks, 0), lang);
        }
        StringBuilder examples = new StringBuilder();
        int n = Math.min(EXAMPLE_CAP, group.size());
        for (int i = 0; i < n; i++) {
            if (i > 0) examples.append(", ");
            examples.append(itemLabelWithOptionalStack(group.get(i), memberStack(stacks, i), lang));
        }
        return ReplyLang.tr(lang, "packai.obtain.any_of", examples.toString(), group.size());
    }

    private static net.minecraft.world.item.ItemStack memberStack(
            List<net.minecraft.world.item.ItemStack> stacks, int index) {
        // Null lists, out-of-range indexes and null entries all become the ItemStack.f_41583_
        // constant rather than null.
        if (stacks == null || index < 0 || index >= stacks.size()) {
            return net.minecraft.world.item.ItemStack.f_41583_;
        }
        net.minecraft.world.item.ItemStack st = stacks.get(index);
        return st == null ? net.minecraft.world.item.ItemStack.f_41583_ : st;
    }

    private static String itemLabelWithOptionalStack(Item item,
                                                     net.minecraft.world.item.ItemStack stack,
                                                     String lang) {
        String base = itemLabel(item, lang);
        if (stack == null || stack.m_41619_()) return base;
        String qualifier = NbtQualifier.qualifier(stack);
        // An empty qualifier from NbtQualifier leaves the plain label.
        if (qualifier.isEmpty()) return base;
        return ReplyLang.tr(lang, "packai.reply.nbt_qualifier", base, qualifier);
    }

    private static String itemLabel(Item item, String lang) {
        if (item == null) return ReplyLang.tr(lang, "packai.reply.unknown_item");
        try {
            String id = ObtainGraph.itemKey(item);
            String name = OfficialDisplay.officialName(id);
            // The official name wins unless it is blank or looks like a translation key; Minecraft
            // formatting codes are stripped from it.
            if (name != null && !name.isBlank() && !OfficialDisplay.isTranslationKeyShaped(name)) {
                return Plainify.stripMcFormat(name);
            }
            String readable = readablePathLabel(id);
            if (readable != null && !readable.isBlank()) {
                // Falling back to the registry path counts as a label miss and goes to the bound
                // log.
                unknownItemLog.accept(id, "label_miss");
                return readable;
            }
        } catch (Throwable ignored) {
        }
        return ReplyLang.tr(lang, "packai.reply.unknown_item");
    }

    static String readablePathLabel(String registryId) {
        if (registryId == null || registryId.isBlank()) return "";
        String leaf = ReplyLang.idToLabel(registryId);
        // Returns "" when idToLabel leaves a colon or returns the trimmed id unchanged, so a raw
        // id is never shown as a name. Otherwise it upper-cases the first character.
        if (leaf == null || leaf.isBlank() || leaf.contains(":")) return "";
        if (leaf.equals(registryId.trim())) return "";
        return Character.toUpperCase(leaf.charAt(0)) + leaf.substring(1);
    }
}
