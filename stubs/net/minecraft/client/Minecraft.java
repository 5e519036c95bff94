// Stand-in for the game client: the player, the level, the key options and the client tick loop.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    public static class Key {
        private volatile boolean down;

        public void setDown(boolean down) { this.down = down; }
        public boolean isDown() { return down; }
    }

    public static class Options { public final Key keyAttack = new Key(), keyUse = new Key(); }

    public record Dimension(String location) {}

    public static class Level {
        public final Map<BlockPos, BlockState> blocks = new HashMap<>();
        public final List<Entity> entities = new ArrayList<>();
        private final Dimension dimension;

        public Level(String dimension) { this.dimension = new Dimension(dimension); }

        public Dimension dimension() { return dimension; }
        public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, BlockState.AIR); }

        public List<Entity> getEntities(Entity except, AABB box) {
            return entities.stream().filter(e -> e != except && e.getBoundingBox().intersects(box)).toList();
        }
    }

    private static final Minecraft INSTANCE = new Minecraft();
    public volatile LocalPlayer player;
    public volatile Level level;
    public final Options options = new Options();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread thread;

    public static Minecraft getInstance() { return INSTANCE; }
    public boolean isSameThread() { return Thread.currentThread() == thread; }
    public void execute(Runnable task) { tasks.add(task); }

    /** One client tick: queued tasks, no key held, MovementInputUpdateEvent, then the player walks. */
    public void tick() {
        thread = Thread.currentThread();
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (player != null) {
            // Here input is just replaced with an empty one; in the game the player's own tick
            // first refills input from the held movement keys and then posts this event.
            player.input = new LocalPlayer.Input();
            NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent());
            player.travel();
        }
    }

    public void run() throws InterruptedException {
        while (true) {
            tick();
            Thread.sleep(50);
        }
    }
}
