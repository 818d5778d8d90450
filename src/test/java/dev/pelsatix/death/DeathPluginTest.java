/*
 * Checks a Mixin plugin in two ways. StandInLoader plays deaths through the patched mod. Small
 * nested classes, each off the expected procedure shape in one way, drive the plugin's
 * shouldApplyMixin and postApply to show which targets are skipped and which fail with which
 * message.
 */
package dev.pelsatix.death;

import static net.mcreator.luminousnether.network.LuminousNetherModVariables.PLAYER_VARIABLES;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.NoSuchElementException;

import net.mcreator.luminousnether.entity.WarpedMushlinKingEntity;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.loading.StandInLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The patch as the stand-in start loads the mod, then the plugin's guard detection and loud failures on
 * the smallest target of each shape.
 */
class DeathPluginTest {
    /**
     * JUnit makes a new test instance for each test method by default, so each test gets its own
     * plugin.
     */
    private final DeathPlugin plugin = new DeathPlugin();

    /**
     * Already returns when getEntity() is null, so the plugin is expected to leave this target
     * alone.
     */
    static class Guarded {
        public static void execute(DamageSource s) {
            if (s.getEntity() == null) return;
        }
    }

    /**
     * Has no parameters, so postApply is expected to throw NoSuchElementException rather than an
     * IllegalStateException with a message.
     */
    static class OtherDescriptor {
        public static void execute() {}
    }

    /**
     * Has the instanceof king section but never reads PLAYER_VARIABLES.
     */
    static class NoPlayerVariables {
        public static void execute(Event e, LevelAccessor w, double x, double y, double z, DamageSource s, Entity t) {
            if (t instanceof WarpedMushlinKingEntity king) king.setTexture("");
        }
    }

    /**
     * Reads the player variables but reaches the king by a cast, not by instanceof.
     */
    static class NoInstanceof {
        public static void execute(Event e, LevelAccessor w, double x, double y, double z, DamageSource s, Entity t) {
            s.getEntity().getData(PLAYER_VARIABLES);
            ((WarpedMushlinKingEntity) t).setTexture("");
        }
    }

    /**
     * Reads the variables from a method result, not from s.getEntity().
     */
    static class NotFromGetEntity {
        public static void execute(Event e, LevelAccessor w, double x, double y, double z, DamageSource s, Entity t) {
            killer().getData(PLAYER_VARIABLES);
        }

        static Entity killer() { return null; }
    }

    /**
     * Is not static, so the slots shift by one for this. In the static shape e=0, w=1, x=2-3,
     * y=4-5, z=6-7 and s=8. Here this=0 and s lands in 9.
     */
    static class OtherSlot {
        public void execute(Event e, LevelAccessor w, double x, double y, double z, DamageSource s, Entity t) {
            s.getEntity().getData(PLAYER_VARIABLES);
        }
    }

    @Test
    void deathWithoutAttackerReachesTextureAndPlayerKillsCount() throws Exception {
        // The one player Entity keeps its kills across deaths, so the count goes from 1 to 2.
        // "none:king" still reports 1, and it reaches the dead texture where the unguarded
        // procedure would throw on getEntity().
        assertEquals(List.of(
                "player:spewer: kills 1, texture none",
                "none:king: kills 1, texture warped_mushlin_king_dead",
                "player:spewer: kills 2, texture none"
        ), StandInLoader.load("player:spewer", "none:king", "player:spewer"));
    }

    @Test
    void appliesOnlyToUnguardedTargets() {
        assertFalse(plugin.shouldApplyMixin(Guarded.class.getName(), ""));
        assertTrue(plugin.shouldApplyMixin("net.mcreator.luminousnether.procedures.WarpedSpewerEntityDiesProcedure", ""));
    }

    @Test
    void failsLoudlyOnAnotherShape() {
        assertThrows(NoSuchElementException.class, postApply(OtherDescriptor.class));
        assertFails("Missing exact player-only section", postApply(NoPlayerVariables.class));
        assertFails("Missing exact player-only section", postApply(NoInstanceof.class));
        assertFails("Unexpected player variables anchor", postApply(NotFromGetEntity.class));
        assertFails("Unexpected damage-source slot", postApply(OtherSlot.class));
        // An unknown class name fails in shouldApplyMixin already, with the name in the message.
        assertFails("Missing target no.Such", () -> plugin.shouldApplyMixin("no.Such", ""));
    }

    private Executable postApply(Class<?> target) {
        // postApply gets only the target name and what DeathPlugin.source returns for it; the
        // mixin name is empty and the info is null.
        return () -> plugin.postApply(target.getName(), DeathPlugin.source(target.getName()), "", null);
    }

    private static void assertFails(String message, Executable load) {
        // Matches the message exactly, so changing a message's text breaks these tests.
        assertEquals(message, assertThrows(IllegalStateException.class, load).getMessage());
    }
}
