/*
 * Turns the JEI recipes that involve one item stack into RecipeCards. collect builds a single
 * focus for the stack in the given role and asks the recipe manager which categories hold it. It
 * then walks each category's recipes in order and hands each one to buildCard. buildCard lays the
 * recipe out with JeiRecipeLayoutCollector, picks a shown stack for each slot and asks JEI for a
 * drawable. The cap and the deadline are checked before every category and every recipe, so output
 * can stop partway through a category. applyPolicy and coalesceMirrorEmission only work on
 * finished lists; shapeKey, categoryUidOf and itemId are the keys they and the logging share.
 */
package com.synora.packai.client.jei;

import com.synora.packai.logic.RecipeCard;
import com.synora.packai.logic.RecipeCategoryPolicy;
import com.synora.packai.logic.SlotOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Builds {@link RecipeCard}s from JEI: looks up the recipes that hold a focus stack as output or
 * input, lays each one out with {@link JeiRecipeLayoutCollector} and turns it into a card (slot
 * options, catalysts, the layout drawable, and the notes on the category's machines from
 * {@link MachineRequirements}). Categories that {@link RecipeCategoryPolicy} calls non-obtain are
 * skipped before their recipes are read; the other policy stages run on the finished list.
 */
public final class JeiRecipeCards {

    private JeiRecipeCards() {
    }

    /**
     * Cards for {@code unit} in the given categories only, with the unit as OUTPUT or INPUT, at
     * most {@code cap}, after the category policy. Empty when JEI is not running.
     */
    public static List<RecipeCard> collectInCategoryUids(ItemStack unit, List<ResourceLocation> categoryUids,
            RecipeIngredientRole role, int cap) {
        // A null or empty uid list gives an empty result. It does not mean every category, as a
        // null filter does in collect.
        if (categoryUids == null || categoryUids.isEmpty()) {
            return List.of();
        }
        Set<String> wanted = new HashSet<>();
        for (ResourceLocation uid : categoryUids) {
            if (uid != null) {
                // Lower-casing matches the lower-case uids collect hands to the filter, so an
                // entry "Mod:Cat" still matches the category "mod:cat".
                wanted.add(uid.toString().toLowerCase(Locale.ROOT));
            }
        }
        // The deadline is 0L, so this runs until cap cards are built or the categories run out.
        return applyPolicy(collect(unit, role, cap, 0L, wanted::contains));
    }

    /**
     * Stages 2 and 3 of the category policy (mirror lanes, then information cards); stage 1 ran
     * per category in {@link #collect}, but is applied again for cards from elsewhere.
     */
    static List<RecipeCard> applyPolicy(List<RecipeCard> cards) {
        // Order matters: skipNonObtain runs first, then dropMirrored, then dropInfoWhenOthers.
        // Each stage therefore sees only the cards the earlier stages kept.
        return RecipeCategoryPolicy.dropInfoWhenOthers(
                RecipeCategoryPolicy.dropMirrored(RecipeCategoryPolicy.skipNonObtain(cards)));
    }

    /**
     * Raw cards (no policy stages 2 and 3) for the stack in the role across the categories JEI
     * finds it in, in category then recipe order. Stops at {@code cap} cards, or once the deadline
     * (epoch ms; 0 or less for none) has passed. {@code categoryFilter} gets lower-case uids;
     * null accepts every category.
     */
    static List<RecipeCard> collect(ItemStack stack, RecipeIngredientRole role, int cap, long deadlineMs,
            Predicate<String> categoryFilter) {
        // A null or empty stack, a null role or a cap of 0 or less gives an empty list without
        // touching JEI.
        if (stack == null || stack.m_41619_() || role == null || cap <= 0) {
            return List.of();
        }
        Optional<IJeiRuntime> rt = PackAiJeiPlugin.runtime();
        if (rt.isEmpty()) {
            return List.of();
        }
        IRecipeManager rm = rt.get().getRecipeManager();
        IIngredientManager im = rt.get().getIngredientManager();
        IFocusFactory factory = rt.get().getJeiHelpers().getFocusFactory();
        // The focus gets m_41777_ of the stack rather than the stack object the caller holds.
        IFocus<ItemStack> focus = factory.createFocus(role, VanillaTypes.ITEM_STACK, stack.m_41777_());
        List<IFocus<?>> focuses = List.of(focus);
        // The same one-focus list drives both the category and the recipe lookups. The group built
        // from it goes to every drawable, so the drawn layout uses the focus the search used.
        IFocusGroup group = factory.createFocusGroup(focuses);
        // Worked out once per call and put on every card as its source id.
        String sourceId = itemId(stack);

        List<RecipeCard> out = new ArrayList<>();
        List<IRecipeCategory<?>> categories = rm.createRecipeCategoryLookup().limitFocus(focuses).get().toList();
        for (IRecipeCategory<?> category : categories) {
            // Checked per category as well as per recipe, so once the cap is reached no further
            // category lookups run. With cap 3 and a first category of 5 recipes, only 3 cards are
            // built and the other 2 recipes are never laid out.
            if (out.size() >= cap || pastDeadline(deadlineMs)) {
                break;
            }
            String uid = JeiCategoryCatalog.categoryUid(category);
            // A category without a uid becomes "", and that is what the filter and isNonObtain
            // receive.
            String uidLower = uid == null ? "" : uid.toLowerCase(Locale.ROOT);
            if (categoryFilter != null && !categoryFilter.test(uidLower)) {
                continue;
            }
            // Skipping here saves laying out recipes that skipNonObtain in applyPolicy would drop
            // anyway; the counter is bumped once per skipped category.
            if (RecipeCategoryPolicy.isNonObtain(uidLower)) {
                RecipeCategoryPolicy.noteNonObtainCategorySkipped();
                continue;
            }
            RecipeType<?> type = category.getRecipeType();
            // Catalysts are looked up once per category, hidden ones included, and every card of
            // that category shares the same list.
            List<ItemStack> catalysts = rm.createRecipeCatalystLookup(type).includeHidden().getItemStack().toList();
            Iterator<?> recipes = rm.createRecipeLookup(type).limitFocus(focuses).get().iterator();
            // The deadline is polled before each recipe. One slow layout can overrun it, but no
            // further recipe starts afterwards.
            while (recipes.hasNext() && out.size() < cap && !pastDeadline(deadlineMs)) {
                RecipeCard card = buildCard(rm, im, category, recipes.next(), group, stack, role, sourceId,
                        uidLower, catalysts);
                // Null cards (the layout failed) and empty cards are dropped and do not count
                // towards cap.
                if (card != null && !card.isEmpty()) {
                    out.add(card);
                }
            }
        }
        return out;
    }

    /**
     * Drops cards of mirror categories ({@link RecipeCategoryPolicy#isMirror}) that repeat a card
     * already in the list: same role, same output and the same input items. Non-mirror cards and
     * the first mirror card of each recipe shape are kept, in order. Never null.
     */
    public static List<RecipeCard> coalesceMirrorEmission(List<RecipeCard> cards) {
        if (cards == null || cards.isEmpty()) {
            return List.of();
        }
        // Pass 1: the shapes non-mirror cards already show, wherever they sit in the list.
        Set<String> seen = new HashSet<>();
        for (RecipeCard c : cards) {
            if (c != null && !c.isEmpty() && !RecipeCategoryPolicy.isMirror(categoryUidOf(c))) {
                seen.add(shapeKey(c));
            }
        }
        List<RecipeCard> out = new ArrayList<>(cards.size());
        for (RecipeCard c : cards) {
            if (c == null || c.isEmpty()) {
                continue;
            }
            // seen.add returns false when the shape is already there, and the mirror card is then
            // dropped. When it returns true, the shape is recorded, so any later mirror card with
            // the same key is dropped. A non-mirror card and a mirror card with the same role,
            // output and inputs keep only the non-mirror one, whichever comes first.
            if (RecipeCategoryPolicy.isMirror(categoryUidOf(c)) && !seen.add(shapeKey(c))) {
                continue;
            }
            out.add(c);
        }
        // out holds no nulls because they were skipped above, so List.copyOf cannot throw here and
        // returns an unmodifiable list.
        return List.copyOf(out);
    }

    /** Lays the recipe out and builds its card; null when the category cannot lay it out. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static RecipeCard buildCard(IRecipeManager rm, IIngredientManager im, IRecipeCategory<?> category,
            Object recipe, IFocusGroup group, ItemStack focus, RecipeIngredientRole role, String sourceId,
            String uidLower, List<ItemStack> catalysts) {
        if (recipe == null) {
            return null;
        }
        JeiRecipeLayoutCollector.CollectedLayout layout;
        try {
            // A failure laying out one recipe drops only that recipe's card, not the rest of the
            // category.
            layout = JeiRecipeLayoutCollector.collect(category, recipe, im);
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
        boolean focusIsInput = role == RecipeIngredientRole.INPUT;
        List<ItemStack> inputs = new ArrayList<>();
        List<SlotOptions> options = new ArrayList<>();
        List<ItemStack> grid = new ArrayList<>();
        // An empty input slot adds f_41583_ to grid but nothing to inputs or options. grid
        // therefore keeps slot positions, while inputs and options stay in step with each other:
        // slots [A], [], [B, C] give 3 grid entries and 2 inputs and options.
        for (List<ItemStack> slot : layout.slotStacks(RecipeIngredientRole.INPUT)) {
            if (slot.isEmpty()) {
                grid.add(ItemStack.f_41583_);
                continue;
            }
            // The focus item is looked for only when the focus is an input, so a uses card shows
            // the asked-for item in the slot that takes it.
            ItemStack shown = displayed(slot, focus, focusIsInput);
            inputs.add(shown);
            grid.add(shown);
            options.add(new SlotOptions("", slot, slot.size()));
        }
        List<ItemStack> outputs = new ArrayList<>();
        for (List<ItemStack> slot : layout.slotStacks(RecipeIngredientRole.OUTPUT)) {
            if (!slot.isEmpty()) {
                // For a uses card focusIsInput is true, so each output shows its first stack; for
                // an output card the focus item is preferred.
                outputs.add(displayed(slot, focus, !focusIsInput));
            }
        }
        // The raw cast lets one generic call take any category type. A missing drawable leaves
        // null instead of failing the card.
        Object drawable = rm.createRecipeLayoutDrawable((IRecipeCategory) category, recipe, group).orElse(null);
        String title = category.getTitle().getString();
        return RecipeCard.fromLayout(
                title,
                inputs,
                options,
                outputs,
                catalysts,
                grid,
                MachineRequirements.notesFor(uidLower),
                layout.itemStacks(RecipeIngredientRole.INPUT),
                drawable,
                sourceId,
                focusIsInput ? RecipeCard.FocusRole.INPUT : RecipeCard.FocusRole.OUTPUT);
    }

    /** The slot's stack of the focused item when the focus sits in this role, else its first stack. */
    private static ItemStack displayed(List<ItemStack> slot, ItemStack focus, boolean focusRoleHere) {
        if (focusRoleHere) {
            for (ItemStack s : slot) {
                // Compares the m_41720_ results by reference, not whole stacks.
                if (s.m_41720_() == focus.m_41720_()) {
                    return s;
                }
            }
        }
        // buildCard only calls this for non-empty slots, so get(0) cannot throw.
        return slot.get(0);
    }

    /** Lower-case category uid of a card, from its layout drawable; "" when it has none. */
    static String categoryUidOf(RecipeCard card) {
        // A card whose jeiLayout is not an IRecipeLayoutDrawable, such as one left with null
        // above, gives "".
        if (card.jeiLayout() instanceof IRecipeLayoutDrawable<?> drawable) {
            String uid = JeiCategoryCatalog.categoryUid(drawable.getRecipeCategory());
            return uid == null ? "" : uid.toLowerCase(Locale.ROOT);
        }
        return "";
    }

    /** role | output id | distinct input ids in order (a mirror lane shows the same recipe shape). */
    private static String shapeKey(RecipeCard c) {
        // Distinct ids in first-seen order, so the same item in two slots counts once: inputs a,
        // b, a give "a,b".
        LinkedHashSet<String> ins = new LinkedHashSet<>();
        for (ItemStack s : c.inputs()) {
            ins.add(itemId(s));
        }
        return c.promptRole() + "|" + c.primaryOutputId() + "|" + String.join(",", ins);
    }

    private static boolean pastDeadline(long deadlineMs) {
        // The comparison is strictly greater, so a deadline equal to now has not passed yet, and 0
        // or less never expires.
        return deadlineMs > 0L && System.currentTimeMillis() > deadlineMs;
    }

    static String itemId(ItemStack stack) {
        // An item the registry has no key for gives "", so cards for such items share an empty
        // source id.
        ResourceLocation id = Registry.f_122827_.m_7981_(stack.m_41720_());
        return id == null ? "" : id.toString();
    }
}
