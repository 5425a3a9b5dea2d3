/*
 * Converts saved obtain routes to and from a JSON array using Gson, builds those route records
 * from engine paths, and keeps the stored list within count and byte limits. Encoding walks each
 * route into its steps and then into their fluid, fluid-source and input-item objects, writing
 * JSON null for absent strings. Decoding reverses this leniently: a row or step that fails is
 * skipped rather than failing the whole store. put merges one route by item id and enforces the
 * route count, while capByBytes measures the encoded UTF-8 size, first truncating oversized single
 * routes and then dropping the oldest ones. Both order routes by the createdAt string and return
 * them newest first.
 */
package com.synora.packai.client.routes;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synora.packai.logic.ObtainGraph;
import com.synora.packai.logic.ObtainPaths;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * JSON codec for the per-world obtain route store, plus the caps applied to the route list.
 *
 * <p>Size caps: at most {@link #MAX_ROUTES} routes per world, total encoded JSON at most
 * {@link #MAX_FILE_BYTES}, and one route at most {@link #MAX_ROUTE_BYTES}. When the whole file is too
 * big, whole routes are dropped starting from the oldest. When one route is too big, its steps are
 * truncated to {@link #MAX_STEPS_PER_ROUTE} and the result is marked {@code truncated}.
 */
public final class RouteStoreCodec {

    /**
     * Used only by capByBytes, to report a route whose steps were truncated.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /** Hard ceiling on stored routes; saving one more drops the oldest. */
    public static final int MAX_ROUTES = 20;

    /** Hard ceiling on the encoded JSON byte size of the whole store (256 KiB). */
    public static final int MAX_FILE_BYTES = 256 * 1024;

    /** Hard ceiling on the encoded JSON byte size of a single route (64 KiB). */
    public static final int MAX_ROUTE_BYTES = 64 * 1024;

    /** Step count kept when a single over-budget route is truncated. */
    public static final int MAX_STEPS_PER_ROUTE = 200;

    // ===== data DTOs =====

    /** An input item id with its count ({@code {"id":"...","count":N}}). */
    public record InputDto(String id, int count) {
    }

    /** A fluid amount carried on a recipe edge / step ({@code {"id":"...","amount":N}}). */
    public record FluidDto(String fluidId, int amountMb) {
    }

    /** A step alternative fluid source ({@code fluidSources[]} on {@link StepDto}). */
    public record FluidSourceDto(String fluidId, String recipeId, String typeId, String actionLabel,
                                 int amountMb, List<String> inputs) {
    }

    /**
     * One route step on disk. {@code inputs} carries one registry id per input slot; {@code fluids} empty
     * for step kinds without fluids.
     */
    public record StepDto(String recipeId, String typeId, String output, String actionLabel,
                          List<String> inputs, List<FluidDto> fluids,
                          List<FluidSourceDto> fluidSources, List<InputDto> inputItems) {
        /** Shape without fluid sources or input counts. */
        public StepDto(String recipeId, String typeId, String output, String actionLabel,
                       List<String> inputs, List<FluidDto> fluids) {
            // Fills the fluid-source and input-count fields with empty lists rather than null, so
            // encodeStep writes empty arrays for them.
            this(recipeId, typeId, output, actionLabel, inputs, fluids, List.of(), List.of());
        }

        /** Shape with fluid sources but no input counts. */
        public StepDto(String recipeId, String typeId, String output, String actionLabel,
                       List<String> inputs, List<FluidDto> fluids, List<FluidSourceDto> fluidSources) {
            // Input counts default to an empty list, so the encoded step carries an empty
            // inputItems array.
            this(recipeId, typeId, output, actionLabel, inputs, fluids, fluidSources, List.of());
        }
    }

    /**
     * One saved route on disk. {@code complete} false marks a best-effort path; {@code modsStamp} is the
     * recipe-set fingerprint; {@code truncated} marks a step-capped route.
     */
    public record SavedRoute(String itemId, String createdAt, boolean complete, String modsStamp,
                             List<StepDto> steps, boolean truncated) {
        /** Shape without the truncated flag (defaults to false). */
        public SavedRoute(String itemId, String createdAt, boolean complete, String modsStamp,
                          List<StepDto> steps) {
            // With truncated false, encodeRoute leaves the truncated key out of the JSON entirely.
            this(itemId, createdAt, complete, modsStamp, steps, false);
        }
    }

    /**
     * HTML escaping is off, so characters such as '<', '>', '=' and '&' are written literally
     * rather than as backslash-u escapes; this keeps stored text readable and the byte counts used
     * by capByBytes smaller.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Newest first by ISO-8601 {@code createdAt} (lexicographic == chronological). */
    private static final Comparator<SavedRoute> NEWEST_FIRST =
            Comparator.<SavedRoute, String>comparing(r -> nullSafeCreatedAt(r.createdAt()),
                    Comparator.nullsFirst(Comparator.naturalOrder())).reversed();

    /**
     * Static helpers only; no instances.
     */
    private RouteStoreCodec() {
    }

    // ===== encode =====

    /** Encodes the routes as a JSON array string; null routes are skipped. */
    public static String encode(List<SavedRoute> routes) {
        // Null and empty input both give the literal "[]", which encodedBytes counts as 2 bytes.
        if (routes == null || routes.isEmpty()) {
            return "[]";
        }
        JsonArray array = new JsonArray();
        for (SavedRoute r : routes) {
            if (r != null) {
                // Null routes are omitted rather than written as JSON null, so the array holds one
                // object per real route.
                array.add(encodeRoute(r));
            }
        }
        return GSON.toJson(array);
    }

    // ===== decode =====

    /**
     * Decodes a stored JSON route array, keeping at most {@link #MAX_ROUTES} routes. Corrupt or
     * wrong-shaped input returns an empty list; routes that fail to decode or lack an item id are skipped.
     */
    public static List<SavedRoute> decode(String json) {
        // Null or whitespace-only text is treated as an empty store instead of a parse error.
        if (json == null || json.isBlank()) {
            return List.of();
        }
        try {
            JsonElement root = JsonParser.parseString(json);
            // A top-level object or primitive is handled like corrupt data: an empty list, not an
            // exception.
            if (!root.isJsonArray()) {
                return List.of();
            }
            List<SavedRoute> out = new ArrayList<>();
            for (JsonElement el : root.getAsJsonArray()) {
                // decodeRoute throws IllegalArgumentException when itemId is present but not a
                // string, a boolean field has the wrong type, or steps is not an array; catching
                // per row discards just that route.
                try {
                    SavedRoute row = decodeRoute(el);
                    if (row == null) {
                        continue;
                    }
                    // put keys routes by itemId, so a row with a missing, null or blank id could
                    // never be matched or replaced and is dropped here.
                    if (row.itemId() == null || row.itemId().isBlank()) {
                        continue;
                    }
                    out.add(row);
                } catch (RuntimeException ignored) {
                    // A single malformed row is skipped; the rest still decode.
                }
            }
            // Keeps the first twenty in file order, not by createdAt; when the file was written
            // from put or capByBytes output, that order is already newest first.
            if (out.size() > MAX_ROUTES) {
                out = new ArrayList<>(out.subList(0, MAX_ROUTES));
            }
            return List.copyOf(out);
        } catch (RuntimeException ignored) {
            // Not even valid JSON -> start fresh.
            return List.of();
        }
    }

    /**
     * Null strings are written as JSON null instead of being omitted, so each route object always
     * has itemId, createdAt and modsStamp keys. truncated is written only when true;
     * readBooleanField reads an absent key as false.
     */
    private static JsonObject encodeRoute(SavedRoute r) {
        JsonObject o = new JsonObject();
        addNullableString(o, "itemId", r.itemId());
        addNullableString(o, "createdAt", r.createdAt());
        o.addProperty("complete", r.complete());
        addNullableString(o, "modsStamp", r.modsStamp());
        if (r.truncated()) {
            o.addProperty("truncated", true);
        }
        JsonArray steps = new JsonArray();
        // A null steps list is stored as an empty array.
        if (r.steps() != null) {
            for (StepDto s : r.steps()) {
                if (s == null) {
                    continue;
                }
                steps.add(encodeStep(s));
            }
        }
        o.add("steps", steps);
        return o;
    }

    /**
     * All four list keys are always written, as empty arrays when the source list is null. A null
     * input slot is written as JSON null, so the array length still equals the slot count.
     */
    private static JsonObject encodeStep(StepDto s) {
        JsonObject o = new JsonObject();
        addNullableString(o, "recipeId", s.recipeId());
        addNullableString(o, "typeId", s.typeId());
        addNullableString(o, "output", s.output());
        addNullableString(o, "actionLabel", s.actionLabel());
        JsonArray inputs = new JsonArray();
        if (s.inputs() != null) {
            for (String in : s.inputs()) {
                if (in != null) {
                    inputs.add(in);
                } else {
                    inputs.add(JsonNull.INSTANCE);
                }
            }
        }
        o.add("inputs", inputs);
        JsonArray fluids = new JsonArray();
        if (s.fluids() != null) {
            for (FluidDto f : s.fluids()) {
                // Null fluids are skipped; the amount is written unchanged, including zero or
                // negative values.
                if (f == null) {
                    continue;
                }
                JsonObject fo = new JsonObject();
                addNullableString(fo, "id", f.fluidId());
                fo.addProperty("amount", f.amountMb());
                fluids.add(fo);
            }
        }
        o.add("fluids", fluids);
        JsonArray fluidSources = new JsonArray();
        if (s.fluidSources() != null) {
            for (FluidSourceDto fs : s.fluidSources()) {
                // Null sources are skipped. A source's null input entries become JSON null, as
                // with step inputs.
                if (fs == null) {
                    continue;
                }
                JsonObject fo = new JsonObject();
                addNullableString(fo, "fluidId", fs.fluidId());
                addNullableString(fo, "recipeId", fs.recipeId());
                addNullableString(fo, "typeId", fs.typeId());
                addNullableString(fo, "actionLabel", fs.actionLabel());
                fo.addProperty("amountMb", fs.amountMb());
                JsonArray srcInputs = new JsonArray();
                if (fs.inputs() != null) {
                    for (String in : fs.inputs()) {
                        if (in != null) {
                            srcInputs.add(in);
                        } else {
                            srcInputs.add(JsonNull.INSTANCE);
                        }
                    }
                }
                fo.add("inputs", srcInputs);
                fluidSources.add(fo);
            }
        }
        o.add("fluidSources", fluidSources);
        JsonArray inputItems = new JsonArray();
        if (s.inputItems() != null) {
            for (InputDto in : s.inputItems()) {
                // Entries without a usable id are dropped. A non-positive count is written as 1 (0
                // or -3 both become 1), the same clamp that readInputItemsField applies.
                if (in == null || in.id() == null || in.id().isBlank()) {
                    continue;
                }
                JsonObject io = new JsonObject();
                io.addProperty("id", in.id());
                io.addProperty("count", in.count() <= 0 ? 1 : in.count());
                inputItems.add(io);
            }
        }
        o.add("inputItems", inputItems);
        return o;
    }

    /**
     * Writes JSON null for a null value so the key is still present in the object.
     */
    private static void addNullableString(JsonObject o, String key, String value) {
        if (value == null) {
            o.add(key, JsonNull.INSTANCE);
        } else {
            o.addProperty(key, value);
        }
    }

    /**
     * Only itemId is read strictly: a non-string there throws and decode drops the row. A
     * non-string createdAt or modsStamp quietly becomes null. A non-object element gives null,
     * which decode skips.
     */
    private static SavedRoute decodeRoute(JsonElement el) {
        if (el == null || el.isJsonNull() || !el.isJsonObject()) {
            return null;
        }
        JsonObject o = el.getAsJsonObject();
        String itemId = readStringField(o, "itemId", true);
        String createdAt = readStringField(o, "createdAt", false);
        boolean complete = readBooleanField(o, "complete");
        String modsStamp = readStringField(o, "modsStamp", false);
        boolean truncated = readBooleanField(o, "truncated");
        List<StepDto> steps = readStepsField(o);
        return new SavedRoute(itemId, createdAt, complete, modsStamp, steps, truncated);
    }

    /**
     * Every string field is read leniently, and wrong-typed list fields fall back to empty lists.
     * A non-object element gives null, which readStepsField skips.
     */
    private static StepDto decodeStep(JsonElement el) {
        if (el == null || el.isJsonNull() || !el.isJsonObject()) {
            return null;
        }
        JsonObject o = el.getAsJsonObject();
        String recipeId = readStringField(o, "recipeId", false);
        String typeId = readStringField(o, "typeId", false);
        String output = readStringField(o, "output", false);
        String actionLabel = readStringField(o, "actionLabel", false);
        List<String> inputs = readStringListField(o, "inputs");
        List<FluidDto> fluids = readFluidsField(o);
        List<FluidSourceDto> fluidSources = readFluidSourcesField(o);
        List<InputDto> inputItems = readInputItemsField(o);
        return new StepDto(recipeId, typeId, output, actionLabel, inputs, fluids, fluidSources, inputItems);
    }

    /**
     * A missing key and JSON null both give null. For any other non-string value, strict mode
     * throws and lenient mode gives null. Example: "itemId": 5 throws under strict, while
     * "createdAt": 5 becomes null.
     */
    private static String readStringField(JsonObject o, String key, boolean strict) {
        if (!o.has(key)) {
            return null;
        }
        JsonElement el = o.get(key);
        if (el.isJsonNull()) {
            return null;
        }
        if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
            return el.getAsString();
        }
        if (strict) {
            throw new IllegalArgumentException("bad type: " + key);
        }
        return null;
    }

    /**
     * Missing or null gives false. Any non-boolean value, including the string "true", throws, so
     * a mistyped complete or truncated discards the whole route in decode.
     */
    private static boolean readBooleanField(JsonObject o, String key) {
        if (!o.has(key)) {
            return false;
        }
        JsonElement el = o.get(key);
        if (el.isJsonNull()) {
            return false;
        }
        if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isBoolean()) {
            return el.getAsBoolean();
        }
        throw new IllegalArgumentException("bad type: " + key);
    }

    private static List<StepDto> readStepsField(JsonObject o) {
        if (!o.has("steps")) {
            return List.of();
        }
        JsonElement el = o.get("steps");
        if (el.isJsonNull()) {
            return List.of();
        }
        // Unlike the per-step list fields, which fall back to empty, a non-array steps value
        // throws and the whole route is discarded.
        if (!el.isJsonArray()) {
            throw new IllegalArgumentException("bad type: steps");
        }
        List<StepDto> steps = new ArrayList<>();
        for (JsonElement stepEl : el.getAsJsonArray()) {
            // Caught per step, so one bad step leaves the rest of the route intact; the later
            // steps simply move up one position.
            try {
                StepDto s = decodeStep(stepEl);
                if (s != null) {
                    steps.add(s);
                }
            } catch (RuntimeException ignored) {
                // Skip malformed steps; keep the rest of the route.
            }
        }
        return List.copyOf(steps);
    }

    /**
     * A wrong-typed field gives an empty list. Primitives that are not strings, such as numbers,
     * are left out.
     */
    private static List<String> readStringListField(JsonObject o, String key) {
        if (!o.has(key)) {
            return List.of();
        }
        JsonElement el = o.get(key);
        if (el.isJsonNull()) {
            return List.of();
        }
        if (!el.isJsonArray()) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        for (JsonElement item : el.getAsJsonArray()) {
            if (item.isJsonNull()) {
                out.add(null);
                continue;
            }
            if (item.isJsonPrimitive() && item.getAsJsonPrimitive().isString()) {
                out.add(item.getAsString());
            }
        }
        return List.copyOf(out);
    }

    private static List<FluidDto> readFluidsField(JsonObject o) {
        if (!o.has("fluids")) {
            return List.of();
        }
        JsonElement el = o.get("fluids");
        if (el.isJsonNull()) {
            return List.of();
        }
        if (!el.isJsonArray()) {
            return List.of();
        }
        List<FluidDto> out = new ArrayList<>();
        for (JsonElement item : el.getAsJsonArray()) {
            if (item == null || item.isJsonNull() || !item.isJsonObject()) {
                continue;
            }
            JsonObject fo = item.getAsJsonObject();
            // The id must be a non-blank string or the entry is dropped. A missing or non-numeric
            // amount becomes 0. The keys here are "id" and "amount", matching encodeStep's fluid
            // objects rather than the "amountMb" key used for fluid sources.
            String id = null;
            if (fo.has("id") && !fo.get("id").isJsonNull()) {
                JsonElement idEl = fo.get("id");
                if (idEl.isJsonPrimitive() && idEl.getAsJsonPrimitive().isString()) {
                    id = idEl.getAsString();
                }
            }
            int amount = 0;
            if (fo.has("amount") && !fo.get("amount").isJsonNull()) {
                JsonElement amtEl = fo.get("amount");
                if (amtEl.isJsonPrimitive() && amtEl.getAsJsonPrimitive().isNumber()) {
                    amount = amtEl.getAsJsonPrimitive().getAsInt();
                }
            }
            if (id != null && !id.isBlank()) {
                out.add(new FluidDto(id, amount));
            }
        }
        return List.copyOf(out);
    }

    private static List<InputDto> readInputItemsField(JsonObject o) {
        if (!o.has("inputItems")) {
            return List.of();
        }
        JsonElement el = o.get("inputItems");
        if (el.isJsonNull()) {
            return List.of();
        }
        if (!el.isJsonArray()) {
            return List.of();
        }
        List<InputDto> out = new ArrayList<>();
        for (JsonElement item : el.getAsJsonArray()) {
            if (item == null || item.isJsonNull() || !item.isJsonObject()) {
                continue;
            }
            JsonObject io = item.getAsJsonObject();
            String id = readStringField(io, "id", false);
            // The count defaults to 1 when missing or non-numeric, and a non-positive value is
            // clamped to 1 below, matching encodeStep.
            int count = 1;
            if (io.has("count") && !io.get("count").isJsonNull()) {
                JsonElement cEl = io.get("count");
                if (cEl.isJsonPrimitive() && cEl.getAsJsonPrimitive().isNumber()) {
                    count = cEl.getAsInt();
                }
            }
            if (id != null && !id.isBlank()) {
                out.add(new InputDto(id, count <= 0 ? 1 : count));
            }
        }
        return List.copyOf(out);
    }

    private static List<FluidSourceDto> readFluidSourcesField(JsonObject o) {
        if (!o.has("fluidSources")) {
            return List.of();
        }
        JsonElement el = o.get("fluidSources");
        if (el.isJsonNull()) {
            return List.of();
        }
        if (!el.isJsonArray()) {
            return List.of();
        }
        List<FluidSourceDto> out = new ArrayList<>();
        for (JsonElement item : el.getAsJsonArray()) {
            if (item == null || item.isJsonNull() || !item.isJsonObject()) {
                continue;
            }
            JsonObject fo = item.getAsJsonObject();
            String fluidId = readStringField(fo, "fluidId", false);
            String recipeId = readStringField(fo, "recipeId", false);
            String typeId = readStringField(fo, "typeId", false);
            String actionLabel = readStringField(fo, "actionLabel", false);
            // amountMb defaults to 0. A source is kept only with a non-blank fluidId; its
            // recipeId, typeId and actionLabel may still be null.
            int amountMb = 0;
            if (fo.has("amountMb") && !fo.get("amountMb").isJsonNull()) {
                JsonElement amtEl = fo.get("amountMb");
                if (amtEl.isJsonPrimitive() && amtEl.getAsJsonPrimitive().isNumber()) {
                    amountMb = amtEl.getAsJsonPrimitive().getAsInt();
                }
            }
            List<String> inputs = readStringListField(fo, "inputs");
            if (fluidId != null && !fluidId.isBlank()) {
                out.add(new FluidSourceDto(fluidId, recipeId, typeId, actionLabel, amountMb, inputs));
            }
        }
        return List.copyOf(out);
    }

    // ===== merge / cap =====

    /**
     * Adds {@code add} to {@code existing}, replacing any route with the same {@code itemId}, then drops
     * whole routes from the oldest until at most {@link #MAX_ROUTES} remain. Returns newest first.
     */
    public static List<SavedRoute> put(List<SavedRoute> existing, SavedRoute add) {
        // An unusable route changes nothing, but the existing list is still returned sorted newest
        // first with null entries removed.
        if (add == null || add.itemId() == null || add.itemId().isBlank()) {
            return existing == null ? List.of() : sortNewestFirst(existing);
        }
        List<SavedRoute> list = new ArrayList<>();
        if (existing != null) {
            for (SavedRoute r : existing) {
                // A route with the same itemId is removed so that add replaces it; the match is
                // exact, case-sensitive string equality.
                if (r != null && !add.itemId().equals(r.itemId())) {
                    list.add(r);
                }
            }
        }
        list.add(add);
        // Example: 20 stored routes for other items plus add gives 21, so one dropOldest call
        // runs. Removal goes by the smallest createdAt, so add is itself the one removed if its
        // createdAt sorts before every other route's.
        while (list.size() > MAX_ROUTES) {
            dropOldest(list);
        }
        return sortNewestFirst(list);
    }

    /**
     * Enforces both byte caps:
     * <ol>
     *   <li>any route whose own encoded JSON exceeds {@link #MAX_ROUTE_BYTES} keeps its route and gets
     *       its steps truncated to {@link #MAX_STEPS_PER_ROUTE} (marked {@code truncated});</li>
     *   <li>routes are dropped from the oldest until the whole file fits {@link #MAX_FILE_BYTES}
     *       (never trimmed below one).</li>
     * </ol>
     * Returns the routes newest first, trimmed as needed.
     */
    public static List<SavedRoute> capByBytes(List<SavedRoute> routes) {
        if (routes == null || routes.isEmpty()) {
            return List.of();
        }
        // Sorting first puts the oldest route at the tail, which the removal loop below depends
        // on.
        List<SavedRoute> list = new ArrayList<>(sortNewestFirst(routes));
        for (int i = 0; i < list.size(); i++) {
            SavedRoute r = list.get(i);
            // Each route is measured as a one-element array, so its 2 bracket bytes count toward
            // the 64 KiB limit.
            int routeBytes = encodedBytes(List.of(r));
            if (routeBytes > MAX_ROUTE_BYTES) {
                int before = r.steps() == null ? 0 : r.steps().size();
                // Only the first MAX_STEPS_PER_ROUTE steps are kept; the route stays in the list
                // and the log records the step counts before and after.
                SavedRoute trimmed = truncateSteps(r, MAX_STEPS_PER_ROUTE);
                int after = trimmed.steps() == null ? 0 : trimmed.steps().size();
                list.set(i, trimmed);
                LOGGER.warn("Pack AI route_truncated id={} steps={}->{} bytes={}",
                        r.itemId(), before, after, routeBytes);
            }
        }
        // The whole list is re-encoded on each pass. Example: newest-first routes of 120, 100 and
        // 80 KiB total 300 KiB, so the 80 KiB route is removed and 220 KiB fits. A single
        // remaining route is kept whatever its size.
        while (encodedBytes(list) > MAX_FILE_BYTES && list.size() > 1) {
            list.remove(list.size() - 1); // drop the oldest (list is newest-first)
        }
        return List.copyOf(list);
    }

    /**
     * Returns a copy of {@code route} whose steps are limited to the first {@code maxSteps} (or all of
     * them when already within budget), marked {@code truncated}. A null route or a non-positive step
     * budget returns the route unchanged.
     */
    static SavedRoute truncateSteps(SavedRoute route, int maxSteps) {
        // The route is returned as the same object, without the truncated flag.
        if (route == null || maxSteps <= 0) {
            return route;
        }
        List<StepDto> steps = route.steps() == null ? List.of() : route.steps();
        // Example: 250 steps with maxSteps 200 keeps the first 200, and 150 steps keeps all 150.
        // Either way the copy is flagged truncated.
        List<StepDto> kept = steps.size() <= maxSteps ? steps : List.copyOf(steps.subList(0, maxSteps));
        return new SavedRoute(route.itemId(), route.createdAt(), route.complete(), route.modsStamp(),
                kept, true);
    }

    // ===== engine mapping =====

    /**
     * Converts an {@link ObtainPaths.Path} into a storable {@link SavedRoute}. A null path gives an
     * incomplete route without steps. Steps keep their concrete input slots, the same allocation the
     * engine used.
     */
    public static SavedRoute fromPath(String itemId, String createdAtIso, String modsStamp,
                                      ObtainPaths.Path path) {
        List<StepDto> steps = new ArrayList<>();
        // A null path gives complete false and no steps.
        boolean complete = path != null && path.complete();
        if (path != null && path.steps() != null) {
            for (ObtainPaths.Step step : path.steps()) {
                if (step == null || step.edge() == null) {
                    continue;
                }
                ObtainGraph.Edge edge = step.edge();
                List<String> inputs = new ArrayList<>();
                // Item groups chosen for this step take precedence over the edge's generic input
                // groups.
                List<List<Item>> groups = step.groups() != null ? step.groups() : edge.inputGroups();
                List<Integer> slotCounts = step.inputCounts();
                List<InputDto> inputItems = new ArrayList<>();
                if (groups != null) {
                    // gi counts every group, empty ones included, so counts stay aligned with
                    // group positions. Example: groups [[a,b],[],[c]] with counts [2,5,3] give
                    // inputs [a,c] and inputItems [(a,2),(c,3)].
                    for (int gi = 0; gi < groups.size(); gi++) {
                        List<Item> group = groups.get(gi);
                        if (group == null || group.isEmpty()) {
                            continue;
                        }
                        // The first item of each group stands for that slot in the stored route.
                        String inId = registryId(group.get(0));
                        inputs.add(inId);
                        // When a count is missing for a slot or is non-positive, it falls back to
                        // 1.
                        int count = gi < slotCounts.size() ? slotCounts.get(gi) : 1;
                        if (count <= 0) {
                            count = 1;
                        }
                        inputItems.add(new InputDto(inId, count));
                    }
                }
                // A null recipe or type id is stored as an empty string rather than null.
                ResourceLocation recipeId = edge.recipeId();
                ResourceLocation typeId = edge.typeId();
                List<FluidDto> fluids = new ArrayList<>();
                if (edge.fluids() != null) {
                    for (ObtainGraph.FluidReq fr : edge.fluids()) {
                        // Fluid requirements without a non-blank id are left out.
                        if (fr != null && fr.fluidId() != null && !fr.fluidId().isBlank()) {
                            fluids.add(new FluidDto(fr.fluidId(), fr.amountMb()));
                        }
                    }
                }
                List<FluidSourceDto> fluidSources = new ArrayList<>();
                if (step.fluidSources() != null) {
                    for (ObtainGraph.FluidEdge fe : step.fluidSources()) {
                        if (fe == null || fe.fluidId() == null || fe.fluidId().isBlank()) {
                            continue;
                        }
                        List<String> srcInputs = new ArrayList<>();
                        if (fe.itemGroups() != null) {
                            for (List<Item> group : fe.itemGroups()) {
                                if (group == null || group.isEmpty()) {
                                    continue;
                                }
                                srcInputs.add(registryId(group.get(0)));
                            }
                        }
                        // A null recipe or type id on a fluid source becomes an empty string; each
                        // input group is again represented by its first item.
                        fluidSources.add(new FluidSourceDto(fe.fluidId(),
                                fe.recipeId() == null ? "" : fe.recipeId().toString(),
                                fe.typeId() == null ? "" : fe.typeId().toString(),
                                fe.actionLabel(),
                                fe.amountMb(),
                                List.copyOf(srcInputs)));
                    }
                }
                steps.add(new StepDto(
                        recipeId == null ? "" : recipeId.toString(),
                        typeId == null ? "" : typeId.toString(),
                        registryId(edge.output()),
                        edge.actionLabel(),
                        List.copyOf(inputs),
                        List.copyOf(fluids),
                        List.copyOf(fluidSources),
                        List.copyOf(inputItems)));
            }
        }
        // Uses the shape without the truncated flag; capByBytes is where truncation is applied.
        return new SavedRoute(itemId, createdAtIso, complete, modsStamp, List.copyOf(steps));
    }

    private static String registryId(Item item) {
        if (item == null) {
            return "";
        }
        // Looks the item up through Registry.f_122827_.m_7981_; a null key, like a null item,
        // gives an empty string.
        ResourceLocation key = Registry.f_122827_.m_7981_(item);
        return key == null ? "" : key.toString();
    }

    // ===== internals =====

    private static List<SavedRoute> sortNewestFirst(List<SavedRoute> routes) {
        // Null entries are dropped before sorting. List.sort is stable, so routes with equal
        // createdAt keep their input order.
        List<SavedRoute> list = new ArrayList<>();
        for (SavedRoute r : routes) {
            if (r != null) {
                list.add(r);
            }
        }
        list.sort(NEWEST_FIRST);
        return List.copyOf(list);
    }

    /** Removes the route with the smallest createdAt (the oldest) with one linear sweep. */
    private static void dropOldest(List<SavedRoute> list) {
        // An empty list is left unchanged.
        if (list.isEmpty()) {
            return;
        }
        int oldest = 0;
        String oldestAt = nullSafeCreatedAt(list.get(0).createdAt());
        for (int i = 1; i < list.size(); i++) {
            String at = nullSafeCreatedAt(list.get(i).createdAt());
            // The strict less-than means that on a tie the earliest index is removed.
            if (at.compareTo(oldestAt) < 0) {
                oldest = i;
                oldestAt = at;
            }
        }
        list.remove(oldest);
    }

    private static String nullSafeCreatedAt(String createdAt) {
        // An empty string sorts before any non-empty string, so a route without a createdAt counts
        // as the oldest both here and in dropOldest.
        return createdAt == null ? "" : createdAt;
    }

    private static int encodedBytes(List<SavedRoute> routes) {
        // Counts UTF-8 bytes rather than chars: a character such as 'é' adds 2 bytes, so the
        // limits are measured in encoded bytes.
        return encode(routes).getBytes(StandardCharsets.UTF_8).length;
    }
}
