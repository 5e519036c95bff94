// Stand-in for the loader's event posted each tick once the player's input is read, before the player moves.
package net.neoforged.neoforge.client.event;

public class MovementInputUpdateEvent extends net.neoforged.bus.api.Event {}
