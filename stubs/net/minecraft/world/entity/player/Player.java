// Stand-in of Minecraft 1.19.2's Player for the Pack AI build: only the members the mod calls.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/** A named player with an inventory; eyes at 1.62 above the feet. */
public abstract class Player extends LivingEntity {
    /** The player entity type: 0.6 wide, 1.8 tall. */
    public static final EntityType<Player> TYPE = EntityType.register("minecraft:player", 0.6f, 1.8f);

    private final String name;
    /** [inventory] */
    private final Inventory f_36093_ = new Inventory();

    protected Player(String name) {
        super(TYPE);
        this.name = name;
    }

    /** [getInventory] */
    public Inventory m_150109_() {
        return f_36093_;
    }

    @Override
    protected float eyeHeight() {
        // Always 1.62 here; Minecraft lowers the eyes while the player crouches or swims.
        return 1.62f;
    }

    @Override
    public Component m_5446_() {
        return Component.m_237113_(name);
    }
}
