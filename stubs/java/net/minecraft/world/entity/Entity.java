package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Stand-in for Minecraft's entity: only the data that mods attach to it.
 */
public class Entity {
    private final Map<Supplier<?>, Object> data = new HashMap<>();

    /** Like NeoForge's attachments, the data is created by its type on first read and kept. */
    @SuppressWarnings("unchecked")
    public <T> T getData(Supplier<T> type) { return (T) data.computeIfAbsent(type, key -> type.get()); }
}
