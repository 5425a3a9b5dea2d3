// Stand-in of JEI 11's recipe layout (internal) for the Pack AI build: only the members the mod (and the JEI stand-in host) calls.
package mezz.jei.standin;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/** Records a category's slots for one recipe, so look-ups can match a focus against them. */
final class RecipeLayout implements IRecipeLayoutBuilder {
    private final List<Slot> slots = new ArrayList<>();

    @SuppressWarnings({"rawtypes", "unchecked"})
    static RecipeLayout of(IRecipeCategory category, Object recipe) {
        RecipeLayout layout = new RecipeLayout();
        category.setRecipe(layout, recipe, FocusFactory.EMPTY);
        return layout;
    }

    /** True when a slot of the focus's role holds a stack of the focused item. */
    boolean matches(IFocus<?> focus) {
        ItemStack want = focus.getTypedValue().getIngredient(VanillaTypes.ITEM_STACK).orElse(null);
        if (want == null || want.m_41619_()) {
            return false;
        }
        for (Slot slot : slots) {
            if (slot.role != focus.getRole()) {
                continue;
            }
            for (ItemStack s : slot.stacks) {
                if (s.m_41720_() == want.m_41720_()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The x and y positions are ignored in this stub, unlike JEI, which places the slot at them;
     * only the role is kept.
     */
    @Override
    public IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y) {
        Slot slot = new Slot(role);
        slots.add(slot);
        return slot;
    }

    /**
     * Does nothing in this stub, unlike JEI, where the recipe is marked as shapeless.
     */
    @Override
    public void setShapeless() {
    }

    private static final class Slot implements IRecipeSlotBuilder {
        final RecipeIngredientRole role;
        final List<ItemStack> stacks = new ArrayList<>();

        Slot(RecipeIngredientRole role) {
            this.role = role;
        }

        @Override
        public IRecipeSlotBuilder addIngredients(Ingredient ingredient) {
            return addItemStacks(List.of(ingredient.m_43908_()));
        }

        @Override
        public IRecipeSlotBuilder addItemStack(ItemStack itemStack) {
            if (itemStack != null && !itemStack.m_41619_()) {
                stacks.add(itemStack);
            }
            return this;
        }

        @Override
        public IRecipeSlotBuilder addItemStacks(List<ItemStack> itemStacks) {
            itemStacks.forEach(this::addItemStack);
            return this;
        }

        /**
         * Only item stacks are kept in this stub, unlike JEI, which also keeps ingredients of its
         * other registered types.
         */
        @Override
        public <I> IRecipeSlotBuilder addIngredients(IIngredientType<I> ingredientType, List<I> ingredients) {
            for (I ingredient : ingredients) {
                if (ingredient instanceof ItemStack stack) {
                    addItemStack(stack);
                }
            }
            return this;
        }
    }
}
