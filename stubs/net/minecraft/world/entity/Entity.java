// Stand-in for the game's entity: a name, a type id, a position and a view direction.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class Entity {
    public interface Component { String getString(); }

    private final String name, type;
    protected double x, y, z;
    private float yRot, xRot;

    public Entity(String name, String type, double x, double y, double z) {
        this.name = name; this.type = type; this.x = x; this.y = y; this.z = z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public Component getName() { return () -> name; }
    public String getType() { return type; }

    public BlockPos blockPosition() { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }

    /**
     * Every entity gets the same 0.6-wide, 1.8-tall box here, while the game sizes boxes by entity
     * type.
     */
    public AABB getBoundingBox() { return new AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3); }

    public float distanceTo(Entity o) { return (float) Math.sqrt(Math.pow(x - o.x, 2) + Math.pow(y - o.y, 2) + Math.pow(z - o.z, 2)); }
}
