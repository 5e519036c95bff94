// Stand-in for the game's item stack; the item is known by its id.
package net.minecraft.world.item;

public record ItemStack(String getItem, int getCount) {
    public static final ItemStack EMPTY = new ItemStack("minecraft:air", 0);

    public boolean isEmpty() { return getCount <= 0; }
}
