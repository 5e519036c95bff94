// Stand-in for the game's registries; items, blocks and entity types are known by their ids.
package net.minecraft.core.registries;

public class BuiltInRegistries {
    public interface Registry { String getKey(String id); }

    public static final Registry ITEM = id -> id, BLOCK = ITEM, ENTITY_TYPE = ITEM;
}
