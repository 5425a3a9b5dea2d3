// Stand-in of Forge 43's FMLJavaModLoadingContext for the Pack AI build: the mod event bus of the
// mod being constructed.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class FMLJavaModLoadingContext {
    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();

    private volatile IEventBus modEventBus = new EventBus();

    public static FMLJavaModLoadingContext get() {
        return INSTANCE;
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }

    /** Stand-in: the launcher gives each mod its own bus before constructing it. */
    public void setModEventBus(IEventBus bus) {
        this.modEventBus = bus;
    }
}
