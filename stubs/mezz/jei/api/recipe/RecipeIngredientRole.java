// Stand-in of JEI 11's RecipeIngredientRole for the Pack AI build: only the members the mod (and the JEI stand-in host) calls.
package mezz.jei.api.recipe;

/** The role an ingredient plays in a recipe. */
public enum RecipeIngredientRole {
    /**
     * JEI also has CATALYST and RENDER_ONLY.
     */
    INPUT,
    OUTPUT
}
