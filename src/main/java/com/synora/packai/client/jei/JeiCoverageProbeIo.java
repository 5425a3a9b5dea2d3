/*
 * Counts a recipe's ingredients in one role by collecting the category's layout for that recipe
 * and taking the size of that role's ingredient list.
 */
package com.synora.packai.client.jei;

import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.runtime.IIngredientManager;

public final class JeiCoverageProbeIo {
	private JeiCoverageProbeIo() {
	}

	public static int countIngredients(
		IRecipeCategory<?> category,
		Object recipe,
		IIngredientManager ingredientManager,
		RecipeIngredientRole role
	) {
		return JeiRecipeLayoutCollector.collect(category, recipe, ingredientManager).ingredients(role).size();
	}
}
