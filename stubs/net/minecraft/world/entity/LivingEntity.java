// Stand-in of Minecraft 1.19.2's LivingEntity for the Pack AI build: only the members the mod calls.
package net.minecraft.world.entity;

/** An entity with health; pickable by the crosshair. */
public class LivingEntity extends Entity {
    private float maxHealth = 20.0f;
    private float health = 20.0f;

    /** Stand-in constructor (the real one also takes the level). */
    public LivingEntity(EntityType<?> type) {
        super(type);
    }

    /** [getHealth] */
    public float m_21223_() {
        return health;
    }

    /** [getMaxHealth] */
    public float m_21233_() {
        return maxHealth;
    }

    /** [setHealth]: clamped to [0, max]. */
    public void m_21153_(float health) {
        this.health = Math.max(0.0f, Math.min(health, maxHealth));
    }

    /** Stand-in: sets the max health (real: the MAX_HEALTH attribute); health is clamped to it. */
    public void setMaxHealth(float maxHealth) {
        this.maxHealth = maxHealth;
        m_21153_(health);
    }

    @Override
    public boolean m_6087_() {
        return true;
    }
}
