/*
 * Holds one recipe as an immutable value, built by two factories. flow builds a card without a JEI
 * layout, and fromLayout keeps the layout object along with the source item and role. The private
 * constructor copies every list: null lists become empty, null stacks become empty stacks, and
 * null notes and slot options are dropped, so no getter returns a null list. withSourceItemId and
 * withFocusRole rebuild a card with one field changed. promptRole and primaryOutputId derive
 * labels from the focus role, the source id and the stacks' registry ids.
 */
package com.synora.packai.logic;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * One recipe shown to the player and the model: category title, input stacks (one per filled
 * slot, with each slot's options), output, catalyst and grid stacks, the notes on the machines
 * the category needs, the item the card was fetched for and that item's role in it. Cards
 * from JEI also hold the live layout drawable ({@link #jeiLayout()}), which gives the category
 * uid and the recipe id. Immutable: lists are unmodifiable copies and the {@code with*} methods
 * return copies.
 */
public final class RecipeCard {

    /** The fetched item's place in the recipe: made by it (OUTPUT) or used by it (INPUT). */
    public enum FocusRole {
        OUTPUT,
        INPUT
    }

    /**
     * Stored as given and may be null.
     */
    private final String categoryTitle;
    private final List<ItemStack> inputs;
    private final List<SlotOptions> slotOptions;
    private final List<ItemStack> outputs;
    private final List<ItemStack> catalysts;
    private final List<ItemStack> grid;
    private final List<String> notes;
    private final List<ItemStack> layoutInputStacks;
    /**
     * Kept as an untyped reference; this class never reads it.
     */
    private final Object jeiLayout;
    /**
     * Null for flow cards until withSourceItemId sets it.
     */
    private final String sourceItemId;
    private final FocusRole focusRole;

    private RecipeCard(String categoryTitle, List<ItemStack> inputs, List<SlotOptions> slotOptions,
            List<ItemStack> outputs, List<ItemStack> catalysts, List<ItemStack> grid,
            List<String> notes, List<ItemStack> layoutInputStacks, Object jeiLayout, String sourceItemId,
            FocusRole focusRole) {
        this.categoryTitle = categoryTitle;
        this.inputs = stacks(inputs);
        this.slotOptions = values(slotOptions);
        this.outputs = stacks(outputs);
        this.catalysts = stacks(catalysts);
        this.grid = stacks(grid);
        this.notes = values(notes);
        this.layoutInputStacks = stacks(layoutInputStacks);
        this.jeiLayout = jeiLayout;
        this.sourceItemId = sourceItemId;
        this.focusRole = focusRole;
    }

    /**
     * A card without a JEI layout (e.g. built from obtain-graph edges): no source item and no
     * focus role until {@link #withSourceItemId} / {@link #withFocusRole}. The machine ids are
     * not kept (only their notes are read).
     */
    public static RecipeCard flow(String categoryTitle, List<ItemStack> inputs, List<SlotOptions> slotOptions,
            List<ItemStack> outputs, List<ItemStack> catalysts, List<ItemStack> grid, List<String> machines,
            List<String> notes) {
        // The machines list is accepted but not stored. Layout stacks are empty, and the layout,
        // source and role are null.
        return new RecipeCard(categoryTitle, inputs, slotOptions, outputs, catalysts, grid, notes,
                List.of(), null, null, null);
    }

    /** A card from a JEI recipe layout, fetched for {@code sourceItemId} in {@code focusRole}. */
    public static RecipeCard fromLayout(String categoryTitle, List<ItemStack> inputs, List<SlotOptions> slotOptions,
            List<ItemStack> outputs, List<ItemStack> catalysts, List<ItemStack> grid,
            List<String> notes, List<ItemStack> layoutInputStacks, Object jeiLayout, String sourceItemId,
            FocusRole focusRole) {
        return new RecipeCard(categoryTitle, inputs, slotOptions, outputs, catalysts, grid, notes,
                layoutInputStacks, jeiLayout, sourceItemId, focusRole);
    }

    /**
     * Each with* call rebuilds the card through the constructor, which copies every list again.
     */
    public RecipeCard withSourceItemId(String id) {
        return new RecipeCard(categoryTitle, inputs, slotOptions, outputs, catalysts, grid, notes,
                layoutInputStacks, jeiLayout, id, focusRole);
    }

    public RecipeCard withFocusRole(FocusRole role) {
        return new RecipeCard(categoryTitle, inputs, slotOptions, outputs, catalysts, grid, notes,
                layoutInputStacks, jeiLayout, sourceItemId, role);
    }

    /** True when the card shows no stack at all, neither input nor output. */
    public boolean isEmpty() {
        // Catalysts and grid are not checked, so a card holding only catalysts still counts as
        // empty.
        return inputs.isEmpty() && outputs.isEmpty();
    }

    /** True for a "uses" card: the source item is an input of the recipe. */
    public boolean isInputUse() {
        return focusRole == FocusRole.INPUT;
    }

    /**
     * "uses" for an INPUT card; "upgrade" for an OUTPUT card whose inputs hold the source item as
     * well; "output" for other OUTPUT cards; null while the card has no focus role.
     */
    public String promptRole() {
        if (focusRole == null) {
            return null;
        }
        if (focusRole == FocusRole.INPUT) {
            return "uses";
        }
        // A null or blank source skips the scan and gives "output".
        if (sourceItemId != null && !sourceItemId.isBlank()) {
            for (ItemStack in : inputs) {
                // Only each slot's displayed stack is compared, trimmed and ignoring case.
                // Example: source "mod:drill" with a mod:drill input gives "upgrade".
                if (sourceItemId.trim().equalsIgnoreCase(idOf(in))) {
                    return "upgrade";
                }
            }
        }
        return "output";
    }

    /** Registry id of the first output, or "" when there is none. */
    public String primaryOutputId() {
        return outputs.isEmpty() ? "" : idOf(outputs.get(0));
    }

    public String categoryTitle() {
        return categoryTitle;
    }

    /** The displayed stack of each filled input slot, in slot order. */
    public List<ItemStack> inputs() {
        return inputs;
    }

    /** The options of each filled input slot, aligned with {@link #inputs()}. */
    public List<SlotOptions> slotOptions() {
        return slotOptions;
    }

    public List<ItemStack> outputs() {
        return outputs;
    }

    /** The category's catalysts (workstations); never null. */
    public List<ItemStack> catalysts() {
        return catalysts;
    }

    /** Every input slot in layout order, empty slots as empty stacks (a crafting card's 3x3 grid). */
    public List<ItemStack> grid() {
        return grid;
    }

    /** Reply notes on the machines the category needs ({@code machine_requirements.json}). */
    public List<String> notes() {
        return notes;
    }

    /** Every stack of every input slot of the JEI layout (all options); empty for flow cards. */
    public List<ItemStack> layoutInputStacks() {
        return layoutInputStacks;
    }

    /** The JEI layout drawable, or null for flow cards. */
    public Object jeiLayout() {
        return jeiLayout;
    }

    public String sourceItemId() {
        return sourceItemId;
    }

    public FocusRole focusRole() {
        return focusRole;
    }

    @Override
    public String toString() {
        // promptRole prints as null for a card without a role.
        return "RecipeCard[" + categoryTitle + " -> " + primaryOutputId() + ", role=" + promptRole()
                + ", source=" + sourceItemId + "]";
    }

    private static String idOf(ItemStack stack) {
        // Null and empty stacks give "".
        if (stack == null || stack.m_41619_()) {
            return "";
        }
        ResourceLocation id = Registry.f_122827_.m_7981_(stack.m_41720_());
        // A null registry id gives "" as well.
        return id == null ? "" : id.toString();
    }

    /** Unmodifiable copy of the stacks, each copied; nulls become empty stacks. */
    private static List<ItemStack> stacks(List<ItemStack> in) {
        if (in == null || in.isEmpty()) {
            return List.of();
        }
        List<ItemStack> out = new ArrayList<>(in.size());
        for (ItemStack s : in) {
            // Copying keeps later changes to the caller's stacks out of the card.
            out.add(s == null ? ItemStack.f_41583_ : s.m_41777_());
        }
        // No nulls remain at this point, so List.copyOf, which rejects them, cannot throw.
        return List.copyOf(out);
    }

    /** Unmodifiable copy without nulls. */
    private static <T> List<T> values(List<T> in) {
        if (in == null || in.isEmpty()) {
            return List.of();
        }
        List<T> out = new ArrayList<>(in.size());
        for (T v : in) {
            // Nulls are dropped here so that List.copyOf below succeeds.
            if (v != null) {
                out.add(v);
            }
        }
        return List.copyOf(out);
    }
}
