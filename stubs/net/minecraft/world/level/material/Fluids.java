// Stand-in of Minecraft 1.19.2's Fluids for the Pack AI build: empty, water and lava, registered in Registry.f_122822_.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

public class Fluids {
    /** EMPTY. */
    public static final Fluid f_76191_ = register("empty", null);
    /** WATER. */
    public static final Fluid f_76193_ = register("water", "water_bucket");
    /** LAVA. */
    public static final Fluid f_76195_ = register("lava", "lava_bucket");

    private static Fluid register(String path, String bucket) {
        Fluid fluid = new Fluid(bucket == null ? null : new ResourceLocation("minecraft", bucket)) {
        };
        return Registry.m_122965_(Registry.f_122822_, new ResourceLocation("minecraft", path), fluid);
    }
}
