package com.synora.packai.logic;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Pulls item input groups, item outputs, fluid sides and non-item requirements
 * out of a {@code Recipe<?>} by probing a fixed set of accessors and fields via
 * reflection.
 *
 * <p>For outputs the probe order is {@code getResultItem} → {@code getRollableResults} →
 * {@code getOutputItems} → {@code getOutputDefinition} → {@code getResults} →
 * {@code getOutput}. For inputs it is {@code getIngredients} →
 * {@code getInputItems} → {@code getInputs} → {@code getRecipeInputs} →
 * {@code getInput} → {@code getMainInput} → {@code getExtraInput} →
 * {@code getItemInput}, then the public fields in {@link #INPUT_FIELD_NAMES}.
 * The first accessor that yields something wins.
 *
 * <p>Which accessor wins is discovered once per recipe class and replayed for
 * later recipes of the same class.
 */
public final class RecipeIo {
    private RecipeIo() {}

    /**
     * One recipe output: the item stack (with its full count) plus the accessor
     * that produced it.
     */
    public record ItemOut(ItemStack stack, String accessor) {}

    /**
     * One recipe fluid side (input or output): the fluid's registry id string,
     * its amount in millibuckets, and the accessor that produced it.
     */
    public record FluidOut(String fluidId, int amountMb, String accessor) {}

    /**
     * One OR-group: the distinct alternative items of an input slot and the
     * slot's count (the largest candidate stack count, at least 1).
     */
    public record Group(List<Item> items, int count) {}

    /**
     * Collapse an ingredient slot's candidate stack counts to a single count:
     * the maximum, clamped to {@code >= 1}. Returns 1 for a null/empty array.
     */
    public static int pickCount(int[] stackCounts) {
        // Examples: {2, 4, 1} gives 4; {0, 0} or {-3} gives 1; null or {} gives 1.
        if (stackCounts == null || stackCounts.length == 0) return 1;
        int max = stackCounts[0];
        for (int i = 1; i < stackCounts.length; i++) max = Math.max(max, stackCounts[i]);
        return Math.max(1, max);
    }

    /** Clamp a single slot count to {@code >= 1}. */
    public static int countOrOne(int raw) { return raw <= 0 ? 1 : raw; }

    /**
     * Per-class probe plan: which accessors produced outputs, inputs, fluid
     * sides and unrepresentable inputs for this Recipe class.
     */
    private record ClassPlan(
        String[] outputs,
        String[] inputs,
        String[] fluidInputs,
        String[] fluidOutputs,
        String[] unrepresentable
    ) {}

    /**
     * This one zero-length array is shared; plans only read its length and iterate it.
     */
    private static final String[] EMPTY_PLAN = new String[0];

    /**
     * Per-class reflective {@code Method} cache, filled lazily by
     * {@link #invokeNoArg}. Failed lookups are cached as their
     * {@code NoSuchMethodException} so a missing method is only searched once
     * per class.
     */
    private static final ConcurrentHashMap<Class<?>, ConcurrentHashMap<String, Method>> METHOD_CACHE
        = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Class<?>,
            ConcurrentHashMap<String, NoSuchMethodException>> MISSING_METHOD_CACHE
        = new ConcurrentHashMap<>();
    /**
     * resetStats only zeroes the counters, and none of these maps is cleared in this class.
     */
    private static final ConcurrentHashMap<Class<?>, ClassPlan> WINNING_ACCESSORS
        = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Class<?>, String[]> CENSUS_ACCESSORS
        = new ConcurrentHashMap<>();

    /** Last accessor whose fluid probe returned a value, with an
     *  {@code ":unresolved"} suffix when nothing could be read from it;
     *  {@code ""} if no fluid side has resolved yet. */
    private static volatile String lastFluidAccessor = "";

    /**
     * {@code true} after an {@link #inputGroupsWithCounts(Recipe)} call skipped
     * at least one empty ingredient or a slot that yielded no items. Reset at the
     * top of every {@code inputGroupsWithCounts} call.
     */
    private static volatile boolean lastInputHadDegradeSkip;

    /**
     * Order matters: the first accessor that yields a stack becomes the class's only output
     * accessor.
     */
    private static final String[] OUTPUT_ACCESSORS = {
        "getResultItem", "getRollableResults", "getOutputItems",
        "getOutputDefinition", "getResults", "getOutput",
    };

    private static final String[] INPUT_ACCESSORS = {
        "getIngredients", "getInputItems", "getInputs",
        "getRecipeInputs", "getInput", "getMainInput",
        "getExtraInput", "getItemInput",
    };

        /**
         * These are tried only after every method in INPUT_ACCESSORS came back empty, and only
         * public fields are visible.
         */
        private static final String[] INPUT_FIELD_NAMES = {
            "input", "inputs", "itemInput", "itemInputs", "ingredients", "inputList", "secondaryInput",
        };

    private static final String[] FLUID_INPUT_ACCESSORS = {
        "getFluidIngredients", "getInputFluids", "getFluidInput", "getFluids",
    };

        private static final String[] FLUID_INPUT_FIELD_NAMES = {
            "fluid", "fluids", "fluidInput",
        };

    private static final String[] FLUID_OUTPUT_ACCESSORS = {
        "getFluidResults", "getOutputFluids",
    };

    /**
     * These names also appear in REQUIREMENT_ACCESSORS, so the same chemical value can be reported
     * as a requirement and also through hasUnrepresentableInputs.
     */
    private static final String[] UNREPRESENTABLE_ACCESSORS = {
        "getChemicalInput", "getChemicalInputs", "getChemicalStackInput",
    };

    private record RequirementAccessor(String method, String kind) {}

    /**
     * Order sets the order of the returned list. Only "energy" gets the FE unit and keeps
     * non-positive amounts unclamped.
     */
    private static final RequirementAccessor[] REQUIREMENT_ACCESSORS = {
        new RequirementAccessor("getEnergy", "energy"),
        new RequirementAccessor("getEnergyRequired", "energy"),
        new RequirementAccessor("getEnergyPerTick", "energy"),
        new RequirementAccessor("getTotalEnergy", "energy"),
        new RequirementAccessor("getRfCost", "energy"),
        new RequirementAccessor("getChemicalInput", "chemical"),
        new RequirementAccessor("getChemicalInputs", "chemical"),
        new RequirementAccessor("getChemicalStackInput", "chemical"),
        new RequirementAccessor("getInputChemical", "chemical"),
        new RequirementAccessor("getGasInput", "gas"),
        new RequirementAccessor("getGasInputs", "gas"),
        new RequirementAccessor("getFluidChemicalInput", "chemical"),
        new RequirementAccessor("getSlurryInput", "slurry"),
        new RequirementAccessor("getPigmentInput", "pigment"),
        new RequirementAccessor("getTemperature", "temperature"),
        new RequirementAccessor("getHeat", "temperature"),
        new RequirementAccessor("getHeatRequired", "temperature"),
        new RequirementAccessor("getMana", "other"),
        new RequirementAccessor("getManaCost", "other"),
        new RequirementAccessor("getSource", "other"),
        new RequirementAccessor("getStarlight", "other"),
        new RequirementAccessor("getAura", "other"),
        new RequirementAccessor("getEmber", "other"),
        new RequirementAccessor("getStress", "other"),
        new RequirementAccessor("getStressImpact", "other"),
        new RequirementAccessor("getPressure", "other"),
    };

    /** Number of {@link #censusRequirements} calls. */
    static volatile int censusHarnessCalls;

    /**
     * Timing counters:
     *   {@link #statGetItemsNanos}: cumulative time inside {@code Ingredient.getItems()}.
     *   {@link #statGetItemsCalls}: number of {@code Ingredient.getItems()} calls.
     *   {@link #statReflectNanos}: cumulative time inside reflective probes.
     *   {@link #statRequirementsNanos}: cumulative time inside {@link #requirements(Recipe)}.
     * Not synchronized.
     */
    static long statGetItemsNanos = 0L;
    static long statGetItemsCalls = 0L;
    static long statReflectNanos = 0L;
    static long statRequirementsNanos = 0L;

    static void resetStats() {
        statGetItemsNanos = 0L;
        statGetItemsCalls = 0L;
        statReflectNanos = 0L;
        statRequirementsNanos = 0L;
    }

    /**
     * Example: "getItems_ns=1200 calls=3 reflect_ns=500 req_ns=80".
     */
    static String statsLine() {
        return "getItems_ns=" + statGetItemsNanos + " calls=" + statGetItemsCalls + " reflect_ns=" + statReflectNanos
                + " req_ns=" + statRequirementsNanos;
    }

    /** @return the {@link #lastFluidAccessor} the most recent fluid probe resolved, or {@code ""}. */
    public static String lastFluidAccessor() {
        return lastFluidAccessor;
    }

    /**
     * {@code true} iff the most recent {@link #inputGroupsWithCounts} call
     * skipped at least one empty or item-less input slot.
     */
    static boolean skippedInputSlots() {
        return lastInputHadDegradeSkip;
    }

    /**
     * Extract recipe output stacks from the first accessor that yields any.
     *
     * @param recipe any {@code Recipe<?>}; {@code null} returns empty.
     * @return list of {@link ItemOut}, possibly empty.
     */
    public static List<ItemOut> outputs(Recipe<?> recipe) {
        if (recipe == null) return List.of();
        ClassPlan plan = planFor(recipe);
        if (plan.outputs.length == 0) return List.of();
        List<ItemOut> out = new ArrayList<>();
        // The plan holds at most one accessor, so this loop stops after its first non-empty
        // result.
        for (String accessor : plan.outputs) {
            appendOutputs(recipe, accessor, out);
            if (!out.isEmpty()) break;
        }
        return List.copyOf(out);
    }

    /**
     * Extract the fluid outputs of a recipe.
     *
     * @param recipe any {@code Recipe<?>}; {@code null} returns empty.
     * @return list of {@link FluidOut}, possibly empty; each fluid id is
     *     {@link ResourceLocation#toString() ResourceLocation.toString()}.
     */
    public static List<FluidOut> fluidOutputs(Recipe<?> recipe) {
        if (recipe == null) return List.of();
        return fluidSideFromPlan(recipe, planFor(recipe).fluidOutputs);
    }

    /** {@code true} when {@code recipe} exposes a non-empty chemical input. */
    public static boolean hasUnrepresentableInputs(Recipe<?> recipe) {
        if (recipe == null) return false;
        String[] accessors = planFor(recipe).unrepresentable;
        if (accessors.length == 0) return false;
        // Only accessors that hit on the first recipe of the class are rechecked, each re-invoked
        // on this recipe.
        for (String accessor : accessors) {
            if (unrepresentableAccessorHit(recipe, accessor)) return true;
        }
        return false;
    }

    /**
     * Non-item recipe requirements (energy, chemicals, temperature, ...) read
     * from the accessors in {@link #REQUIREMENT_ACCESSORS}.
     */
    public static List<ObtainGraph.Requirement> requirements(Recipe<?> recipe) {
        if (recipe == null) return List.of();
        long t0 = System.nanoTime();
        try {
            List<ObtainGraph.Requirement> out = new ArrayList<>();
            // There is no per-class plan here: every accessor is tried on every recipe, and the
            // miss cache keeps absent ones cheap. Each hit adds entries independently, so a recipe
            // exposing both getEnergy and getEnergyRequired yields two energy requirements.
            for (RequirementAccessor spec : REQUIREMENT_ACCESSORS) {
                try {
                    Object value = invokeNoArg(recipe, spec.method());
                    appendRequirementsFromValue(out, spec.kind(), value);
                } catch (Throwable ignored) {
                    // Accessor absent or failing on this recipe class.
                }
            }
            return List.copyOf(out);
        } finally {
            // This time includes the reflective calls made above, which also add to
            // statReflectNanos, so the two totals overlap.
            statRequirementsNanos += System.nanoTime() - t0;
        }
    }

    /** Census only: tally which requirement accessors return a value, and the value types. */
    public static void censusRequirements(Recipe<?> recipe,
            ConcurrentHashMap<String, Integer> byAccessor,
            ConcurrentHashMap<String, Integer> byType) {
        // This is counted before the null checks, so rejected calls are tallied too.
        censusHarnessCalls++;
        if (recipe == null || byAccessor == null || byType == null) return;
        Class<?> clazz = recipe.getClass();
        String[] plan = CENSUS_ACCESSORS.get(clazz);
        if (plan == null) {
            // The plan keeps every candidate that could be invoked on the first recipe of the
            // class, even one that returned null or zero, so presence is judged per recipe below.
            // A candidate that threw then stays out for the whole class.
            plan = CENSUS_ACCESSORS.computeIfAbsent(clazz, k -> discoverCensusAccessors(recipe));
        }
        if (plan.length == 0) return;
        for (String accessor : plan) {
            try {
                Object value = invokeNoArg(recipe, accessor);
                // A value counts only when it is non-null, non-zero and non-empty, and is not an
                // item stack, fluid stack or ingredient. byType is keyed by the value's simple
                // class name.
                if (censusValuePresent(value) && !censusSkipValue(value)) {
                    byAccessor.merge(accessor, 1, Integer::sum);
                    byType.merge(value.getClass().getSimpleName(), 1, Integer::sum);
                }
            } catch (Throwable ignored) {
                // Accessor failed on this recipe.
            }
        }
    }

    private static String[] discoverCensusAccessors(Recipe<?> recipe) {
        List<String> found = new ArrayList<>();
        for (String accessor : CENSUS_ACCESSOR_CANDIDATES) {
            try {
                invokeNoArg(recipe, accessor);
                found.add(accessor);
            } catch (Throwable ignored) {
                // Candidate absent or failing on this class.
            }
        }
        return found.isEmpty() ? EMPTY_PLAN : found.toArray(new String[0]);
    }

    private static final String[] CENSUS_ACCESSOR_CANDIDATES = {
        "getChemicalInput", "getChemicalInputs", "getChemicalStackInput",
        "getInputChemical", "getGasInput", "getGasInputs",
        "getFluidChemicalInput", "getEnergy", "getEnergyRequired",
        "getEnergyPerTick", "getTotalEnergy", "getMana", "getManaCost",
        "getSource", "getStarlight", "getAura", "getEmber", "getStress",
        "getStressImpact", "getHeat", "getHeatRequired", "getTemperature",
        "getPressure", "getRfCost",
    };

    private static boolean censusSkipValue(Object value) {
        return value instanceof ItemStack || value instanceof net.minecraftforge.fluids.FluidStack
            || value instanceof Ingredient;
    }

    private static void appendRequirementsFromValue(
            List<ObtainGraph.Requirement> out, String kind, Object value) {
        // Item stacks, fluid stacks and ingredients are skipped at every nesting level because the
        // item and fluid extractors report them.
        if (value == null || censusSkipValue(value)) return;
        if (value instanceof Number n) {
            // Math.round rounds half up: 2.5 becomes 3, and 0.4 becomes 0, which is then dropped.
            // Math.round returns a long, and the int cast keeps only its low 32 bits, so values
            // beyond the int range wrap.
            int amount = (int) Math.round(n.doubleValue());
            if (amount == 0) return;
            // Only energy gets a unit. Plain numbers of every kind get an empty id.
            String unit = "energy".equals(kind) ? "FE" : "";
            out.add(new ObtainGraph.Requirement(kind, "", amount, unit));
            return;
        }
        // Collections and arrays are flattened element by element with the same kind, so a list of
        // three chemical stacks yields three requirements.
        if (value instanceof java.util.Collection<?> c) {
            for (Object el : c) appendRequirementsFromValue(out, kind, el);
            return;
        }
        if (value.getClass().isArray()) {
            int len = java.lang.reflect.Array.getLength(value);
            for (int i = 0; i < len; i++) {
                appendRequirementsFromValue(out, kind, java.lang.reflect.Array.get(value, i));
            }
            return;
        }
        ObtainGraph.Requirement one = requirementFromObject(kind, value);
        if (one != null) out.add(one);
    }

    private static ObtainGraph.Requirement requirementFromObject(String kind, Object value) {
        if (value == null) return null;
        int amount = requirementAmount(value);
        // For non-energy kinds, an unreadable or non-positive amount becomes 1, so the requirement
        // is still recorded. Energy keeps its raw value and is dropped only at 0, so a negative
        // energy amount passes. Example: a chemical with amount 0 gets amount 1, while energy with
        // amount 0 yields null.
        if (amount <= 0 && !"energy".equals(kind)) amount = Math.max(amount, 1);
        if (amount == 0) return null;
        String id = requirementId(value);
        String unit = "energy".equals(kind) ? "FE" : "";
        return new ObtainGraph.Requirement(kind, id == null ? "" : id, amount, unit);
    }

    private static int requirementAmount(Object value) {
        for (String m : new String[] { "getAmount", "getRequiredAmount", "getNeeded",
                "getCount", "amount" }) {
            try {
                Object r = invokeNoArg(value, m);
                if (r instanceof Number n) {
                    int a = (int) Math.round(n.doubleValue());
                    // A zero result is passed over so that a later accessor can supply the amount.
                    // The first non-zero result wins, negative values included.
                    if (a != 0) return a;

                }
            } catch (Throwable ignored) {
                // Try the next amount accessor.
            }
        }
        if (value instanceof Number n) return (int) Math.round(n.doubleValue());
        return 0;
    }

    private static String requirementId(Object value) {
        for (String m : new String[] { "getType", "getChemical", "getGas", "getSlurry",
                "getPigment", "getStack", "getIngredient" }) {
            try {
                Object r = invokeNoArg(value, m);
                String id = resourceIdFromObject(r);
                // resourceIdFromObject returns "" for a null result, so an accessor returning null
                // falls through to the next one and finally to the object itself.
                if (id != null && !id.isEmpty()) return id;
            } catch (Throwable ignored) {
                // Try the next accessor or the object itself.
            }
        }
        return resourceIdFromObject(value);
    }

    private static String resourceIdFromObject(Object obj) {
        if (obj == null) return "";
        if (obj instanceof String s) return s;
        if (obj instanceof ResourceLocation rl) return rl.toString();
        // The registry name is tried first, then getId. Only a ResourceLocation result counts; any
        // other type falls through.
        try {
            Object registryName = invokeNoArg(obj, "getRegistryName");
            if (registryName instanceof ResourceLocation r) return r.toString();
        } catch (Throwable ignored) {
            // Fall through to getId() or the class name.
        }
        try {
            Object id = invokeNoArg(obj, "getId");
            if (id instanceof ResourceLocation r) return r.toString();
        } catch (Throwable ignored) {
            // Fall through to the class name.
        }
        String simple = obj.getClass().getSimpleName();
        // An anonymous class has an empty simple name, so "resource" keeps the id non-empty.
        return simple == null || simple.isEmpty() ? "resource" : simple;
    }

    private static boolean censusValuePresent(Object value) {
        if (value == null) return false;
        if (value instanceof Number n) return n.doubleValue() != 0.0;
        if (value instanceof java.util.Collection<?> c) return !c.isEmpty();
        if (value.getClass().isArray()) return java.lang.reflect.Array.getLength(value) > 0;
        return true;
    }

    /** Input groups without counts; a projection of {@link #inputGroupsWithCounts}. */
    public static List<List<Item>> inputGroups(Recipe<?> recipe) {
        List<Group> withCounts = inputGroupsWithCounts(recipe);
        if (withCounts.isEmpty()) return List.of();
        List<List<Item>> out = new ArrayList<>(withCounts.size());
        for (Group g : withCounts) out.add(g.items());
        return List.copyOf(out);
    }

    /**
     * Per-recipe input groups with the slot count attached. Empty ingredients
     * and slots without items are skipped and flagged (see
     * {@link #skippedInputSlots()}).
     */
    public static List<Group> inputGroupsWithCounts(Recipe<?> recipe) {
        if (recipe == null) return List.of();
        // The reset comes after the null check, so a null recipe leaves the previous call's flag
        // in place. It also comes before planFor, so on the first recipe of a class the discovery
        // probes can set the flag as well.
        lastInputHadDegradeSkip = false;
        ClassPlan plan = planFor(recipe);
        if (plan.inputs.length == 0) return List.of();
        for (String accessor : plan.inputs) {
            List<Group> groups = tryInputAccessor(recipe, accessor);
            if (!groups.isEmpty()) {
                return List.copyOf(groups);
            }
        }
        return List.of();
    }

    private static List<Group> tryInputAccessor(Recipe<?> recipe, String accessor) {
        // Plan entries with the "field:" prefix name a public field, not a method.
        if (accessor.startsWith("field:")) {
            return tryInputFromField(recipe, accessor.substring("field:".length()));
        }
        List<Group> groups = new ArrayList<>();
        // An exception midway keeps the groups already added, so a partly read accessor can still
        // count as a hit.
        try {
            // This accessor name is served by a direct typed call on the recipe instead of
            // invokeNoArg, so it bypasses the method caches. Every other name goes through
            // reflection.
            if ("getIngredients".equals(accessor)) {
                NonNullList<Ingredient> ings = recipe.m_7527_();
                if (ings != null) {
                    for (Ingredient ing : ings) {
                        addInputGroupFromIngredient(groups, ing);
                    }
                }

            } else {
                Object obj = invokeNoArg(recipe, accessor);
                addInputGroupsFromObject(groups, obj, accessor);
            }

        } catch (Throwable ignored) {
            // This accessor yielded no usable input groups for the recipe.
        }
        return groups;
    }

    /** Extract the fluid inputs of a recipe; {@code null} returns empty. */
    public static List<FluidOut> fluidInputs(Recipe<?> recipe) {
        if (recipe == null) return List.of();
        return fluidSideFromPlan(recipe, planFor(recipe).fluidInputs);
    }

    private static List<Group> tryInputFromField(Recipe<?> recipe, String fieldName) {
        long t0 = System.nanoTime();
        try {
            List<Group> groups = new ArrayList<>();
            String accessor = "field:" + fieldName;
            try {
                Field f = recipe.getClass().getField(fieldName);
                // Static fields are ignored, so only per-instance values become inputs. getField
                // sees only public fields, inherited ones included.
                if (Modifier.isStatic(f.getModifiers())) return groups;
                Object obj = f.get(recipe);
                addInputGroupsFromObject(groups, obj, accessor);
                return groups;
            } catch (Throwable ignored) {
                // This field is absent on the recipe.
                return groups;
            }
        } finally {
            statReflectNanos += System.nanoTime() - t0;
        }
    }

    /** One fluid side (in/out): {@link #fluidInputs}/{@link #fluidOutputs}
     *  both run this probe walk, differing only in which plan side they read.
     *  First accessor yielding a stack wins. */
    private static List<FluidOut> fluidSideFromPlan(Recipe<?> recipe, String[] accessors) {
        if (accessors.length == 0) return List.of();
        List<FluidOut> out = new ArrayList<>();
        for (String accessor : accessors) {
            appendFluid(recipe, accessor, out);
            if (!out.isEmpty()) break;
        }
        return List.copyOf(out);
    }

    private static boolean appendFluid(Recipe<?> recipe, String accessor, List<FluidOut> out) {
        try {
            Object obj;
            if (accessor.startsWith("field:")) {
                Field f = recipe.getClass().getField(accessor.substring("field:".length()));
                // As with input fields, only public instance fields are read.
                if (Modifier.isStatic(f.getModifiers())) return false;
                obj = f.get(recipe);
            } else {
                obj = invokeNoArg(recipe, accessor);
            }
            if (obj == null) return false;
            // This is set as soon as the accessor returns non-null, before any fluid is read. It
            // therefore also changes during plan discovery and can name an accessor that
            // contributed nothing.
            lastFluidAccessor = accessor;
            boolean unresolved = collectFluidsFromObject(out, obj, accessor);
            // The ":unresolved" suffix is added only when a fluid-ingredient-like element could
            // not be read and nothing at all was collected.
            if (unresolved && out.isEmpty()) {
                lastFluidAccessor = accessor + ":unresolved";
            }
            // true means the accessor answered with a value, not that a fluid was found. Discovery
            // therefore also checks that the trial list is non-empty.
            return true;

        } catch (Throwable ignored) {
            // The accessor or field is absent or failed on this recipe.
            return false;
        }
    }

    /**
     * Fans one accessor result into the fluids it carries: a single
     * {@link FluidStack}, an array or list of them, or fluid-ingredient-like
     * objects. Returns {@code true} if some element looked like a fluid
     * ingredient but could not be read.
     */
    private static boolean collectFluidsFromObject(List<FluidOut> out, Object obj, String accessor) {
        if (obj instanceof FluidStack fs) {
            addFluidStack(out, fs, accessor);
            return false;
        }
        if (obj instanceof FluidStack[] fluidArr) {
            for (FluidStack fluid : fluidArr) addFluidStack(out, fluid, accessor);
            return false;
        }
        // Null elements are skipped. An element that is neither a stack nor readable marks the
        // side unresolved only if it looks like a fluid ingredient.
        if (obj instanceof List<?> list) {
            boolean unresolved = false;
            for (Object el : list) {
                if (el == null) continue;
                if (el instanceof FluidStack fluid) addFluidStack(out, fluid, accessor);
                else if (collectFluidFromElement(out, el, accessor)) unresolved = true;
            }
            return unresolved;
        }
        if (obj instanceof Object[] elements) {
            boolean unresolved = false;
            for (Object el : elements) {
                if (el == null) continue;
                if (el instanceof FluidStack fluid) addFluidStack(out, fluid, accessor);
                else if (collectFluidFromElement(out, el, accessor)) unresolved = true;
            }
            return unresolved;
        }
        return collectFluidFromElement(out, obj, accessor);
    }

    private static void collectItemOutputObject(List<ItemOut> out, Object obj, String accessor) {
        if (obj == null) return;
        if (obj instanceof ItemStack stack) {
            collectItemStack(out, stack, accessor);
            return;
        }
        if (obj instanceof ItemStack[] arr) {
            for (ItemStack stack : arr) collectItemStack(out, stack, accessor);
            return;
        }
        // Any Iterable, a List included, is handled here and flattened recursively.
        if (obj instanceof Iterable<?> it) {
            for (Object el : it) collectItemOutputObject(out, el, accessor);
            return;
        }
        if (obj instanceof List<?> list) {
            for (Object el : list) collectItemOutputObject(out, el, accessor);
            return;
        }
        // An object that cannot be unwrapped becomes the empty stack, which collectItemStack
        // drops.
        ItemStack wrapped = unwrapItemStack(obj);
        collectItemStack(out, wrapped, accessor);
    }

    private static void collectItemStack(List<ItemOut> out, ItemStack stack, String accessor) {
        if (stack == null || stack.m_41619_()) return;
        Item item = stack.m_41720_();
        // Besides null and empty stacks, the two listed items are never recorded as outputs.
        if (item == null || item == Items.f_41852_ || item == Items.f_42127_) return;
        out.add(new ItemOut(stack, accessor));
    }

    private static ItemStack unwrapItemStack(Object obj) {
        if (obj == null) return ItemStack.f_41583_;
        if (obj instanceof ItemStack stack) return stack;
        for (String m : new String[] { "getStack", "getOutput", "getResult" }) {
            try {
                Object r = invokeNoArg(obj, m);
                if (r instanceof ItemStack stack) return stack;
            } catch (Throwable ignored) {
                // Try the next wrapper accessor.
            }
        }
        return ItemStack.f_41583_;
    }

    private static void addInputGroupFromIngredient(List<Group> groups, Ingredient ing) {
        // A missing or empty ingredient is no group; it only marks the slot as skipped. A blank
        // grid cell (Ingredient.EMPTY) is no slot at all.
        if (ing == null || ing.m_43947_()) { lastInputHadDegradeSkip |= ing != Ingredient.f_43901_; return; }
        long t0 = System.nanoTime();
        ItemStack[] stacks = ing.m_43908_();
        statGetItemsNanos += System.nanoTime() - t0;
        statGetItemsCalls++;
        // The set merges candidates that share an item and keeps first-seen order until
        // addDistinctGroup sorts it.
        LinkedHashSet<Item> distinct = new LinkedHashSet<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack stack = stacks[i];
            distinct.addAll(itemsFromStack(stack));
        }
        // Slot count: the largest candidate stack count.
    int[] counts = new int[stacks.length];
    // Counts come from every candidate, including ones dropped from the item set above, and a null
    // candidate counts as 0. Example: candidates 2×A, 4×A and 1×B give the group [A, B] with count
    // 4.
    for (int i = 0; i < stacks.length; i++) {
        ItemStack stack = stacks[i];
        counts[i] = (stack == null) ? 0 : stack.m_41613_();
    }
    addDistinctGroup(groups, distinct, pickCount(counts));
    }

    private static void addInputGroupsFromObject(List<Group> groups, Object obj, String accessor) {
        if (obj == null) return;
        if (obj instanceof Ingredient ing) {
            addInputGroupFromIngredient(groups, ing);
            return;
        }
        // A bare stack becomes a one-item group with its own count. An empty stack or an excluded
        // item sets the skip flag through addDistinctGroup.
        if (obj instanceof ItemStack stack) {
            LinkedHashSet<Item> one = itemsFromStack(stack);
            addDistinctGroup(groups, one, pickCount(new int[] { stack.m_41613_() }));
            return;
        }
        // Each array entry becomes its own single-item group, which means its own slot. The
        // candidates of one Ingredient, by contrast, form a single OR-group. Null entries are
        // dropped without setting the skip flag.
        if (obj instanceof ItemStack[] arr) {
            for (ItemStack stack : arr) {
                if (stack != null) {
                    addDistinctGroup(groups, itemsFromStack(stack), pickCount(new int[] { stack.m_41613_() }));
                }
            }
            return;
        }
        if (obj instanceof Iterable<?> it) {
            for (Object el : it) addInputGroupsFromObject(groups, el, accessor);
            return;
        }
        if (obj instanceof List<?> list) {
            if (!"getIngredients".equals(accessor) && !list.stream().anyMatch(e -> e instanceof Ingredient)) {
                for (Object el : list) addInputGroupsFromObject(groups, el, accessor);
                return;
            }
            for (Object el : list) addInputGroupsFromObject(groups, el, accessor);
            return;
        }
        // Ingredient-like wrappers: try getRepresentations(), then getMatchingStacks(),
        // then a single wrapped stack.
        List<ItemStack> reps = representations(obj);
        // Only ItemStack elements are kept, so a list of other types counts as empty and falls
        // through to the next fallback.
        if (!reps.isEmpty()) {
            LinkedHashSet<Item> distinct = new LinkedHashSet<>();
            for (ItemStack stack : reps) {
                distinct.addAll(itemsFromStack(stack));
            }
            addDistinctGroup(groups, distinct, pickCount(stackCountsFromStacks(reps)));
            return;
        }
        List<ItemStack> matching = matchingStacks(obj);
        if (!matching.isEmpty()) {
            LinkedHashSet<Item> distinct = new LinkedHashSet<>();
            for (ItemStack stack : matching) {
                distinct.addAll(itemsFromStack(stack));
            }
            addDistinctGroup(groups, distinct, pickCount(stackCountsFromStacks(matching)));
            return;
        }
        ItemStack unwrapped = unwrapItemStack(obj);
        LinkedHashSet<Item> one = itemsFromStack(unwrapped);
        // A failed unwrap gives the empty stack, which adds no group and sets the skip flag.
        addDistinctGroup(groups, one, pickCount(new int[] { unwrapped.m_41613_() }));
    }

    private static int[] stackCountsFromStacks(List<ItemStack> stacks) {
        int[] counts = new int[stacks.size()];
        for (int i = 0; i < stacks.size(); i++) {
            ItemStack stack = stacks.get(i);
            counts[i] = (stack == null) ? 0 : stack.m_41613_();
        }
        return counts;
    }

    /** Item stacks of a {@code getRepresentations()} list, or empty when
     *  absent or not a list. */
    private static List<ItemStack> representations(Object obj) {
        try {
            Object r = invokeNoArg(obj, "getRepresentations");
            if (r instanceof List<?> list) {
                List<ItemStack> stacks = new ArrayList<>();
                for (Object el : list) {
                    if (el instanceof ItemStack stack) stacks.add(stack);
                }
                return stacks;
            }
            return List.of();

        } catch (Throwable ignored) {
            return List.of();
        }
    }

    /** Item stacks of a {@code getMatchingStacks()} array or list, or empty
     *  when absent. */
    private static List<ItemStack> matchingStacks(Object obj) {
        try {
            Object r = invokeNoArg(obj, "getMatchingStacks");
            if (r instanceof ItemStack[] arr) {
                List<ItemStack> stacks = new ArrayList<>();
                // Null array entries are dropped before the counts are taken.
                for (ItemStack stack : arr) if (stack != null) stacks.add(stack);
                return stacks;
            }
            if (r instanceof List<?> list) {
                List<ItemStack> stacks = new ArrayList<>();
                for (Object el : list) if (el instanceof ItemStack stack) stacks.add(stack);
                return stacks;
            }
            return List.of();

        } catch (Throwable ignored) {
            return List.of();
        }
    }

    /** The stack's item as a one-element set, or empty for a null, empty or air stack. */
    private static LinkedHashSet<Item> itemsFromStack(ItemStack stack) {
        LinkedHashSet<Item> distinct = new LinkedHashSet<>();
        if (stack == null || stack.m_41619_()) return distinct;
        Item item = stack.m_41720_();
        if (item == null || item == Items.f_41852_ || item == Items.f_42127_) return distinct;
        distinct.add(item);
        return distinct;
    }

    /** Append one OR-group, sorted by {@link ObtainGraph#itemKey}, with its
     *  count clamped to {@code >= 1}. An empty set adds nothing and marks the
     *  slot as skipped. */
    private static void addDistinctGroup(List<Group> groups, LinkedHashSet<Item> distinct, int count) {
        if (distinct.isEmpty()) { lastInputHadDegradeSkip = true; return; }
        // Sorting makes a group independent of the ingredient's candidate order, and the copy
        // stops callers from changing it.
        List<Item> sorted = new ArrayList<>(distinct);
    sorted.sort(Comparator.comparing(ObtainGraph::itemKey));
    groups.add(new Group(List.copyOf(sorted), countOrOne(count)));
    }

    /** @return {@code true} iff {@code fi} looks like a fluid ingredient but
     *  none of its fluid accessors produced a stack. */
    private static boolean collectFluidFromElement(List<FluidOut> out, Object fi, String accessor) {
        // This is captured before any branch, so each branch can tell whether this call, including
        // its recursion, added anything.
        int before = out.size();
        if (fi instanceof FluidStack fs) {
            addFluidStack(out, fs, accessor);
            return false;
        }
        if (fi instanceof FluidStack[] fluidArr) {
            for (FluidStack fluid : fluidArr) {
                addFluidStack(out, fluid, accessor);
            }
            return false;
        }
        if (fi instanceof List<?> list) {
            boolean unresolved = false;
            for (Object el : list) {
                if (el == null) continue;
                if (el instanceof FluidStack fluid) {
                    addFluidStack(out, fluid, accessor);
                } else if (collectFluidFromElement(out, el, accessor)) {
                    unresolved = true;
                }
            }
            // For a list, the unresolved flag survives only when the whole list added nothing; a
            // single readable fluid clears it.
            return unresolved && out.size() == before;
        }
        if (fi instanceof Object[] elements) {
            boolean unresolved = false;
            for (Object el : elements) {
                if (el == null) continue;
                if (el instanceof FluidStack fluid) {
                    addFluidStack(out, fluid, accessor);
                } else if (collectFluidFromElement(out, el, accessor)) {
                    unresolved = true;
                }
            }
            return unresolved && out.size() == before;
        }
        // Single object: try the usual fluid-ingredient accessors in turn.
        for (String m : new String[] { "getMatchingFluidStacks", "getFluids", "getMatchingFluids", "getFluidStack" }) {
            try {
                Object r = invokeNoArg(fi, m);
                if (r instanceof List<?> list) {
                    for (Object el : list) {
                        if (el instanceof FluidStack fluid) {
                            addFluidStack(out, fluid, accessor);
                            continue;
                        }
                        collectFluidFromElement(out, el, accessor);
                    }
                    // A list that produced at least one fluid ends the search. A list that
                    // produced nothing moves on to the next accessor name, whether it was empty or
                    // not. The nested call's unresolved result is ignored here.
                    if (out.size() > before) return false;
                    if (!list.isEmpty()) continue;
                }
                if (r instanceof FluidStack[] fluidArr) {
                    for (FluidStack fluid : fluidArr) {
                        addFluidStack(out, fluid, accessor);
                    }
                    if (out.size() > before) return false;
                    if (fluidArr.length > 0) continue;
                }
                if (r instanceof FluidStack fluid) {
                    addFluidStack(out, fluid, accessor);
                    return false;
                }
            } catch (Throwable ignored) {
                // Try the next fluid accessor.
            }
        }
        // Only objects whose class name contains FluidIngredient are reported as unresolved, so
        // unrelated values that simply carry no fluid are not flagged.
        return out.size() == before && isFluidIngredientLike(fi);
    }

    /** Class-name heuristic: {@code true} when {@code fi}'s simple class name
     *  contains {@code FluidIngredient}. */
    private static boolean isFluidIngredientLike(Object fi) {
        if (fi == null) return false;
        return fi.getClass().getSimpleName().contains("FluidIngredient");
    }

    private static void addFluidStack(List<FluidOut> out, FluidStack st, String accessor) {
        // Skips empty stacks and fluids without a registry key.
        if (st == null || st.isEmpty()) return;
        ResourceLocation key = ForgeRegistries.FLUIDS.getKey(st.getFluid());
        if (key == null) return;
        out.add(new FluidOut(key.toString(), st.getAmount(), accessor));
    }

    /** Reflective no-arg invocation with a per-class {@link Method} cache.
     *  The first call for a (class, name) resolves via
     *  {@link #resolveNoArgMethod}; the resolved {@link Method} is cached and
     *  later calls invoke it directly. Failed resolutions are cached as the
     *  {@link NoSuchMethodException} instance and rethrown. */
    private static Object invokeNoArg(Object target, String methodName)
            throws ReflectiveOperationException {
        long t0 = System.nanoTime();
        try {
            Class<?> clazz = target.getClass();
            ConcurrentHashMap<String, NoSuchMethodException> missing
                = MISSING_METHOD_CACHE.get(clazz);
            // The miss cache is checked first, so a name already known to be absent never reaches
            // the lookup below.
            if (missing != null) {
                NoSuchMethodException cachedMiss = missing.get(methodName);
                if (cachedMiss != null) throw cachedMiss;
            }
            ConcurrentHashMap<String, Method> perClass = METHOD_CACHE
                .computeIfAbsent(clazz, k -> new ConcurrentHashMap<>());
            Method m = perClass.get(methodName);
            if (m == null) {
                try {
                    m = resolveNoArgMethod(clazz, methodName);
                } catch (NoSuchMethodException e) {
                    // Only a NoSuchMethodException is cached. computeIfAbsent keeps the first
                    // stored instance, so every later miss for this class and name rethrows that
                    // same object with its original stack trace. A method that resolves but throws
                    // when invoked, or a setAccessible refusal during resolution, is not cached
                    // and is retried on the next call.
                    NoSuchMethodException cached = MISSING_METHOD_CACHE
                        .computeIfAbsent(clazz, k -> new ConcurrentHashMap<>())
                        .computeIfAbsent(methodName, k -> e);
                    throw cached;
                }

                perClass.put(methodName, m);
            }
            return m.invoke(target);
        } finally {
            statReflectNanos += System.nanoTime() - t0;
        }
    }

    /** Resolve a no-arg method: the public method first, otherwise a declared
     *  method on the class, its superclasses or their interfaces, made
     *  accessible. */
    private static Method resolveNoArgMethod(Class<?> clazz, String methodName)
            throws NoSuchMethodException {
        try {
            // getMethod covers public methods, inherited ones included. The declared-method search
            // is only the fallback.
            return clazz.getMethod(methodName);
        } catch (NoSuchMethodException e) {
            Method declared = findDeclaredNoArgMethod(clazz, methodName);
            if (declared == null) throw e;
            // Non-public methods are opened so that invoke does not fail on access. A refusal here
            // propagates as an unchecked exception, not as a NoSuchMethodException.
            declared.setAccessible(true);
            return declared;
        }
    }

    private static Method findDeclaredNoArgMethod(Class<?> start, String methodName) {
        LinkedHashSet<Class<?>> visitedIfaces = new LinkedHashSet<>();
        for (Class<?> c = start; c != null; c = c.getSuperclass()) {
            Method m = tryGetDeclaredNoArg(c, methodName);
            // Each class in the chain is searched before its interfaces, and a method declared on
            // a subclass wins over one further up.
            if (m != null) return m;
            m = findDeclaredOnInterfaces(c.getInterfaces(), methodName, visitedIfaces);
            if (m != null) return m;
        }
        return null;
    }

    private static Method findDeclaredOnInterfaces(Class<?>[] interfaces, String methodName,
            LinkedHashSet<Class<?>> visited) {
        for (Class<?> iface : interfaces) {
            // The visited set is shared across the whole superclass walk, so an interface reached
            // from several places is searched only once.
            if (!visited.add(iface)) continue;
            Method m = tryGetDeclaredNoArg(iface, methodName);
            if (m != null) return m;
            m = findDeclaredOnInterfaces(iface.getInterfaces(), methodName, visited);
            if (m != null) return m;
        }
        return null;
    }

    private static Method tryGetDeclaredNoArg(Class<?> c, String methodName) {
        try {
            return c.getDeclaredMethod(methodName);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /** Per-class plan, discovered on first use through the
     *  {@link ConcurrentHashMap} compute. */
    private static ClassPlan planFor(Recipe<?> recipe) {
        Class<?> clazz = recipe.getClass();
        ClassPlan cached = WINNING_ACCESSORS.get(clazz);
        if (cached != null) return cached;
        // The plan is built from whichever recipe of the class arrives first and is then reused.
        // If that recipe yields nothing on a side, that side stays empty for every later recipe of
        // the class. The plain get above serves the common case where the plan already exists.
        return WINNING_ACCESSORS.computeIfAbsent(clazz, k -> discoverPlan(recipe));
    }

    /**
     * Build a fresh per-class plan by walking each probe array on the supplied
     * recipe; for each side the first accessor that yields something wins.
     */
    private static ClassPlan discoverPlan(Recipe<?> recipe) {
        // Every side's probes run on this one recipe, and they can set lastFluidAccessor and the
        // input skip flag as a side effect.
        return new ClassPlan(
            discoverOutputAccessors(recipe),
            discoverInputAccessors(recipe),
            discoverFluidInputAccessors(recipe),
            discoverFluidAccessors(recipe, FLUID_OUTPUT_ACCESSORS),
            discoverUnrepresentableAccessors(recipe)
        );
    }

    private static String[] discoverUnrepresentableAccessors(Recipe<?> recipe) {
        List<String> found = new ArrayList<>();
        for (String accessor : UNREPRESENTABLE_ACCESSORS) {
            if (unrepresentableAccessorHit(recipe, accessor)) found.add(accessor);
        }
        return found.isEmpty() ? EMPTY_PLAN : found.toArray(new String[0]);
    }

    private static boolean unrepresentableAccessorHit(Recipe<?> recipe, String accessor) {
        if ("getEnergy".equals(accessor)) {
            try {
                Object energy = invokeNoArg(recipe, accessor);
                return energy instanceof Number n && n.doubleValue() != 0.0;
            } catch (Throwable ignored) {
                return false;
            }
        }
        try {
            Object obj = invokeNoArg(recipe, accessor);
            if (obj == null) return false;
            // Any non-null value that is not a List counts as present, whatever it holds. A List
            // counts only when it is non-empty.
            if (!(obj instanceof List<?> list)) return true;
            return !list.isEmpty();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String[] discoverOutputAccessors(Recipe<?> recipe) {
        for (String accessor : OUTPUT_ACCESSORS) {
            List<ItemOut> trial = new ArrayList<>();
            appendOutputs(recipe, accessor, trial);
            if (!trial.isEmpty()) return new String[] { accessor };
        }
        return EMPTY_PLAN;
    }

    /** Input accessor methods first, then public instance fields; the first
     *  that yields any group wins. */
    private static String[] discoverInputAccessors(Recipe<?> recipe) {
        for (String accessor : INPUT_ACCESSORS) {
            List<Group> groups = tryInputAccessor(recipe, accessor);
            if (!groups.isEmpty()) return new String[] { accessor };
        }
        // Fields are tried only after every accessor method came back empty. The winner is stored
        // with a "field:" prefix, which tryInputAccessor and appendFluid use to route back to
        // field access.
        for (String fieldName : INPUT_FIELD_NAMES) {
            List<Group> groups = tryInputFromField(recipe, fieldName);
            if (!groups.isEmpty()) return new String[] { "field:" + fieldName };
        }
        return EMPTY_PLAN;
    }

    /** Fluid-input mirror of {@link #discoverInputAccessors}: walk the fluid
     *  methods then the fields; first accessor that yields a fluid wins. */
    private static String[] discoverFluidInputAccessors(Recipe<?> recipe) {
        for (String accessor : FLUID_INPUT_ACCESSORS) {
            List<FluidOut> trial = new ArrayList<>();
            // appendFluid returns true for any non-null value, so the non-empty check is what
            // makes this a hit.
            if (appendFluid(recipe, accessor, trial) && !trial.isEmpty()) return new String[] { accessor };
        }
        for (String fieldName : FLUID_INPUT_FIELD_NAMES) {
            List<FluidOut> trial = new ArrayList<>();
            String accessor = "field:" + fieldName;
            if (appendFluid(recipe, accessor, trial) && !trial.isEmpty()) return new String[] { accessor };
        }
        return EMPTY_PLAN;
    }

    /** Walk the candidate fluid methods; the first that yields a fluid wins. */
    private static String[] discoverFluidAccessors(Recipe<?> recipe, String[] candidates) {
        for (String accessor : candidates) {
            List<FluidOut> trial = new ArrayList<>();
            if (appendFluid(recipe, accessor, trial) && !trial.isEmpty()) return new String[] { accessor };
        }
        return EMPTY_PLAN;
    }

    /** Fail-soft per-accessor output extraction. */
    private static void appendOutputs(Recipe<?> recipe, String accessor, List<ItemOut> out) {
        try {
            if ("getResultItem".equals(accessor)) {
                ItemStack stack = recipe.m_8043_();
                collectItemStack(out, stack, accessor);
                return;
            }
            if ("getRollableResults".equals(accessor)) {
                Object listObj = invokeNoArg(recipe, accessor);
                // Each rolled entry is a wrapper, unwrapped through getStack, getOutput or
                // getResult. Nested lists are not flattened here, unlike on the generic path
                // below.
                if (listObj instanceof List<?> rolled) {
                    for (Object el : rolled) {
                        if (el == null) continue;
                        collectItemStack(out, unwrapItemStack(el), accessor);
                    }
                }
                return;
            }
            Object obj = invokeNoArg(recipe, accessor);
            // On the generic path, stacks, stack arrays and any Iterable are flattened
            // recursively, and anything else is unwrapped.
            collectItemOutputObject(out, obj, accessor);
        } catch (Throwable ignored) {
            // This accessor yielded no outputs for the recipe.
        }
    }
}
