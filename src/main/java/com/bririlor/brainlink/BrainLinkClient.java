/*
 * Runs a loopback HTTP server whose handler thread appends JSON actions to a shared queue and
 * serves JSON snapshots of the local player, while the client's movement-input event takes at most
 * one queued action per tick and applies it. Move ops set shared direction flags plus a tick
 * countdown that is replayed into the player's input each tick until it runs out; attack and use
 * press a key and release it after a short countdown. Snapshots are built on the client thread
 * through runOnClient and wait at most two seconds. The queue is guarded by its own monitor
 * because the HTTP thread and the client thread both touch it.
 */
package com.bririlor.brainlink;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/** See {@link BrainLink}. Holds and applies actions queued over HTTP on the client. */
@Mod(value = BrainLink.MODID, dist = Dist.CLIENT)
public class BrainLinkClient {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Written by the HTTP thread and read by the client thread; ArrayDeque has no locking of its
     * own, so every access synchronizes on this object.
     */
    private static final Deque<JsonObject> QUEUE = new ArrayDeque<>();

    // Movement state plus hold/click timers in ticks. <= 0 means release.
    private static volatile float forward, strafe;
    /**
     * Only the client thread writes these, inside apply and onTick; each move op sets one axis and
     * leaves the others as they are.
     */
    private static volatile boolean jump, sneak;
    private static volatile int holdTicks, clickTicks;

    public BrainLinkClient() {
        // Registering this instance is what makes onTick run; the server then starts right away,
        // even with no world loaded.
        NeoForge.EVENT_BUS.register(this);
        startServer();
    }

    @SubscribeEvent
    public void onTick(MovementInputUpdateEvent event) {
        // The event fires once per client tick, so a backlog of five actions takes five ticks to
        // drain.
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) {
            return;
        }

        JsonObject action;
        synchronized (QUEUE) {
            action = QUEUE.pollFirst();
        }
        // An action that throws, for example a non-numeric yaw, is logged and dropped, and the
        // timers below still advance this tick.
        if (action != null) {
            try {
                apply(mc, player, action);
            } catch (RuntimeException e) {
                LOGGER.warn("Bad brainlink action {}", action, e);
            }
        }

        // Replay movement impulses every tick for the action's duration.
        if (holdTicks > 0) {
            // Written after the normal input update, so these values replace the keyboard's for
            // this tick; once the countdown ends the fields are cleared but player.input is left
            // alone, which returns control to the keys.
            player.input.forwardImpulse = forward;
            player.input.leftImpulse = strafe;
            player.input.jumping = jump;
            player.input.shiftKeyDown = sneak;
            // The decrement comes after the write in the same tick, so forward with ticks 20
            // pushes for exactly 20 ticks.
            holdTicks--;
        } else {
            forward = 0;
            strafe = 0;
            jump = false;
            sneak = false;
        }

        // Release any held mouse button after the click window closes.
        if (clickTicks > 0 && --clickTicks == 0) {
            mc.options.keyAttack.setDown(false);
            mc.options.keyUse.setDown(false);
        }
    }

    /**
     * A missing op becomes the empty string and lands in the default branch. Overlapping moves
     * combine: forward followed by left while still held gives forward 1 and strafe 1 for 15 fresh
     * ticks, since holdTicks is simply overwritten.
     */
    private static void apply(Minecraft mc, LocalPlayer player, JsonObject action) {
        String op = action.has("op") ? action.get("op").getAsString() : "";
        switch (op) {
            case "forward" -> { forward = 1; holdTicks = ticks(action, 20); }
            case "back" -> { forward = -1; holdTicks = ticks(action, 20); }
            case "left" -> { strafe = 1; holdTicks = ticks(action, 15); }
            case "right" -> { strafe = -1; holdTicks = ticks(action, 15); }
            case "jump" -> { jump = true; holdTicks = ticks(action, 8); }
            case "sneak" -> { sneak = true; holdTicks = ticks(action, 20); }
            case "stop" -> { forward = 0; strafe = 0; jump = false; sneak = false; holdTicks = 0; }
            case "look" -> {
                if (action.has("yaw")) player.setYRot(action.get("yaw").getAsFloat());
                if (action.has("pitch")) player.setXRot(action.get("pitch").getAsFloat());
            }
            case "attack" -> { mc.options.keyAttack.setDown(true); clickTicks = 4; }
            case "use" -> { mc.options.keyUse.setDown(true); clickTicks = 4; }
            case "slot" -> {
                int index = action.has("index") ? action.get("index").getAsInt() : 0;
                // Clamped to the hotbar range, so 12 selects 8 and -3 selects 0.
                player.getInventory().selected = Math.max(0, Math.min(8, index));
            }
            case "chat" -> {
                if (action.has("text")) {
                    player.connection.sendChat(action.get("text").getAsString());
                }
            }
            default -> LOGGER.warn("Unknown brainlink op {}", op);
        }
    }

    private static int ticks(JsonObject action, int fallback) {
        // A ticks value of 0 or below becomes 1; a non-integer value throws and ends up in
        // onTick's catch.
        return action.has("ticks") ? Math.max(1, action.get("ticks").getAsInt()) : fallback;
    }

    // ---- HTTP server (loopback) ----

    private static void startServer() {
        try {
            // A backlog of 0 means the system default. If binding fails the error is logged and
            // the mod keeps running with no server.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
            server.createContext("/health", BrainLinkClient::health);
            server.createContext("/snapshot", BrainLinkClient::snapshot);
            server.createContext("/action", BrainLinkClient::enqueueAction);
            // One worker thread, so requests are served one after another and a slow snapshot
            // delays the next request.
            server.setExecutor(Executors.newSingleThreadExecutor());
            server.start();
            LOGGER.info("BrainLink listening on 127.0.0.1:8765");
        } catch (IOException e) {
            LOGGER.error("BrainLink failed to bind 127.0.0.1:8765", e);
        }
    }

    private static void health(HttpExchange ex) throws IOException {
        reply(ex, 200, "{\"ok\":true}");
    }

    private static void snapshot(HttpExchange ex) throws IOException {
        try {
            String json = runOnClient(BrainLinkClient::buildSnapshot);
            // Only the "not in world" result starts with an error key, which is how it maps to
            // 409.
            reply(ex, json.startsWith("{\"error\"") ? 409 : 200, json);
        } catch (Exception e) {
            // Build via Gson so the message is escaped into valid JSON.
            JsonObject error = new JsonObject();
            error.addProperty("error", String.valueOf(e.getMessage()));
            reply(ex, 500, error.toString());
        }
    }

    private static void enqueueAction(HttpExchange ex) throws IOException {
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            reply(ex, 405, "{\"error\":\"POST only\"}");
            return;
        }
        // Any request that carries an Origin header is refused before its body is read.
        if (ex.getRequestHeaders().containsKey("Origin")) {
            reply(ex, 403, "{\"error\":\"cross-origin\"}");
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject action;
        try {
            // Valid JSON that is not an object, such as an array, also throws here and gets a 400.
            action = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            reply(ex, 400, "{\"error\":\"bad json\"}");
            return;
        }
        synchronized (QUEUE) {
            QUEUE.addLast(action);
        }
        reply(ex, 200, "{\"ok\":true}");
    }

    private static String buildSnapshot() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) {
            return "{\"error\":\"not in world\"}";
        }

        JsonObject root = new JsonObject();
        root.addProperty("username", player.getGameProfile().getName());
        root.addProperty("health", player.getHealth());
        root.addProperty("food", player.getFoodData().getFoodLevel());
        root.addProperty("x", player.getX());
        root.addProperty("y", player.getY());
        root.addProperty("z", player.getZ());
        root.addProperty("yaw", player.getYRot());
        root.addProperty("pitch", player.getXRot());
        root.addProperty("dimension", mc.level.dimension().location().toString());

        JsonObject inv = new JsonObject();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty()) {
                // Counts are summed per item id across slots, so two stacks of 64 of the same item
                // give 128.
                String id = BuiltInRegistries.ITEM.getKey(stack.getItem()) + "";
                inv.addProperty(id, inv.has(id) ? inv.get(id).getAsInt() + stack.getCount() : stack.getCount());
            }
        }
        root.add("inventory", inv);

        // 9x6x9 block census around the player.
        JsonObject blocks = new JsonObject();
        BlockPos origin = player.blockPosition();
        // Spans nine by six by nine, which is 486 positions, with air skipped and the rest counted
        // per block id.
        for (int dx = -4; dx <= 4; dx++) {
            for (int dy = -2; dy <= 3; dy++) {
                for (int dz = -4; dz <= 4; dz++) {
                    BlockState state = mc.level.getBlockState(origin.offset(dx, dy, dz));
                    if (!state.isAir()) {
                        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()) + "";
                        blocks.addProperty(id, blocks.has(id) ? blocks.get(id).getAsInt() + 1 : 1);
                    }
                }
            }
        }
        root.add("nearbyBlocks", blocks);

        // Entities in the player's bounding box grown by 12 blocks.
        JsonArray entities = new JsonArray();
        AABB box = player.getBoundingBox().inflate(12);
        // The player passed as the first argument is left out of the results.
        for (Entity entity : mc.level.getEntities(player, box)) {
            JsonObject e = new JsonObject();
            e.addProperty("name", entity.getName().getString());
            e.addProperty("type", BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()) + "");
            e.addProperty("dist", entity.distanceTo(player));
            entities.add(e);
        }
        root.add("nearbyEntities", entities);

        return root.toString();
    }

    /** Runs a task on the client thread and returns its result as a String. */
    private static String runOnClient(Supplier<String> task) throws Exception {
        Minecraft mc = Minecraft.getInstance();
        if (mc.isSameThread()) {
            return task.get();
        }
        CompletableFuture<String> future = new CompletableFuture<>();
        mc.execute(() -> {
            try {
                future.complete(task.get());
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        });
        // A stalled client thread gives a TimeoutException after two seconds, and snapshot turns
        // it into a 500; a failure inside the task comes back wrapped in ExecutionException.
        return future.get(2, TimeUnit.SECONDS);
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        // The length must match the UTF-8 byte count rather than the character count, or non-ASCII
        // names would cut the body short.
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
