// Stand-in of JEI 11's IIngredientType for the Pack AI build: only the members the mod (and the JEI stand-in host) calls.
package mezz.jei.api.ingredients;

/** A kind of ingredient (item stacks, fluids, ...). */
public interface IIngredientType<T> {
}
