/*
 * Implements the ask tool that the model calls to show recipe cards for one item. run parses the
 * JSON arguments and resolves the item to a stack. It fetches JEI cards for the chosen role, or
 * falls back to cards already in the loop catalog, then trims them per call and applies the
 * non-focus cap. Surviving cards are merged into the loop's shared catalog, and the catalog is
 * rebuilt into card lines. Only newly appended cards add pending emissions, and the tool returns
 * just the lines of the cards it showed. Every empty step ends in a miss note.
 */
package com.synora.packai.logic;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synora.packai.api.AskTool;
import com.synora.packai.api.AskToolArgs;
import com.synora.packai.client.jei.AskJeiClient;
import com.synora.packai.client.jei.JeiRecipeCards;
import com.synora.packai.client.service.AskService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * {@code render_recipe_cards} tool: shows the JEI recipe cards of an item in a role ("output":
 * recipes that make it, "uses": recipes that use it) with the answer. The cards are appended to
 * the loop's catalog, capped by {@link NonFocusCardCap} when the item is not the ask's focus, and
 * recorded as {@link CardEmission}s; the tool result gives the model their {@code card N} lines.
 *
 * <p>The static helpers are shared with {@link AskFocusPrefetch}.</p>
 */
public final class RenderRecipeCardsAskTool implements AskTool {

    public static final String NAME = "render_recipe_cards";
    /** Bound of one JEI fetch and of the catalog fallback. */
    static final int SCAN_CAP = 24;
    /** Cards one call may add. */
    static final int CALL_CAP = 3;

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public String description() {
        return "Show the JEI recipe cards of an item: role=output for recipes that make it, "
                + "role=uses for recipes that use it.";
    }

    @Override
    public String llmDescription() {
        return "Show recipe cards for an item to the player and get their card lines. "
                + "item=registry id (namespace:path); role=output (how to make it) or uses "
                + "(what it is used for). Cite the returned cards as card N.";
    }

    @Override
    public String argsSchemaJson() {
        // Only item is required. role is limited to output or uses, but run treats any other
        // value, or none, as output.
        return "{\"type\":\"object\",\"properties\":{"
                + "\"item\":{\"type\":\"string\"},"
                + "\"role\":{\"type\":\"string\",\"enum\":[\"output\",\"uses\"]}"
                + "},\"required\":[\"item\"],\"additionalProperties\":false}";
    }

    @Override
    public String run(AskToolArgs args) {
        // Outside a tool call env is null, so loop is null and the check below returns a miss note
        // before env is used again.
        AskToolEnv env = AskToolEnv.current();
        AskLoopState loop = env == null ? null : env.loop;
        JsonObject o = parseArgs(args == null ? null : args.argumentsJson);
        String item = string(o, "item");
        // The role is compared case-insensitively: "USES" becomes "uses", while a missing role or
        // "input" becomes "output".
        String role = "uses".equalsIgnoreCase(string(o, "role")) ? "uses" : "output";
        if (loop == null || item.isEmpty()) {
            return toolMissNote(item);
        }
        ItemStack stack = resolveRenderItemStack(item, env);
        // A malformed or unknown id comes back as a stack that fails this test, so it is reported
        // like a missing item.
        if (stack == null || stack.m_41619_()) {
            return toolMissNote(item);
        }
        boolean uses = "uses".equals(role);
        // For output the JEI fetch asks for up to SCAN_CAP recipes that make the item and none
        // that use it; for uses it asks the reverse. The result is null-guarded, filtered to the
        // role, then coalesced.
        List<RecipeCard> rows = JeiRecipeCards.coalesceMirrorEmission(filterRole(
                nz(AskJeiClient.recipeCardsForItem(stack, uses ? 0 : SCAN_CAP, uses ? SCAN_CAP : 0,
                        loop.wallDeadlineMs())),
                role, ""));
        // The catalog fallback runs only when JEI yields no card of the role. It searches cards
        // that earlier calls or the prefetch already placed in the catalog.
        if (rows.isEmpty()) {
            rows = JeiRecipeCards.coalesceMirrorEmission(
                    pickCatalogFallback(item, role, "", loop.catalogCards(), SCAN_CAP));
        }
        // Uses keep up to CALL_CAP cards spread over categories. Output keeps the first CALL_CAP
        // in order, so 5 rows become rows 0, 1 and 2. subList here is a view of rows.
        rows = uses ? pickUsesWithCategoryDiversity(rows, CALL_CAP)
                : rows.subList(0, Math.min(CALL_CAP, rows.size()));
        // The non-focus cap counts what this ask already emitted for the item, loop + pending.
        int[] prior = NonFocusCardCap.countEmissionsForItem(env, item);
        // The two counts from countEmissionsForItem are passed on in the order they come.
        // capToolRole also gets the loop's focus id, so the same item and role can be capped
        // differently for the focus item and for other items.
        rows = NonFocusCardCap.capToolRole(loop.focusItemId(), item, role, rows, prior[0], prior[1]);
        if (rows.isEmpty()) {
            // A cap that removes every card is reported the same way as finding no card.
            return toolMissNote(item);
        }

        // Cards already in the catalog keep their number; new ones are appended and emitted.
        List<RecipeCard> merged = new ArrayList<>(loop.catalogCards());
        // keys runs parallel to merged, so keys.indexOf gives the catalog slot of a card with the
        // same recipe-id key.
        List<String> keys = new ArrayList<>();
        for (RecipeCard c : merged) {
            keys.add(AskFocusPrefetch.recipeIdKey(c));
        }
        // Insertion order is kept, and a slot is listed once even when two rows resolve to the
        // same catalog card.
        Set<Integer> shown = new LinkedHashSet<>();
        for (RecipeCard c : rows) {
            // A card without a source item is stamped with the requested id, so later fallbacks
            // can match it through pickCatalogFallback's fetchedFor test.
            RecipeCard card = c.sourceItemId() == null || c.sourceItemId().isBlank() ? c.withSourceItemId(item) : c;
            String key = AskFocusPrefetch.recipeIdKey(card);
            // An empty key never matches. A card without a recipe id is therefore always appended
            // as new, even if an identical card is already in the catalog.
            int at = key.isEmpty() ? -1 : keys.indexOf(key);
            if (at < 0) {
                merged.add(card);
                keys.add(key);
                at = merged.size() - 1;
                // Emissions are recorded only for appended cards. A card already in the catalog is
                // shown again but not emitted twice.
                env.pendingEmissions.add(new CardEmission(item, role));
            }
            shown.add(at);
        }
        // Catalog and lines are stored together so line i always describes merged card i. Lines
        // are rebuilt for the whole catalog, not just the new cards.
        loop.setCatalogCards(merged);
        List<String> lines = AskService.buildCatalogLines(merged, loop.lang());
        loop.setRecipeCardLines(lines);
        StringBuilder sb = new StringBuilder();
        for (int at : shown) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(lines.get(at));
        }
        return sb.toString();
    }

    /**
     * The item a card is rendered for: the registry item of {@code itemId} as a stack of one, or
     * the empty stack when the id is malformed or unknown. {@code env} gives no variant data in
     * this build, so the plain item is used.
     */
    public static ItemStack resolveRenderItemStack(String itemId, AskToolEnv env) {
        if (itemId == null || itemId.isBlank()) {
            return ItemStack.f_41583_;
        }
        Item item;
        try {
            // The id is trimmed and lower-cased first, so " MyMod:Gear " resolves like
            // "mymod:gear". An id that ResourceLocation rejects throws, and the catch below turns
            // that into the empty stack.
            item = Registry.f_122827_.m_7745_(new ResourceLocation(itemId.trim().toLowerCase(Locale.ROOT)));
        } catch (Exception e) {
            return ItemStack.f_41583_;
        }
        // A null result, or a result equal to Items.f_41852_, is treated as no item.
        if (item == null || item == Items.f_41852_) {
            return ItemStack.f_41583_;
        }
        return new ItemStack(item);
    }

    /**
     * The cards of {@code pool} in {@code role}: "uses" keeps use cards, anything else keeps the
     * cards that make the item (output and upgrade). Every caller passes {@code extra} blank.
     */
    public static List<RecipeCard> filterRole(List<RecipeCard> pool, String role, String extra) {
        if (pool == null || pool.isEmpty()) {
            return List.of();
        }
        // Role matching trims and ignores case. Any value other than "uses", including null,
        // selects the cards that make the item.
        boolean uses = "uses".equalsIgnoreCase(role == null ? "" : role.trim());
        List<RecipeCard> out = new ArrayList<>();
        for (RecipeCard c : pool) {
            // Null and empty cards are dropped for either role.
            if (c != null && !c.isEmpty() && roleMatches(c, uses)) {
                out.add(c);
            }
        }
        return out;
    }

    /**
     * Cards of the loop catalog that show {@code itemId} in {@code role}: for "uses" a card
     * fetched as a use of the item or holding it as an input; otherwise a card fetched as an
     * output of the item or whose primary output is the item. At most {@code cap}, in catalog order;
     * {@code extra} is blank from every caller.
     */
    public static List<RecipeCard> pickCatalogFallback(String itemId, String role, String extra,
            List<RecipeCard> catalog, int cap) {
        if (itemId == null || itemId.isBlank() || catalog == null || catalog.isEmpty() || cap <= 0) {
            return List.of();
        }
        String id = itemId.trim();
        boolean uses = "uses".equalsIgnoreCase(role == null ? "" : role.trim());
        List<RecipeCard> matched = new ArrayList<>();
        for (RecipeCard c : catalog) {
            if (c == null || c.isEmpty()) {
                continue;
            }
            // fetchedFor is true for a card the catalog got for this same id, ignoring case.
            boolean fetchedFor = id.equalsIgnoreCase(c.sourceItemId());
            // For uses, a card counts if it was fetched as a use of the item or lists the item
            // among its inputs. For output, it counts if it was fetched as a non-use for the item
            // or its primary output is the item.
            boolean hit = uses
                    ? (fetchedFor && c.isInputUse()) || holds(c.inputs(), id)
                    : (fetchedFor && !c.isInputUse()) || id.equalsIgnoreCase(c.primaryOutputId());
            if (hit) {
                matched.add(c);
            }
        }
        // A copy is made only when trimming. Under the cap, the mutable matched list is returned
        // as built.
        return matched.size() <= cap ? matched : List.copyOf(matched.subList(0, cap));
    }

    /**
     * Up to {@code cap} uses cards, spread over categories: first the first card of each distinct
     * category title in order, then the rest in order until the cap is reached.
     */
    public static List<RecipeCard> pickUsesWithCategoryDiversity(List<RecipeCard> uses, int cap) {
        if (uses == null || uses.isEmpty() || cap <= 0) {
            return List.of();
        }
        List<RecipeCard> picked = new ArrayList<>();
        Set<String> cats = new LinkedHashSet<>();
        for (RecipeCard c : uses) {
            // First pass: keep only the first card of each category, up to the cap.
            if (picked.size() >= cap) break;
            if (c == null || c.isEmpty()) continue;
            // A null or blank title becomes "", so all untitled cards share one category. Titles
            // differing only in case or edge spaces also count as one.
            String cat = c.categoryTitle() == null ? "" : c.categoryTitle().trim().toLowerCase(Locale.ROOT);
            if (cats.add(cat)) {
                picked.add(c);
            }
        }
        // Second pass fills the remaining room in original order. With A and B in crafting, C in
        // smelting, D in crafting and cap 3, the first pass keeps A and C, and this pass adds B,
        // giving [A, C, B].
        for (RecipeCard c : uses) {
            if (picked.size() >= cap) break;
            // contains uses RecipeCard equality, so a card equal to one already picked is skipped
            // too.
            if (c == null || c.isEmpty() || picked.contains(c)) continue;
            picked.add(c);
        }
        return List.copyOf(picked);
    }

    private static boolean roleMatches(RecipeCard c, boolean uses) {
        String pr = c.promptRole();
        // An explicit promptRole wins, and only the exact value "uses" counts as a use. isInputUse
        // decides only when promptRole is null.
        boolean isUse = pr != null ? "uses".equals(pr) : c.isInputUse();
        return uses == isUse;
    }

    private static boolean holds(List<ItemStack> stacks, String id) {
        for (ItemStack s : stacks) {
            if (s != null && !s.m_41619_()) {
                // Each non-empty stack's item is looked up for its registry key, and the key's
                // "ns:path" string is compared to the id ignoring case.
                ResourceLocation key = Registry.f_122827_.m_7981_(s.m_41720_());
                if (key != null && id.equalsIgnoreCase(key.toString())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static JsonObject parseArgs(String json) {
        if (json == null || json.isBlank()) {
            return new JsonObject();
        }
        try {
            // Malformed JSON, or JSON that is not an object such as an array or bare string,
            // yields an empty object, so every argument then reads as "".
            JsonElement e = JsonParser.parseString(json);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A missing key, null, object or array reads as "". A number or boolean gives its string
        // form, trimmed.
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString().trim();
    }

    private static List<RecipeCard> nz(List<RecipeCard> list) {
        return list == null ? List.of() : list;
    }
}
