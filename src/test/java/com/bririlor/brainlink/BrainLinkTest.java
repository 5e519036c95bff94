// Each job of the mod over HTTP, through the stand-in launch, ticking the client by hand.
package com.bririlor.brainlink;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the mod over real HTTP while the test thread stands in for the client loop, so nothing
 * queued for the client runs until tick is called.
 */
class BrainLinkTest {
    static final HttpClient HTTP = HttpClient.newHttpClient();
    static final Minecraft MC = Minecraft.getInstance();

    @BeforeAll
    static void start() throws Exception {
        // Mods are constructed once for the whole class, so whatever they start stays up across
        // tests, while world() rebuilds the level and player before each test, resetting position,
        // yaw and inventory.
        Main.constructMods(BrainLink.class.getName(), BrainLinkClient.class.getName());
    }

    @BeforeEach
    void world() { Main.buildWorld(); }

    static HttpRequest.Builder request(String path) { return HttpRequest.newBuilder(URI.create("http://127.0.0.1:8765" + path)); }

    static void tick(int ticks) { for (int i = 0; i < ticks; i++) MC.tick(); }

    /**
     * Waits for the HTTP reply, then runs the given ticks; the reply is not checked, so a rejected
     * action shows only as unchanged player state, and with zero ticks the action waits for a
     * later tick.
     */
    static void act(String json, int ticks) throws Exception {
        HTTP.send(request("/action").POST(HttpRequest.BodyPublishers.ofString(json)).build(), BodyHandlers.ofString());
        tick(ticks);
    }

    static HttpResponse<String> snapshot() throws Exception {
        // The loop ticks the client until the reply is done, so a snapshot gathered on the client
        // thread can finish; a blocking send here would leave nothing to tick.
        CompletableFuture<HttpResponse<String>> reply = HTTP.sendAsync(request("/snapshot").build(), BodyHandlers.ofString());
        while (!reply.isDone()) { MC.tick(); Thread.sleep(5); }
        return reply.get();
    }

    @Test
    void health() throws Exception {
        HttpResponse<String> reply = HTTP.send(request("/health").build(), BodyHandlers.ofString());
        assertEquals(200, reply.statusCode());
        assertEquals("{\"ok\":true}", reply.body());
    }

    @Test
    void snapshotShowsTheWorldOrNotInWorld() throws Exception {
        HttpResponse<String> reply = snapshot();
        assertEquals(200, reply.statusCode());
        // Values trace from Main.buildWorld: 15 oak logs are slots 0 and 5 (10 + 5), and the pig
        // at x 3.5 is 3.0 from the player at 0.5. The zombie at 30.5 and the player itself must be
        // absent.
        assertEquals(JsonParser.parseString("{'username':'Dev','health':20.0,'food':18,'x':0.5,'y':64.0,'z':0.5,'yaw':0.0,"
                + "'pitch':0.0,'dimension':'minecraft:overworld','inventory':{'minecraft:oak_log':15,'minecraft:bread':3},"
                + "'nearbyBlocks':{'minecraft:stone':81,'minecraft:oak_log':4},"
                + "'nearbyEntities':[{'name':'Pig','type':'minecraft:pig','dist':3.0}]}"), JsonParser.parseString(reply.body()));
        MC.player = null;
        reply = snapshot();
        assertEquals(409, reply.statusCode());
        assertEquals("{\"error\":\"not in world\"}", reply.body());
    }

    @Test
    void actionsApplyOnePerTickInOrder() throws Exception {
        act("{'op':'look','yaw':10}", 0);
        // Both looks are queued before any tick; one tick applies only the first and the next tick
        // applies the second.
        act("{'op':'look','yaw':20}", 1);
        assertEquals(10, MC.player.getYRot());
        tick(1);
        assertEquals(20, MC.player.getYRot());
        assertEquals(405, HTTP.send(request("/action").build(), BodyHandlers.ofString()).statusCode());
        String before = snapshot().body();
        // The unknown op, the non-numeric yaw and the POST from a foreign Origin (403) must all
        // leave the snapshot as before and no forward input held.
        act("{'op':'dance'}", 1);
        act("{'op':'look','yaw':'x'}", 1);
        assertEquals(403, HTTP.send(request("/action").header("Origin", "http://a.test").POST(HttpRequest.BodyPublishers.ofString("{}")).build(),
                BodyHandlers.ofString()).statusCode());
        assertEquals(before, snapshot().body());
        assertEquals(0, MC.player.input.forwardImpulse);
    }

    @Test
    void movementHoldsForItsTicksThenReleases() throws Exception {
        act("{'op':'forward','ticks':3}", 3);
        assertEquals(1, MC.player.input.forwardImpulse);
        tick(1);
        assertEquals(0, MC.player.input.forwardImpulse);
        // At yaw 0 the player walks along +z at 0.2 a tick: 0.5 + 3 × 0.2 = 1.1, and the fourth
        // tick adds nothing once released.
        assertEquals(1.1, MC.player.getZ(), 1e-9);
        // Jump without ticks is expected to stay held for eight ticks and be gone on the ninth.
        act("{'op':'jump'}", 8);
        assertTrue(MC.player.input.jumping);
        tick(1);
        assertFalse(MC.player.input.jumping);
        // Left without ticks stays held until a stop action clears it.
        act("{'op':'left'}", 1);
        assertEquals(1, MC.player.input.leftImpulse);
        act("{'op':'stop'}", 1);
        assertEquals(0, MC.player.input.leftImpulse);
    }

    @Test
    void look() throws Exception {
        act("{'op':'look','yaw':90,'pitch':-30}", 1);
        assertEquals(90, MC.player.getYRot());
        assertEquals(-30, MC.player.getXRot());
    }

    @Test
    void attackAndUseReleaseAfterFourTicks() throws Exception {
        act("{'op':'attack'}", 0);
        // Attack applies on the first tick and use on the second; both must be down after four
        // ticks and both up after five.
        act("{'op':'use'}", 1);
        assertTrue(MC.options.keyAttack.isDown());
        assertFalse(MC.options.keyUse.isDown());
        tick(3);
        assertTrue(MC.options.keyAttack.isDown() && MC.options.keyUse.isDown());
        tick(1);
        assertFalse(MC.options.keyAttack.isDown() || MC.options.keyUse.isDown());
    }

    @Test
    void slotIsClamped() throws Exception {
        // Indexes outside the hotbar clamp to its ends, 0 and 8.
        act("{'op':'slot','index':12}", 1);
        assertEquals(8, MC.player.getInventory().selected);
        act("{'op':'slot','index':-3}", 1);
        assertEquals(0, MC.player.getInventory().selected);
    }

    @Test
    void chatReachesTheConnection() throws Exception {
        act("{'op':'chat','text':'hello'}", 1);
        // A chat action without text must send nothing.
        act("{'op':'chat'}", 1);
        assertEquals(List.of("hello"), MC.player.connection.sent);
    }
}
