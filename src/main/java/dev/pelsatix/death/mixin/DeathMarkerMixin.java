/*
 * Empty mixin whose only role is naming the procedure class it targets, with remapping off.
 */
package dev.pelsatix.death.mixin;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(
    targets = "net.mcreator.luminousnether.procedures.WarpedSpewerEntityDiesProcedure",
    remap = false
)
public abstract class DeathMarkerMixin {}
