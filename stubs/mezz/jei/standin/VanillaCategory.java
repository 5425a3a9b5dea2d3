// Stand-in of JEI 11's vanilla plugin categories (internal base) for the Pack AI build: only the members the mod (and the JEI stand-in host) calls.
package mezz.jei.standin;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;

/** A category over the level's recipe manager, with one catalyst item, as JEI's vanilla plugin has. */
public abstract class VanillaCategory<T> implements IRecipeCategory<T> {
    private final RecipeType<T> type;
    private final String title;
    private final String catalystId;

    VanillaCategory(RecipeType<T> type, String title, String catalystId) {
        this.type = type;
        this.title = title;
        this.catalystId = catalystId;
    }

    @Override
    public RecipeType<T> getRecipeType() {
        return type;
    }

    @Override
    public Component getTitle() {
        // A literal, untranslated title in this stub, unlike JEI's vanilla categories, which use
        // translatable titles.
        return Component.m_237113_(title);
    }

    String catalystId() {
        return catalystId;
    }

    /** Whether a recipe of the level belongs to this category. */
    abstract boolean accepts(Recipe<?> recipe);

    /** This category's recipes, read live from the current level (none without a level). */
    @SuppressWarnings("unchecked")
    List<T> recipes() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91073_ == null) {
            return List.of();
        }
        RecipeManager manager = mc.f_91073_.m_7465_();
        List<T> out = new ArrayList<>();
        for (Recipe<?> recipe : manager.m_44051_()) {
            if (accepts(recipe)) {
                out.add((T) recipe);
            }
        }
        return out;
    }
}
