/*
 * Resolves a focus item id to an item stack and adds recipe cards that produce it ("output") and
 * consume it ("uses") to the loop's card catalog. Each role tries three sources in turn: the JEI
 * fetcher, the loop's current catalog, then the category index. Mirror emissions are coalesced
 * after every step, and uses are then trimmed to a category-diverse few. New cards are
 * deduplicated against the catalog by recipe key, and AskObtainGraphFallback may add graph edges
 * when no output card was added. Catalog and prompt lines are replaced only if something was
 * added; static placement lists and the graph's log count hold per-run results.
 */
package com.synora.packai.logic;

import com.synora.packai.PackAiMod;
import com.synora.packai.client.jei.AskJeiClient;
import com.synora.packai.client.jei.JeiCategoryIndex;
import com.synora.packai.client.jei.JeiRecipeCards;
import com.synora.packai.client.service.AskService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.world.item.ItemStack;

/** Once the focus item is resolved, appends its output and uses recipe cards to the loop catalog. */
public final class AskFocusPrefetch {
	/**
	 * Result cap handed to every source for both the output and the uses lookup.
	 */
	static final int SCAN_CAP = 24;
	/**
	 * Final number of uses cards kept after the category-diversity pick.
	 */
	static final int USES_CAP = 3;

	public static final String PLACEMENT = "focus_prefetch";

	/**
	 * Volatile so a flip from another thread is seen by the next run; when false, run does
	 * nothing.
	 */
	static volatile boolean enabled = true;
	/**
	 * Card fetcher, swappable through setJeiForTest; it defaults to AskJeiClient.
	 */
	static JeiCards jei = AskJeiClient::recipeCardsForItem;

	/** Placements of the cards appended by the last {@link #run}. */
	static final List<String> lastPlacements = new ArrayList<>();

	private AskFocusPrefetch() {}

	public static void run(
			AskLoopState loop,
			String focusItemId,
			AskToolEnv env,
			long deadlineMs) {
		if (!enabled || loop == null || focusItemId == null || focusItemId.isBlank()) {
			return;
		}
		String id = focusItemId.trim();
		// An unresolvable item returns before the placement lists are cleared, so they still hold
		// the previous run's entries.
		ItemStack anchor = RenderRecipeCardsAskTool.resolveRenderItemStack(id, env);
		if (anchor == null || anchor.m_41619_()) {
			return;
		}
		// Both lists are cleared here because each appended card adds one entry, which leaves them
		// describing only this run.
		lastPlacements.clear();
		AskObtainGraphFallback.lastPlacements.clear();
		long t0 = System.currentTimeMillis();
		int outAdded = 0;
		int usesAdded = 0;
		try {
			// The caps (SCAN_CAP, 0) ask only for the output side; the uses lookup below swaps
			// them, and nz turns a null result into an empty list.
			List<RecipeCard> outputPool = nz(jei.fetch(anchor, SCAN_CAP, 0, deadlineMs));
			List<RecipeCard> outRows = RenderRecipeCardsAskTool.filterRole(
					outputPool, "output", "");
			outRows = JeiRecipeCards.coalesceMirrorEmission(outRows);
			if (outRows.isEmpty()) {
				outRows = RenderRecipeCardsAskTool.pickCatalogFallback(
						id, "output", "",
						loop.catalogCards(), SCAN_CAP);
				outRows = JeiRecipeCards.coalesceMirrorEmission(outRows);
			}
			if (outRows.isEmpty()) {
				outRows = JeiCategoryIndex.cardsViaIndex(
						anchor.m_41720_(), "output",
						SCAN_CAP,
						JeiCategoryIndex.refocusMatchText(loop, anchor));
				outRows = JeiRecipeCards.coalesceMirrorEmission(outRows);
			}

			List<RecipeCard> usesPool = nz(jei.fetch(anchor, 0, SCAN_CAP, deadlineMs));
			List<RecipeCard> usesRows = RenderRecipeCardsAskTool.filterRole(
					usesPool, "uses", "");
			usesRows = JeiRecipeCards.coalesceMirrorEmission(usesRows);
			if (usesRows.isEmpty()) {
				usesRows = RenderRecipeCardsAskTool.pickCatalogFallback(
						id, "uses", "",
						loop.catalogCards(), SCAN_CAP);
				usesRows = JeiRecipeCards.coalesceMirrorEmission(usesRows);
			}
			if (usesRows.isEmpty()) {
				usesRows = JeiCategoryIndex.cardsViaIndex(
						anchor.m_41720_(), "uses",
						SCAN_CAP,
						JeiCategoryIndex.refocusMatchText(loop, anchor));
				usesRows = JeiRecipeCards.coalesceMirrorEmission(usesRows);
			}
			usesRows = RenderRecipeCardsAskTool.pickUsesWithCategoryDiversity(
					usesRows, USES_CAP);

			// Seeding with the existing catalog keys keeps a repeated prefetch for the same focus
			// from appending duplicates.
			LinkedHashSet<String> seen = new LinkedHashSet<>();
			for (RecipeCard c : loop.catalogCards()) {
				if (c != null && !c.isEmpty()) {
					seen.add(recipeIdKey(c));
				}
			}

			// Cards are collected in a copy; the loop's catalog is touched only if at least one
			// card was added.
			List<RecipeCard> merged = new ArrayList<>(loop.catalogCards());
			outAdded = appendNew(merged, seen, outRows, id);
			usesAdded = appendNew(merged, seen, usesRows, id);
			// outAdded counts only new cards, so when every output card was already in the
			// catalog, the graph fallback can still run.
			int graphAdded = AskObtainGraphFallback.tryAppend(loop, id, merged, seen, outAdded);
			if (outAdded > 0 || usesAdded > 0 || graphAdded > 0) {
				loop.setCatalogCards(merged);
				loop.setRecipeCardLines(AskService.buildCatalogLines(merged, loop.lang()));
			}
		} catch (Throwable t) {
			PackAiMod.LOGGER.warn("Pack AI prefetch focus={} failed: {}", id, t.toString());
			return;
		}

		long ms = Math.max(0L, System.currentTimeMillis() - t0);
		boolean nbt = anchor.m_41782_() || ItemVariantKeys.hasVariantKeys(anchor);
		// Holds -1 unless tryAppend added edges during this run, in which case the graph log line
		// replaces the count line.
		int graphLogged = AskObtainGraphFallback.lastGraphLogged;
		if (graphLogged > 0) {
			PackAiMod.LOGGER.info("Pack AI prefetch focus={} graph={} reason=jei_output_zero",
					id, graphLogged);
		} else {
			PackAiMod.LOGGER.info("Pack AI prefetch focus={} nbt={} output={} uses={} ms={}",
					id, nbt, outAdded, usesAdded, ms);
		}
	}

	/**
	 * Appends each non-empty batch card whose key is new to both merged and seen, and returns how
	 * many it appended. Cards lacking a source item id get the focus id, and each appended card
	 * records one PLACEMENT entry and a trace line.
	 */
	private static int appendNew(
			List<RecipeCard> merged,
			LinkedHashSet<String> seen,
			List<RecipeCard> batch,
			String focusItemId) {
		if (batch == null || batch.isEmpty()) {
			return 0;
		}
		int added = 0;
		for (RecipeCard c : batch) {
			if (c == null || c.isEmpty()) {
				continue;
			}
			String key = recipeIdKey(c);
			if (key.isEmpty() || seen.add(key)) {
				RecipeCard withSrc = c.sourceItemId() != null && !c.sourceItemId().isBlank()
						? c
						: c.withSourceItemId(focusItemId);
				merged.add(withSrc);
				added++;
				lastPlacements.add(PLACEMENT);
				AskTrace.card(
						"check.cards",
						withSrc.categoryTitle(),
						withSrc.primaryOutputId(),
						withSrc.outputs() == null ? 0 : withSrc.outputs().size(),
						false,
						withSrc.sourceItemId(),
						PLACEMENT,
						"role=" + withSrc.promptRole());
			}
		}
		return added;
	}

	/**
	 * Prefers the lowercased recipe id from the JEI layout. Otherwise it joins category, primary
	 * output, source and focus role with "|" and lowercases the result, treating null parts as "".
	 * For example, a card titled "Crafting" with output "minecraft:stick" and no source yields
	 * "crafting|minecraft:stick||" plus the lowercased role.
	 */
	static String recipeIdKey(RecipeCard c) {
		if (c == null) {
			return "";
		}
		String id = RecipeUnlockGates.recipeIdOf(c.jeiLayout());
		if (id != null && !id.isBlank()) {
			return id.toLowerCase(Locale.ROOT);
		}
		String cat = c.categoryTitle() == null ? "" : c.categoryTitle();
		String out = c.primaryOutputId() == null ? "" : c.primaryOutputId();
		String src = c.sourceItemId() == null ? "" : c.sourceItemId();
		return (cat + "|" + out + "|" + src + "|" + c.focusRole()).toLowerCase(Locale.ROOT);
	}

	private static List<RecipeCard> nz(List<RecipeCard> list) {
		return list == null ? List.of() : list;
	}

	static void setJeiForTest(JeiCards replacement) {
		// Passing null restores the default fetcher instead of leaving it unset.
		jei = replacement == null ? AskJeiClient::recipeCardsForItem : replacement;
	}

	static void resetJeiForTest() {
		jei = AskJeiClient::recipeCardsForItem;
	}

	static void setEnabledForTest(boolean on) {
		enabled = on;
	}

	@FunctionalInterface
	public interface JeiCards {
		/**
		 * outputCap and usesCap bound each side separately. Any exception thrown here is caught by
		 * run and logged.
		 */
		List<RecipeCard> fetch(ItemStack anchor, int outputCap, int usesCap, long deadlineMs)
				throws Exception;
	}
}
