package com.bririlor.brainlink;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

/**
 * BrainLink — in-process HTTP bridge to see and control the player. Callers
 * poll the snapshot and enqueue actions; the client tick drains one action per
 * tick and applies it to the player.
 */
@Mod(BrainLink.MODID)
public class BrainLink {
    public static final String MODID = "brainlink";

    public BrainLink(IEventBus modEventBus, ModContainer modContainer) {
        // Client-only bridge; registered from BrainLinkClient under the CLIENT dist.
    }
}
