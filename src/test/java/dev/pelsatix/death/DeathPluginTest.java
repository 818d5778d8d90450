package dev.pelsatix.death;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.neoforged.fml.loading.StandInLoader;
import org.junit.jupiter.api.Test;

/**
 * The patch as the stand-in start loads the mod.
 */
class DeathPluginTest {
    @Test
    void deathWithoutAttackerReachesTextureAndPlayerKillsCount() throws Exception {
        assertEquals(List.of(
                "player:spewer: kills 1, texture none",
                "none:king: kills 1, texture warped_mushlin_king_dead",
                "player:spewer: kills 2, texture none"
        ), StandInLoader.load("player:spewer", "none:king", "player:spewer"));
    }
}
