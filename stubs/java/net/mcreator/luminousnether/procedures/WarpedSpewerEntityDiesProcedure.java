/*
 * Counts a kill on the attacker's player variables and marks a king victim dead.
 */
package net.mcreator.luminousnether.procedures;

import net.mcreator.luminousnether.entity.WarpedMushlinKingEntity;
import net.mcreator.luminousnether.network.LuminousNetherModVariables;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.Event;

/**
 * Stand-in for the patched procedure, unguarded: with no attacking entity it throws NullPointerException.
 */
public class WarpedSpewerEntityDiesProcedure {
    public static void execute(Event event, LevelAccessor world, double x, double y, double z,
            DamageSource damagesource, Entity entity) {
        damagesource.getEntity().getData(LuminousNetherModVariables.PLAYER_VARIABLES).kills++;
        if (entity instanceof WarpedMushlinKingEntity king) {
            king.setTexture("warped_mushlin_king_dead");
        }
    }
}
