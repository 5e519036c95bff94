// Stand-in for the game's client player: input, chat connection, inventory, health, food and walking.
package net.minecraft.client.player;

import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public class LocalPlayer extends Entity {
    public static class Input { public float forwardImpulse, leftImpulse; public boolean jumping, shiftKeyDown; }

    public interface Profile { String getName(); }

    public interface FoodData { int getFoodLevel(); }

    public static class Inventory {
        public int selected;
        public final ItemStack[] items = new ItemStack[36];

        { Arrays.fill(items, ItemStack.EMPTY); }

        public int getContainerSize() { return items.length; }
        public ItemStack getItem(int slot) { return items[slot]; }
    }

    /** Stand-in for the game's server connection: logs each chat line and keeps what it sent. */
    public class Connection {
        public final List<String> sent = new ArrayList<>();

        public void sendChat(String text) {
            LogUtils.getLogger().info("<{}> {}", getName().getString(), text);
            sent.add(text);
        }
    }

    public Input input = new Input();
    public final Connection connection = new Connection();
    private final Inventory inventory = new Inventory();
    /**
     * Health and food are fixed at construction in this stub, while in the game they change with
     * damage and hunger.
     */
    private final float health;
    private final int food;

    public LocalPlayer(String name, double x, double y, double z, float health, int food) {
        super(name, "minecraft:player", x, y, z);
        this.health = health; this.food = food;
    }

    public Inventory getInventory() { return inventory; }
    public Profile getGameProfile() { return () -> getName().getString(); }
    public float getHealth() { return health; }
    public FoodData getFoodData() { return () -> food; }

    /** Walks 0.2 a tick by the input, turned by the yaw. */
    public void travel() {
        // No acceleration, friction, gravity or collision here, unlike the game's movement; input
        // maps straight to position.
        double sin = Math.sin(Math.toRadians(getYRot())), cos = Math.cos(Math.toRadians(getYRot()));
        x += (input.leftImpulse * cos - input.forwardImpulse * sin) * 0.2;
        z += (input.forwardImpulse * cos + input.leftImpulse * sin) * 0.2;
    }
}
