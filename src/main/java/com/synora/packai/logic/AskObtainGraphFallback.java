/*
 * Turns obtain-graph edges whose output is the focus item into recipe cards, but only when the
 * focus prefetch added no output cards and the graph runtime is ready. Edges are ranked by output
 * count (highest first), then by recipe id, and at most EDGE_CAP are kept. Each is skipped if its
 * recipe-id key is already in the shared seen set, then built as a flow card with the OUTPUT role
 * and the focus as source. lastGraphLogged and lastPlacements are static results that
 * AskFocusPrefetch reads after calling tryAppend.
 */
package com.synora.packai.logic;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * When JEI output cards are empty for the resolved focus, append a few {@link ObtainGraph} edges.
 * Bounded by {@link #EDGE_CAP}.
 */
public final class AskObtainGraphFallback {
	static final int EDGE_CAP = 6;

	public static final String PLACEMENT = "graph_fallback";

	static volatile boolean enabled = true;
	/**
	 * -1 means no edges were appended in the latest tryAppend; otherwise it holds the count.
	 */
	static volatile int lastGraphLogged = -1;
	static final List<String> lastPlacements = new ArrayList<>();

	private AskObtainGraphFallback() {}

	/**
	 * Append bounded graph rows when JEI produced zero output cards in this prefetch.
	 * @return number of graph edges appended (0 when gate not met).
	 */
	static int tryAppend(
			AskLoopState loop,
			String focusItemId,
			List<RecipeCard> merged,
			LinkedHashSet<String> seen,
			int jeiOutputAdded) {
		// Reset before every gate, so an early return still leaves -1 for the caller's log choice.
		lastGraphLogged = -1;
		if (!enabled || jeiOutputAdded > 0 || loop == null
				|| focusItemId == null || focusItemId.isBlank()) {
			return 0;
		}
		if (!ObtainGraphRuntime.INSTANCE.ready()) {
			return 0;
		}
		ObtainGraph graph = ObtainGraphRuntime.INSTANCE.graph();
		if (graph == null) {
			return 0;
		}
		Item focusItem = resolveItem(focusItemId.trim());
		if (focusItem == null || focusItem == Items.f_41852_) {
			return 0;
		}
		// Only edges whose output is exactly this item are considered.
		List<ObtainGraph.Edge> edges = graph.byOutput().get(focusItem);
		if (edges == null || edges.isEmpty()) {
			return 0;
		}
		List<ObtainGraph.Edge> picked = pickEdges(edges);
		if (picked.isEmpty()) {
			return 0;
		}
		String lang = loop.lang();
		int added = 0;
		for (ObtainGraph.Edge edge : picked) {
			if (edge == null) {
				continue;
			}
			String key = edgeKey(edge);
			// Edges without a recipe id have an empty key, are never deduplicated and are always
			// appended.
			if (!key.isEmpty() && !seen.add(key)) {
				continue;
			}
			RecipeCard card = toRecipeCard(edge, focusItemId.trim(), lang);
			if (card == null || card.isEmpty()) {
				continue;
			}
			merged.add(card);
			lastPlacements.add(PLACEMENT);
			added++;
			AskTrace.card("check.cards", card.categoryTitle(), card.primaryOutputId(),
					card.outputs() == null ? 0 : card.outputs().size(),
					false, card.sourceItemId(), PLACEMENT,
					"role=" + card.promptRole());
		}
		if (added > 0) {
			lastGraphLogged = added;
		}
		return added;
	}

	static List<ObtainGraph.Edge> pickEdges(List<ObtainGraph.Edge> edges) {
		if (edges == null || edges.isEmpty()) {
			return List.of();
		}
		List<ObtainGraph.Edge> sorted = new ArrayList<>(edges);
		// For example, the edges (count 4, id b), (1, a) and (4, c) sort as b, c, a: ties on count
		// fall back to the id string, with a null id treated as "".
		sorted.sort(Comparator.comparingInt(ObtainGraph.Edge::outputCount).reversed()
				.thenComparing(e -> e.recipeId() == null ? "" : e.recipeId().toString()));
		int n = Math.min(EDGE_CAP, sorted.size());
		return List.copyOf(sorted.subList(0, n));
	}

	static RecipeCard toRecipeCard(ObtainGraph.Edge edge, String focusItemId, String lang) {
		if (edge == null || edge.output() == null || edge.output() == Items.f_41852_) {
			return null;
		}
		String category = categoryTitle(edge, lang);
		List<ItemStack> inputs = inputStacks(edge);
		// A count of zero or less becomes 1, so the output stack always holds at least one item.
		int outCount = Math.max(1, edge.outputCount());
		ItemStack output = new ItemStack(edge.output(), outCount);
		// Inputs go in the second argument and the single output stack in the fourth; every other
		// list is empty.
		return RecipeCard.flow(
						category,
						inputs,
						List.of(),
						List.of(output),
						List.of(),
						List.of(),
						List.of(),
						List.of())
				.withSourceItemId(focusItemId)
				.withFocusRole(RecipeCard.FocusRole.OUTPUT);
	}

	/**
	 * A non-blank action label wins outright, so MachineLabels.resolve is reached only with a
	 * blank or null label plus the type id; after that comes the raw type id, then "?".
	 */
	private static String categoryTitle(ObtainGraph.Edge edge, String lang) {
		String action = edge.actionLabel();
		if (action != null && !action.isBlank()) {
			return action.trim();
		}
		String resolved = MachineLabels.resolve(edge.actionLabel(), edge.typeId(), lang);
		if (resolved != null && !resolved.isBlank()) {
			return resolved.trim();
		}
		if (edge.typeId() != null) {
			return edge.typeId().toString();
		}
		return "?";
	}

	/**
	 * Each input group contributes its first usable item, taking the count at the same index (at
	 * least 1, defaulting to 1). Groups with no usable item are dropped, so the result can be
	 * shorter than the group list.
	 */
	private static List<ItemStack> inputStacks(ObtainGraph.Edge edge) {
		List<List<Item>> groups = edge.inputGroups();
		if (groups == null || groups.isEmpty()) {
			return List.of();
		}
		List<Integer> counts = edge.inputCounts();
		List<ItemStack> out = new ArrayList<>(groups.size());
		for (int i = 0; i < groups.size(); i++) {
			List<Item> group = groups.get(i);
			Item pick = firstItem(group);
			if (pick == null || pick == Items.f_41852_) {
				continue;
			}
			int count = 1;
			if (counts != null && i < counts.size() && counts.get(i) != null) {
				count = Math.max(1, counts.get(i));
			}
			out.add(new ItemStack(pick, count));
		}
		return out;
	}

	private static Item firstItem(List<Item> group) {
		if (group == null) {
			return null;
		}
		for (Item it : group) {
			if (it != null && it != Items.f_41852_) {
				return it;
			}
		}
		return null;
	}

	private static Item resolveItem(String itemId) {
		try {
			// A malformed id makes the ResourceLocation constructor throw; that case is caught and
			// yields null.
			return Registry.f_122827_.m_7745_(new ResourceLocation(itemId));
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Lowercased like the prefetch's recipe-id keys, so a graph edge sharing a recipe id with an
	 * existing card is skipped.
	 */
	static String edgeKey(ObtainGraph.Edge edge) {
		if (edge == null || edge.recipeId() == null) {
			return "";
		}
		return edge.recipeId().toString().toLowerCase(Locale.ROOT);
	}

	static void setEnabledForTest(boolean on) {
		enabled = on;
	}

	/**
	 * Restores every static field to its starting state so one test cannot leak into the next.
	 */
	static void resetForTest() {
		enabled = true;
		lastGraphLogged = -1;
		lastPlacements.clear();
	}
}
