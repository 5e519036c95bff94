// Stand-in for the game's block state; the block is known by its id.
package net.minecraft.world.level.block.state;

public record BlockState(String getBlock) {
    public static final BlockState AIR = new BlockState("minecraft:air");

    public boolean isAir() { return equals(AIR); }
}
