// Stand-in of JEI 11's recipe manager for the Pack AI build: only the members the mod (and the JEI stand-in host) calls.
package mezz.jei.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.IRecipeCatalystLookup;
import mezz.jei.api.recipe.IRecipeCategoriesLookup;
import mezz.jei.api.recipe.IRecipeLookup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * Answers look-ups over the registered categories. A focus limits results to recipes that hold the
 * focused item in a slot of the focus's role (and categories to those with such a recipe).
 */
public final class JeiRecipeManager implements IRecipeManager {
    private final List<VanillaCategory<?>> categories;

    JeiRecipeManager(List<VanillaCategory<?>> categories) {
        this.categories = List.copyOf(categories);
    }

    @Override
    public IRecipeCategoriesLookup createRecipeCategoryLookup() {
        return new CategoriesLookup(List.of());
    }

    @Override
    public <R> IRecipeLookup<R> createRecipeLookup(RecipeType<R> recipeType) {
        return new RecipeLookup<>(categoryOf(recipeType), List.of());
    }

    @Override
    public IRecipeCatalystLookup createRecipeCatalystLookup(RecipeType<?> recipeType) {
        VanillaCategory<?> category = categoryOf(recipeType);
        return new CatalystLookup(category == null ? null : category.catalystId());
    }

    @Override
    public <T> Optional<IRecipeLayoutDrawable<T>> createRecipeLayoutDrawable(IRecipeCategory<T> recipeCategory,
            T recipe, IFocusGroup focusGroup) {
        if (recipeCategory == null || recipe == null) {
            return Optional.empty();
        }
        // The focus group is ignored here, whereas JEI uses it to decide which of a slot's
        // ingredients the layout shows.
        return Optional.of(new RecipeLayoutDrawable<>(recipeCategory, recipe));
    }

    @SuppressWarnings("unchecked")
    private <R> VanillaCategory<R> categoryOf(RecipeType<R> type) {
        if (type == null) {
            return null;
        }
        for (VanillaCategory<?> category : categories) {
            if (category.getRecipeType().getUid().equals(type.getUid())) {
                return (VanillaCategory<R>) category;
            }
        }
        return null;
    }

    private static boolean matchesAll(IRecipeCategory<?> category, Object recipe, List<IFocus<?>> focuses) {
        if (focuses.isEmpty()) {
            return true;
        }
        RecipeLayout layout = RecipeLayout.of(category, recipe);
        for (IFocus<?> focus : focuses) {
            if (layout.matches(focus)) {
                return true;
            }
        }
        return false;
    }

    private final class CategoriesLookup implements IRecipeCategoriesLookup {
        private final List<IFocus<?>> focuses;

        CategoriesLookup(List<IFocus<?>> focuses) {
            this.focuses = focuses;
        }

        @Override
        public IRecipeCategoriesLookup includeHidden() {
            // Nothing is hidden in the stand-in.
            return this;
        }

        @Override
        public IRecipeCategoriesLookup limitFocus(Collection<? extends IFocus<?>> focuses) {
            return new CategoriesLookup(List.copyOf(focuses));
        }

        @Override
        public Stream<IRecipeCategory<?>> get() {
            List<IRecipeCategory<?>> out = new ArrayList<>();
            for (VanillaCategory<?> category : categories) {
                // Only recipe slots are searched, so a focus on a category's catalyst item never
                // selects that category, whereas JEI also lists categories whose catalyst matches
                // an input focus.
                if (focuses.isEmpty() || category.recipes().stream().anyMatch(r -> matchesAll(category, r, focuses))) {
                    out.add(category);
                }
            }
            return out.stream();
        }
    }

    private static final class RecipeLookup<R> implements IRecipeLookup<R> {
        private final VanillaCategory<R> category;
        private final List<IFocus<?>> focuses;

        RecipeLookup(VanillaCategory<R> category, List<IFocus<?>> focuses) {
            this.category = category;
            this.focuses = focuses;
        }

        @Override
        public IRecipeLookup<R> includeHidden() {
            return this;
        }

        @Override
        public IRecipeLookup<R> limitFocus(Collection<? extends IFocus<?>> focuses) {
            return new RecipeLookup<>(category, List.copyOf(focuses));
        }

        @Override
        public Stream<R> get() {
            if (category == null) {
                return Stream.empty();
            }
            return category.recipes().stream().filter(r -> matchesAll(category, r, focuses));
        }
    }

    private static final class CatalystLookup implements IRecipeCatalystLookup {
        private final String itemId;

        CatalystLookup(String itemId) {
            this.itemId = itemId;
        }

        @Override
        public IRecipeCatalystLookup includeHidden() {
            return this;
        }

        /** The catalyst item when the game has it registered. */
        @Override
        public Stream<ItemStack> getItemStack() {
            ResourceLocation id = itemId == null ? null : ResourceLocation.m_135820_(itemId);
            if (id == null || !Registry.f_122827_.m_7804_(id)) {
                return Stream.empty();
            }
            ItemStack stack = new ItemStack((ItemLike) Registry.f_122827_.m_7745_(id));
            return stack.m_41619_() ? Stream.empty() : Stream.of(stack);
        }
    }
}
