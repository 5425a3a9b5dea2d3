// Stand-in of Forge 43's ModList for the Pack AI build: the game, Forge and the mods the launcher constructed.
package net.minecraftforge.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();

    private ModList() {
        // The game and Forge are always listed here, with fixed versions, whatever is actually
        // present.
        add(new ModContainer("minecraft", "1.19.2"));
        add(new ModContainer("forge", "43.2.0"));
    }

    public static ModList get() {
        return INSTANCE;
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    /** Stand-in: the launcher adds each mod it constructs. */
    public void add(ModContainer container) {
        mods.put(container.getModId(), container);
    }
}
