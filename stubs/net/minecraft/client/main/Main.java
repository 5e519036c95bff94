// Stand-in for the client's launch: builds a small world, constructs the @Mod classes as the loader does, runs the client loop.
package net.minecraft.client.main;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

public class Main {
    public static void main(String[] args) throws Exception {
        buildWorld();
        constructMods(args);
        Minecraft.getInstance().run();
    }

    public static void buildWorld() {
        Minecraft.Level level = new Minecraft.Level("minecraft:overworld");
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) level.blocks.put(new BlockPos(x, 63, z), new BlockState("minecraft:stone"));
        }
        for (int y = 64; y <= 68; y++) level.blocks.put(new BlockPos(2, y, 2), new BlockState("minecraft:oak_log"));
        LocalPlayer player = new LocalPlayer("Dev", 0.5, 64, 0.5, 20, 18);
        player.getInventory().items[0] = new ItemStack("minecraft:oak_log", 10);
        player.getInventory().items[5] = new ItemStack("minecraft:oak_log", 5);
        player.getInventory().items[1] = new ItemStack("minecraft:bread", 3);
        level.entities.addAll(Arrays.asList(player, new Entity("Pig", "minecraft:pig", 3.5, 64, 0.5),
                new Entity("Zombie", "minecraft:zombie", 30.5, 64, 0.5)));
        Minecraft.getInstance().level = level;
        Minecraft.getInstance().player = player;
    }

    public static void constructMods(String... classNames) throws Exception {
        for (String name : classNames) {
            Class<?> type = Class.forName(name);
            if (!Arrays.asList(type.getAnnotation(Mod.class).dist()).contains(Dist.CLIENT)) continue;
            Constructor<?> constructor = type.getConstructors()[0];
            IEventBus modBus = BusBuilder.builder().build();
            // Every parameter other than IEventBus gets a new empty ModContainer, even a Dist one,
            // which the loader fills with the running side; each mod gets its own new bus.
            constructor.newInstance(Arrays.stream(constructor.getParameterTypes())
                    .map(p -> p == IEventBus.class ? modBus : new ModContainer()).toArray());
        }
    }
}
