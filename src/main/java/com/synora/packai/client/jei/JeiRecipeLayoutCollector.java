/*
 * Records a JEI recipe's slots without rendering anything, by acting as the layout builder a
 * category fills in. collect creates a fresh builder and lets the category's setRecipe call
 * addSlot and the slot add methods. It then freezes the slot list into a CollectedLayout, whose
 * methods filter slots by role. Every item stack takes one path, addItemStack: it skips empty
 * stacks, runs the NbtRecipeStackDiag check, stores the stack and adds a typed ingredient. Other
 * ingredient types are kept only as typed ingredients. Slot positions and shapelessness are
 * dropped, so only role and slot order remain.
 */
package com.synora.packai.client.jei;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.runtime.IIngredientManager;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * Lays a JEI recipe out without drawing it: runs the category's {@code setRecipe} against this
 * recording layout builder (with no focus) and collects each slot's ingredients by role. Every
 * slot item stack goes through {@link NbtRecipeStackDiag}.
 */
public final class JeiRecipeLayoutCollector implements IRecipeLayoutBuilder {

    /** The empty focus group a layout is collected with. */
    private static final IFocusGroup NO_FOCUS = new IFocusGroup() {
        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public List<IFocus<?>> getAllFocuses() {
            return List.of();
        }
    };

    /**
     * May be null; then addTyped records nothing and only item stacks are kept.
     */
    private final IIngredientManager ingredientManager;
    /**
     * Slots in the order setRecipe adds them; every CollectedLayout query keeps this order.
     */
    private final List<Slot> slots = new ArrayList<>();

    private JeiRecipeLayoutCollector(IIngredientManager ingredientManager) {
        this.ingredientManager = ingredientManager;
    }

    /**
     * Collects the layout of one recipe afresh. Exceptions from the category propagate. Without an
     * ingredient manager the item stacks are still collected, but no typed ingredients.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static CollectedLayout collect(IRecipeCategory<?> category, Object recipe, IIngredientManager ingredients) {
        // A new builder per call keeps the slots of one recipe out of the next.
        JeiRecipeLayoutCollector builder = new JeiRecipeLayoutCollector(ingredients);
        ((IRecipeCategory) category).setRecipe(builder, recipe, NO_FOCUS);
        // List.copyOf freezes which slots belong to the layout. Each Slot's lists are still the
        // same objects, and slotStacks hands out copies of them.
        return new CollectedLayout(List.copyOf(builder.slots));
    }

    @Override
    public IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y) {
        // x and y are dropped; slot order is the only layout kept.
        Slot slot = new Slot(role);
        slots.add(slot);
        return slot;
    }

    /** Cards show the slots as laid out, so shapelessness is not recorded. */
    @Override
    public void setShapeless() {
    }

    /** One recorded slot: its role, its item stacks and all its typed ingredients. */
    private final class Slot implements IRecipeSlotBuilder {
        final RecipeIngredientRole role;
        final List<ItemStack> stacks = new ArrayList<>();
        final List<ITypedIngredient<?>> typed = new ArrayList<>();

        Slot(RecipeIngredientRole role) {
            this.role = role;
        }

        @Override
        public IRecipeSlotBuilder addIngredients(Ingredient ingredient) {
            // A null ingredient, or one for which m_43947_ is true, adds nothing. Otherwise each
            // stack from m_43908_ takes the addItemStack path.
            if (ingredient != null && !ingredient.m_43947_()) {
                for (ItemStack stack : ingredient.m_43908_()) {
                    addItemStack(stack);
                }
            }
            return this;
        }

        @Override
        public IRecipeSlotBuilder addItemStack(ItemStack stack) {
            // Empty stacks are dropped here for every entry path. A slot can therefore end up with
            // no stacks, and slotStacks then reports it as an empty slot.
            if (stack == null || stack.m_41619_()) {
                return this;
            }
            NbtRecipeStackDiag.maybeLogSlotStack(role, stack);
            stacks.add(stack);
            // Item stacks go into both lists, so typed holds them alongside any non-item
            // ingredients.
            addTyped(VanillaTypes.ITEM_STACK, stack);
            return this;
        }

        @Override
        public IRecipeSlotBuilder addItemStacks(List<ItemStack> itemStacks) {
            if (itemStacks != null) {
                for (ItemStack stack : itemStacks) {
                    addItemStack(stack);
                }
            }
            return this;
        }

        @Override
        public <I> IRecipeSlotBuilder addIngredients(IIngredientType<I> type, List<I> ingredients) {
            if (ingredients == null) {
                return this;
            }
            for (I ingredient : ingredients) {
                // Item stacks take the stack path (diagnostics, stack list); other types are kept
                // as typed ingredients only.
                if (ingredient instanceof ItemStack stack) {
                    addItemStack(stack);
                } else if (ingredient != null) {
                    addTyped(type, ingredient);
                }
            }
            return this;
        }

        private <I> void addTyped(IIngredientType<I> type, I ingredient) {
            if (ingredientManager != null) {
                // createTypedIngredient may come back empty. Then nothing is added, and an item
                // stack stays only in stacks.
                ingredientManager.createTypedIngredient(type, ingredient).ifPresent(typed::add);
            }
        }
    }

    /** The collected slots of one recipe layout. */
    public static final class CollectedLayout {
        /**
         * The list frozen in collect; every query scans all of it and keeps its order.
         */
        private final List<Slot> slots;

        private CollectedLayout(List<Slot> slots) {
            this.slots = slots;
        }

        /** Every item stack of every slot of the role, in slot order. */
        public List<ItemStack> itemStacks(RecipeIngredientRole role) {
            // Flattens the slots: [A], [B, C] give A, B, C and lose which slot each stack came
            // from, which slotStacks keeps.
            List<ItemStack> out = new ArrayList<>();
            for (Slot slot : slots) {
                if (slot.role == role) {
                    out.addAll(slot.stacks);
                }
            }
            return out;
        }

        /** Every typed ingredient (any type) of every slot of the role, in slot order. */
        public List<ITypedIngredient<?>> ingredients(RecipeIngredientRole role) {
            List<ITypedIngredient<?>> out = new ArrayList<>();
            for (Slot slot : slots) {
                if (slot.role == role) {
                    out.addAll(slot.typed);
                }
            }
            return out;
        }

        /** The item stacks of each slot of the role (empty lists for empty slots), in slot order. */
        public List<List<ItemStack>> slotStacks(RecipeIngredientRole role) {
            List<List<ItemStack>> out = new ArrayList<>();
            for (Slot slot : slots) {
                if (slot.role == role) {
                    // A copy is made on every call, so callers cannot change the recorded slot.
                    out.add(List.copyOf(slot.stacks));
                }
            }
            return out;
        }
    }
}
