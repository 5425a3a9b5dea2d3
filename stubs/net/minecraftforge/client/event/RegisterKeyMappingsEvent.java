// Stand-in of Forge 43's RegisterKeyMappingsEvent for the Pack AI build: collects the mods' key mappings.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping key) {
        mappings.add(key);
    }

    /** Stand-in: what was registered (the launcher keeps them as the game's options would). */
    public List<KeyMapping> registered() {
        return List.copyOf(mappings);
    }
}
