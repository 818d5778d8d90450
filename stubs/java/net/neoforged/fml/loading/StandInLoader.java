/*
 * Runs the mod under Mixin outside the game. load registers each config listed in the mods file,
 * moves Mixin to DEFAULT and constructs the @Mod class. It then calls the procedure once per death
 * string. Classes under net.mcreator. are read as resources and passed through the transformer;
 * all others come from this class's own loader.
 */
package net.neoforged.fml.loading;

import java.io.*;
import java.lang.reflect.*;
import java.net.URL;
import java.nio.file.*;
import java.util.*;
import java.util.function.Supplier;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.common.Mod;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.*;
import org.spongepowered.asm.service.*;
import org.spongepowered.asm.util.IConsumer;

/**
 * Stand-in for NeoForge's mod loading and its Mixin service, and the start: loads the mod by its
 * mods.toml, hands its mixin configs to Mixin, then plays a death for each KILLER:VICTIM argument.
 */
public final class StandInLoader extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
    public static void main(String[] args) throws Exception {
        load(args).forEach(System.out::println);
    }

    /** Returns a line for each death. */
    public static List<String> load(String... deaths) throws Exception {
        URL modsToml = StandInLoader.class.getResource("/META-INF/neoforge.mods.toml");
        Config mods = new TomlParser().parse(modsToml);
        MixinBootstrap.init();
        for (Config mixins : mods.<List<Config>>getOrElse("mixins", List.of())) {
            Mixins.addConfiguration(mixins.get("config"));
        }
        StandInLoader service = (StandInLoader) MixinService.getService();
        service.phases.accept(Phase.DEFAULT);
        ClassLoader game = service.gameLoader;
        String modId = mods.<List<Config>>get("mods").get(0).get("modId");
        modClass(Path.of(modsToml.toURI().resolve("..")), modId, game).getConstructor().newInstance();

        String mod = "net.mcreator.luminousnether.";
        Method execute = game.loadClass(mod + "procedures.WarpedSpewerEntityDiesProcedure").getMethod("execute",
                Event.class, LevelAccessor.class, double.class, double.class, double.class, DamageSource.class, Entity.class);
        Object playerVariables = game.loadClass(mod + "network.LuminousNetherModVariables").getField("PLAYER_VARIABLES").get(null);
        Class<?> king = game.loadClass(mod + "entity.WarpedMushlinKingEntity");
        Entity player = new Entity();
        List<String> lines = new ArrayList<>();
        for (String death : deaths) {
            String[] parts = death.split(":");
            // For example, "none:king" gives killer 0 and victim 1, so the DamageSource has no
            // entity. A string without exactly one colon, or with an unknown word, is skipped.
            int killer = List.of("none", "player").indexOf(parts[0]);
            int victim = parts.length == 2 ? List.of("spewer", "king").indexOf(parts[1]) : -1;
            if (killer < 0 || victim < 0) {
                lines.add(death + ": skipped, expected player|none:spewer|king");
                continue;
            }
            Entity dead = victim == 1 ? (Entity) king.getConstructor().newInstance() : new Entity();
            try {
                execute.invoke(null, null, new LevelAccessor() {}, 0, 64, 0, new DamageSource(killer == 1 ? player : null), dead);
                // Kills are read off the one player Entity shared by all deaths, so a death with
                // no killer reports the running total.
                Object vars = player.getData((Supplier<?>) playerVariables);
                lines.add(death + ": kills " + vars.getClass().getField("kills").get(vars) + ", texture "
                        + (victim == 1 ? king.getMethod("getTexture").invoke(dead) : "none"));
            } catch (InvocationTargetException exception) {
                // A throw inside the procedure, such as the unguarded getEntity()
                // NullPointerException, becomes that death's line instead of ending the run.
                lines.add(death + ": " + exception.getCause());
            }
        }
        return lines;
    }

    /** Finds the mod id's @Mod class among the mod's classes. */
    private static Class<?> modClass(Path root, String modId, ClassLoader loader) throws Exception {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(path -> path.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(file).toString().replace(".class", "").replace('/', '.');
                Class<?> type = Class.forName(name, false, loader);
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) return type;
            }
        }
        throw new IllegalStateException("No @Mod class for " + modId);
    }

    /** Moves Mixin on to a phase; configs are applied from DEFAULT on. */
    private IConsumer<Phase> phases;
    private IMixinTransformer transformer;

    /** Defines the patched mod's classes, passed through Mixin; the rest comes from the class path. */
    private final ClassLoader gameLoader = new ClassLoader(null) {
        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            if (!name.startsWith("net.mcreator.")) return StandInLoader.class.getClassLoader().loadClass(name);
            // Mixin allows one transformer, made by the factory it offered at boot.
            if (transformer == null) transformer = getInternal(IMixinTransformerFactory.class).createTransformer();
            byte[] bytes = transformer.transformClassBytes(name, name, bytes(name));
            return defineClass(name, bytes, 0, bytes.length);
        }
    };

    private byte[] bytes(String name) throws ClassNotFoundException {
        try (InputStream input = getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (input == null) throw new ClassNotFoundException(name);
            return input.readAllBytes();
        } catch (IOException exception) {
            throw new ClassNotFoundException(name, exception);
        }
    }

    @Override public String getName() { return "StandIn"; }
    @Override public boolean isValid() { return true; }
    @Override public void wire(Phase phase, IConsumer<Phase> phaseConsumer) { phases = phaseConsumer; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return null; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public List<String> getPlatformAgents() { return List.of(); }
    @Override public ContainerHandleVirtual getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    @Override public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream("/" + name); }

    @Override public URL[] getClassPath() { return new URL[0]; }
    @Override public Class<?> findClass(String name) throws ClassNotFoundException { return findClass(name, true); }
    @Override public Class<?> findClass(String name, boolean init) throws ClassNotFoundException {
        return Class.forName(name, init, gameLoader);
    }
    @Override public Class<?> findAgentClass(String name, boolean init) throws ClassNotFoundException {
        return Class.forName(name, init, getClass().getClassLoader());
    }

    @Override public ClassNode getClassNode(String name) throws ClassNotFoundException { return getClassNode(name, true); }
    @Override public ClassNode getClassNode(String name, boolean transform) throws ClassNotFoundException {
        return getClassNode(name, transform, 0);
    }
    @Override public ClassNode getClassNode(String name, boolean transform, int flags) throws ClassNotFoundException {
        ClassNode node = new ClassNode();
        new ClassReader(bytes(name)).accept(node, flags);
        return node;
    }

    /** Stand-in for the launcher's global properties, where Mixin keeps its state: a plain map. */
    public static final class Properties extends HashMap<IPropertyKey, Object> implements IGlobalPropertyService {
        private record Key(String name) implements IPropertyKey {}

        @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
        @Override public <T> T getProperty(IPropertyKey key) { return getProperty(key, null); }
        @Override public void setProperty(IPropertyKey key, Object value) { put(key, value); }
        @SuppressWarnings("unchecked")
        @Override public <T> T getProperty(IPropertyKey key, T orElse) { return (T) getOrDefault(key, orElse); }
        @Override public String getPropertyString(IPropertyKey key, String orElse) { return Objects.toString(get(key), orElse); }
    }
}
