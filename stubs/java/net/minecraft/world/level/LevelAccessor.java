package net.minecraft.world.level;

/**
 * Stand-in for Minecraft's level: the procedure takes it but calls nothing on it.
 */
public interface LevelAccessor {}
