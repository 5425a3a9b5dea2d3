// Stand-in of JEI 11's IIngredientTypeWithSubtypes for the Pack AI build: only the members the mod (and the JEI stand-in host) calls.
package mezz.jei.api.ingredients;

/** An ingredient type whose ingredients have a base (items for item stacks). */
public interface IIngredientTypeWithSubtypes<B, I> extends IIngredientType<I> {
}
