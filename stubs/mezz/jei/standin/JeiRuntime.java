// Stand-in of JEI 11's runtime for the Pack AI build: only the members the mod (and the JEI stand-in host) calls.
package mezz.jei.standin;

import java.util.List;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.runtime.IBookmarkOverlay;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.gui.bookmarks.BookmarkList;
import mezz.jei.gui.overlay.bookmarks.BookmarkOverlay;

/**
 * The runtime handed to plugins: the vanilla crafting and smelting categories over the level's
 * recipes, an ingredient manager, a focus factory and the bookmark overlay. (Like JEI 11 it has no
 * bookmark-manager accessor; the bookmark list sits in the overlay.)
 */
public final class JeiRuntime implements IJeiRuntime {
    /**
     * Only these two categories exist, so look-ups for any other recipe type find nothing, whereas
     * JEI's vanilla plugin also adds categories such as blasting, smoking and stonecutting.
     */
    private final JeiRecipeManager recipeManager =
            new JeiRecipeManager(List.of(new CraftingCategory(), new SmeltingCategory()));
    private final IngredientManager ingredientManager = new IngredientManager();
    private final FocusFactory focusFactory = new FocusFactory();
    private final IJeiHelpers helpers = () -> focusFactory;
    private final BookmarkOverlay bookmarkOverlay;

    JeiRuntime(BookmarkList bookmarks) {
        this.bookmarkOverlay = new BookmarkOverlay(bookmarks);
    }

    @Override
    public IRecipeManager getRecipeManager() {
        return recipeManager;
    }

    @Override
    public IIngredientManager getIngredientManager() {
        return ingredientManager;
    }

    @Override
    public IBookmarkOverlay getBookmarkOverlay() {
        return bookmarkOverlay;
    }

    @Override
    public IJeiHelpers getJeiHelpers() {
        return helpers;
    }
}
