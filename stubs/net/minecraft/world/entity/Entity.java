// Stand-in of Minecraft 1.19.2's Entity for the Pack AI build: only the members the mod calls.
package net.minecraft.world.entity;

import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A thing in the world: id, type, feet position, look rotation and a box sized by its type. The
 * launcher places and aims entities with the stand-in setters {@link #setPos} and {@link #lookAt}.
 */
public class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    /** [level]: set when the entity is added to a level. */
    @Nullable public Level f_19853_;
    private double x, y, z;
    /** Degrees; yaw 0 looks toward +z, pitch 90 looks straight down. */
    private float yRot, xRot;
    @Nullable private Component customName;

    /** Stand-in constructor (the real one also takes the level). */
    public Entity(EntityType<?> type) {
        this.type = type;
    }

    /** [getId] */
    public int m_19879_() {
        return id;
    }

    /** [setId] */
    public void m_20234_(int id) {
        this.id = id;
    }

    /** [getType] */
    public EntityType<?> m_6095_() {
        return type;
    }

    /** Stand-in: moves the entity's feet to (x, y, z). */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Stand-in: sets the look rotation in degrees (yaw 0 = +z, pitch 90 = down). */
    public void setRot(float yaw, float pitch) {
        this.yRot = yaw;
        this.xRot = pitch;
    }

    /** Stand-in: turns the eyes toward the point (x, y, z). */
    public void lookAt(double tx, double ty, double tz) {
        Vec3 eye = m_20299_(1.0f);
        double dx = tx - eye.f_82479_, dy = ty - eye.f_82480_, dz = tz - eye.f_82481_;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        setRot((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0),
                (float) -Math.toDegrees(Math.atan2(dy, horiz)));
    }

    /** Eye height above the feet; a type's box height times 0.85 unless a subclass knows better. */
    protected float eyeHeight() {
        return type.m_20679_() * 0.85f;
    }

    /** [getEyePosition(float)] */
    public Vec3 m_20299_(float partialTick) {
        // partialTick is ignored here; Minecraft interpolates the eye position from the previous
        // tick's position.
        return new Vec3(x, y + eyeHeight(), z);
    }

    /** [getViewVector(float)]: unit vector of the look rotation. */
    public Vec3 m_20252_(float partialTick) {
        // partialTick is ignored here too; Minecraft interpolates the rotation from the previous
        // tick.
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cp = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cp, -Math.sin(pitch), Math.cos(yaw) * cp);
    }

    /** [getBoundingBox]: the type's width and height centred on the feet. */
    public AABB m_20191_() {
        double hw = type.m_20678_() / 2.0;
        return new AABB(x - hw, y, z - hw, x + hw, y + type.m_20679_(), z + hw);
    }

    /** [getPickRadius]: how far the pick box reaches past the bounding box. */
    public float m_6143_() {
        return 0.0f;
    }

    /** [distanceTo]: between feet positions. */
    public float m_20270_(Entity other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** [isSpectator] */
    public boolean m_5833_() {
        return false;
    }

    /** [isPickable]: plain entities can't be aimed at; living ones can. */
    public boolean m_6087_() {
        return false;
    }

    /** [setCustomName] */
    public void m_6593_(@Nullable Component name) {
        this.customName = name;
    }

    /** [getDisplayName]: the custom name, else the type's translated name. */
    public Component m_5446_() {
        return customName != null ? customName : Component.m_237115_(type.m_20675_());
    }

    @Override
    public String toString() {
        return type + "#" + id + "@(" + x + ", " + y + ", " + z + ")";
    }
}
