// Stand-in of JEI 11's RecipeType for the Pack AI build: only the members the mod (and the JEI stand-in host) calls.
package mezz.jei.api.recipe;

import net.minecraft.resources.ResourceLocation;

/** Identifies a recipe category by its uid (the recipe class is JEI's API shape; nothing reads it here). */
public final class RecipeType<T> {
    private final ResourceLocation uid;

    private RecipeType(ResourceLocation uid) {
        this.uid = uid;
    }

    /**
     * Drops the recipe class, which JEI keeps for getRecipeClass.
     */
    public static <T> RecipeType<T> create(String nameSpace, String path, Class<? extends T> recipeClass) {
        return new RecipeType<>(new ResourceLocation(nameSpace, path));
    }

    public ResourceLocation getUid() {
        return uid;
    }
}
