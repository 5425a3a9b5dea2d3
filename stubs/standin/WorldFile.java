// Stand-in only (no such class in Forge or Minecraft): the Pack AI launcher's world file reader. It
// registers the world's items, blocks, spawn eggs and names, and builds its recipes, tags, level and player.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.Registry;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluids;

/**
 * Reads one JSON world description held in root. register must run before recipes, tags, level and
 * player, because their item lookups throw IllegalArgumentException for any id not yet registered.
 * level must come before player, because the player takes an id one above the highest entity id
 * already in the level, or 1 when the level holds none. Missing top-level arrays and objects read
 * as empty, so an empty object gives a world named New World whose player, named Player, stands at
 * 0.5, 64, 0.5 with no inventory.
 */
final class WorldFile {
    private final JsonObject root;

    WorldFile(JsonObject root) {
        this.root = root;
    }

    String worldName() {
        return root.has("world") ? root.get("world").getAsString() : "New World";
    }

    /** Registers items (with their blocks and spawn eggs), entity types and names; ids already registered are kept. */
    void register() {
        Items.f_41852_.m_5456_(); // the vanilla statics register first: air, barrier, the fluids
        Fluids.f_76191_.m_6859_();
        // The game's own en_us texts that the mod shows: the built-in fluids' names and "Done".
        Language.register("gui.done", "Done");
        Language.register("fluid_type.minecraft.water", "Water");
        Language.register("fluid_type.minecraft.lava", "Lava");
        for (JsonElement e : array("entities")) {
            JsonObject o = e.getAsJsonObject();
            EntityType<?> type = entityType(o);
            if (o.has("name")) Language.register(type.m_20675_(), o.get("name").getAsString());
        }
        for (JsonElement e : array("items")) {
            JsonObject o = e.getAsJsonObject();
            ResourceLocation id = new ResourceLocation(o.get("id").getAsString());
            int max = o.has("maxStack") ? o.get("maxStack").getAsInt() : 64;
            Item item = Registry.f_122827_.m_7804_(id) ? Registry.f_122827_.m_7745_(id) : null;
            if (item == null) {
                if (o.has("block") && o.get("block").getAsBoolean()) {
                    Block block = block(id);
                    item = new BlockItem(block, max);
                } else if (o.has("spawnEgg")) {
                    item = new SpawnEggItem(entityType(o.get("spawnEgg").getAsString(), null));
                } else {
                    item = new Item(max);
                }
                Registry.m_122965_(Registry.f_122827_, id, item);
            }
            if (o.has("name")) Language.register(item.m_5524_(), o.get("name").getAsString());
        }
        if (root.has("lang")) {
            root.getAsJsonObject("lang").entrySet().forEach(en -> Language.register(en.getKey(), en.getValue().getAsString()));
        }
    }

    private static Block block(ResourceLocation id) {
        Block b = Registry.f_122824_.m_7804_(id) ? Registry.f_122824_.m_7745_(id) : null;
        return b != null ? b : Registry.m_122965_(Registry.f_122824_, id, new Block(id));
    }

    private static EntityType<?> entityType(JsonObject o) {
        return entityType(o.get("type").getAsString(), o);
    }

    private static EntityType<?> entityType(String id, JsonObject size) {
        float w = size != null && size.has("width") ? size.get("width").getAsFloat() : 0.6f;
        float h = size != null && size.has("height") ? size.get("height").getAsFloat() : 1.95f;
        return EntityType.register(id, w, h);
    }

    /** The world's recipes (shaped, shapeless, smelting). */
    List<Recipe<?>> recipes() {
        List<Recipe<?>> out = new ArrayList<>();
        for (JsonElement e : array("recipes")) {
            JsonObject o = e.getAsJsonObject();
            ResourceLocation id = new ResourceLocation(o.get("id").getAsString());
            ItemStack result = stack(o.get("result"));
            if (o.has("count")) result.m_41764_(o.get("count").getAsInt());
            switch (o.get("type").getAsString()) {
                case "shaped" -> {
                    List<String> rows = new ArrayList<>();
                    o.getAsJsonArray("pattern").forEach(r -> rows.add(r.getAsString()));
                    int w = rows.stream().mapToInt(String::length).max().orElse(0);
                    NonNullList<Ingredient> cells = NonNullList.m_122780_(w * rows.size(), Ingredient.f_43901_);
                    JsonObject key = o.getAsJsonObject("key");
                    for (int y = 0; y < rows.size(); y++) {
                        for (int x = 0; x < rows.get(y).length(); x++) {
                            String c = String.valueOf(rows.get(y).charAt(x));
                            if (c.isBlank()) continue;
                            if (!key.has(c)) throw new IllegalArgumentException("recipe " + id + ": no key for '" + c + "'");
                            cells.set(y * w + x, ingredient(key.get(c)));
                        }
                    }
                    out.add(new ShapedRecipe(id, w, cells, result));
                }
                case "shapeless" -> {
                    NonNullList<Ingredient> ins = NonNullList.m_122779_();
                    o.getAsJsonArray("ingredients").forEach(i -> ins.add(ingredient(i)));
                    out.add(new ShapelessRecipe(id, result, ins));
                }
                case "smelting" -> out.add(new SmeltingRecipe(id, ingredient(o.get("ingredient")), result));
                default -> throw new IllegalArgumentException("recipe " + id + ": unknown type " + o.get("type"));
            }
        }
        return out;
    }

    /** "ns:item", "#ns:tag", or an array of item ids (any of them). */
    private static Ingredient ingredient(JsonElement e) {
        if (e.isJsonArray()) {
            List<ItemStack> stacks = new ArrayList<>();
            e.getAsJsonArray().forEach(i -> stacks.add(new ItemStack(item(i.getAsString()))));
            return Ingredient.m_43927_(stacks.toArray(ItemStack[]::new));
        }
        String s = e.getAsString();
        if (s.startsWith("#")) {
            return Ingredient.m_204132_(TagKey.m_203882_(Registry.f_122827_.m_123023_(), new ResourceLocation(s.substring(1))));
        }
        return Ingredient.m_43929_(item(s));
    }

    private static Item item(String id) {
        ResourceLocation rl = new ResourceLocation(id);
        if (!Registry.f_122827_.m_7804_(rl)) throw new IllegalArgumentException("unknown item " + id + " (add it to \"items\")");
        return Registry.f_122827_.m_7745_(rl);
    }

    /** "ns:item" or {"item": id, "count": n, "nbt": {...}}. */
    static ItemStack stack(JsonElement e) {
        if (e.isJsonPrimitive()) return new ItemStack(item(e.getAsString()));
        JsonObject o = e.getAsJsonObject();
        ItemStack s = new ItemStack(item(o.get("item").getAsString()), o.has("count") ? o.get("count").getAsInt() : 1);
        if (o.has("nbt")) s.m_41751_(compound(o.getAsJsonObject("nbt")));
        return s;
    }

    private static CompoundTag compound(JsonObject o) {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<String, JsonElement> en : o.entrySet()) {
            JsonElement v = en.getValue();
            if (v.isJsonObject()) tag.m_128365_(en.getKey(), compound(v.getAsJsonObject()));
            else if (v.getAsJsonPrimitive().isBoolean()) tag.m_128379_(en.getKey(), v.getAsBoolean());
            else if (v.getAsJsonPrimitive().isNumber()) {
                double d = v.getAsDouble();
                if (d == Math.rint(d) && Math.abs(d) < Integer.MAX_VALUE) tag.m_128405_(en.getKey(), (int) d);
                else tag.m_128347_(en.getKey(), d);
            } else tag.m_128359_(en.getKey(), v.getAsString());
        }
        return tag;
    }

    /** Item tags: tag id -> item ids. */
    Map<TagKey<Item>, List<Item>> tags() {
        Map<TagKey<Item>, List<Item>> out = new LinkedHashMap<>();
        if (!root.has("tags")) return out;
        for (Map.Entry<String, JsonElement> en : root.getAsJsonObject("tags").entrySet()) {
            List<Item> items = new ArrayList<>();
            en.getValue().getAsJsonArray().forEach(i -> items.add(item(i.getAsString())));
            out.put(TagKey.m_203882_(Registry.f_122827_.m_123023_(), new ResourceLocation(en.getKey())), items);
        }
        return out;
    }

    /** The level: placed blocks and entities (ids as given). */
    ClientLevel level(RecipeManager recipes) {
        ClientLevel level = new ClientLevel(recipes);
        for (JsonElement e : array("blocks")) {
            JsonObject o = e.getAsJsonObject();
            ResourceLocation id = new ResourceLocation(o.get("block").getAsString());
            Block b = block(id);
            if (o.has("name")) Language.register(b.m_7705_(), o.get("name").getAsString());
            JsonArray p = o.getAsJsonArray("pos");
            level.setBlock(new BlockPos(p.get(0).getAsInt(), p.get(1).getAsInt(), p.get(2).getAsInt()), b.m_49966_());
        }
        for (JsonElement e : array("entities")) {
            JsonObject o = e.getAsJsonObject();
            LivingEntity ent = new LivingEntity(entityType(o));
            if (o.has("id")) ent.m_20234_(o.get("id").getAsInt());
            double[] p = vec(o.getAsJsonArray("pos"));
            ent.setPos(p[0], p[1], p[2]);
            if (o.has("maxHealth")) ent.setMaxHealth(o.get("maxHealth").getAsFloat());
            if (o.has("health")) ent.m_21153_(o.get("health").getAsFloat());
            if (o.has("customName")) ent.m_6593_(net.minecraft.network.chat.Component.m_237113_(o.get("customName").getAsString()));
            level.addEntity(ent);
        }
        return level;
    }

    /** The player: name, feet position, look (a point to look at, or yaw/pitch), inventory. */
    LocalPlayer player(ClientLevel level) {
        JsonObject o = root.has("player") ? root.getAsJsonObject("player") : new JsonObject();
        LocalPlayer player = new LocalPlayer(o.has("name") ? o.get("name").getAsString() : "Player");
        int maxId = level.entities().stream().mapToInt(net.minecraft.world.entity.Entity::m_19879_).max().orElse(0);
        player.m_20234_(maxId + 1);
        double[] p = o.has("pos") ? vec(o.getAsJsonArray("pos")) : new double[] {0.5, 64, 0.5};
        player.setPos(p[0], p[1], p[2]);
        if (o.has("lookAt")) {
            double[] t = vec(o.getAsJsonArray("lookAt"));
            player.lookAt(t[0], t[1], t[2]);
        } else {
            player.setRot(o.has("yaw") ? o.get("yaw").getAsFloat() : 0f, o.has("pitch") ? o.get("pitch").getAsFloat() : 0f);
        }
        level.addEntity(player);
        for (JsonElement e : o.has("inventory") ? o.getAsJsonArray("inventory") : new JsonArray()) {
            player.m_150109_().m_36054_(stack(e));
        }
        return player;
    }

    boolean creative() {
        JsonObject o = root.has("player") ? root.getAsJsonObject("player") : new JsonObject();
        return o.has("creative") && o.get("creative").getAsBoolean();
    }

    private JsonArray array(String key) {
        return root.has(key) ? root.getAsJsonArray(key) : new JsonArray();
    }

    private static double[] vec(JsonArray a) {
        return new double[] {a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()};
    }
}
