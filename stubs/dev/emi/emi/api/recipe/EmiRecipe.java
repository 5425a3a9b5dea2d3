// Stand-in of EMI's EmiRecipe for the Pack AI build: only the members the mod (EmiFavoriteBridge, by reflection) reaches.
package dev.emi.emi.api.recipe;

/** An EMI recipe (a favorite may be tied to one; the mod passes none). */
public interface EmiRecipe {
}
