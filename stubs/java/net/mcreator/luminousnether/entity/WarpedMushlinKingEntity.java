package net.mcreator.luminousnether.entity;

import net.minecraft.world.entity.Entity;

/**
 * Stand-in for the patched mod's king entity: only its texture.
 */
public class WarpedMushlinKingEntity extends Entity {
    private String texture = "default";

    public void setTexture(String texture) { this.texture = texture; }

    public String getTexture() { return texture; }
}
