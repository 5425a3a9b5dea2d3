// Stand-in of Forge 43's ModLoadingContext for the Pack AI build: collects the configs mods register.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private volatile String activeModId = "minecraft";
    private final List<ModConfig> configs = new ArrayList<>();

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /** Registers a config of the active mod, file {@code <modid>-<type>.toml} under the config dir. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        synchronized (configs) {
            configs.add(new ModConfig(type, spec, activeModId));
        }
    }

    /** Stand-in: the launcher names the mod it is constructing. */
    public void setActiveModId(String modId) {
        this.activeModId = modId;
    }

    /** Stand-in: the configs registered so far (the launcher loads them). */
    public List<ModConfig> registeredConfigs() {
        synchronized (configs) {
            return List.copyOf(configs);
        }
    }

    /** Stand-in: forgets registered configs before a fresh start in the same JVM. */
    public void clearConfigs() {
        synchronized (configs) {
            configs.clear();
        }
    }
}
