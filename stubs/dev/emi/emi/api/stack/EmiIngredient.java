// Stand-in of EMI's EmiIngredient for the Pack AI build: only the members the mod (EmiFavoriteBridge, by reflection) reaches.
package dev.emi.emi.api.stack;

/** Anything EMI can show in a slot or favorite. */
public interface EmiIngredient {
}
