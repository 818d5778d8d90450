package net.mcreator.luminousnether.network;

import java.util.function.Supplier;

/**
 * Stand-in for the patched mod's variables: the player's, which the procedure reads.
 */
public class LuminousNetherModVariables {
    public static final Supplier<PlayerVariables> PLAYER_VARIABLES = PlayerVariables::new;

    /** The variables kept on each player. */
    public static class PlayerVariables {
        public int kills;
    }
}
