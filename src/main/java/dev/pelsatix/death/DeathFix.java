/*
 * Declares the mod entry point under its id; the class holds no logic.
 */
package dev.pelsatix.death;

import net.neoforged.fml.common.Mod;

@Mod("luminous_nether_death_fix")
public final class DeathFix {}
