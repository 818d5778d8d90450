/*
 * Mixin config plugin that patches a procedure's execute method so its player-only section is
 * skipped when the damage source has no entity. shouldApplyMixin reads the target's bytecode from
 * the classpath and declines when execute already branches on a getEntity result. postApply finds
 * two anchors: the load of the damage source before the PLAYER_VARIABLES lookup, and the label
 * before the instanceof test that guards setTexture. It inserts a null check jumping to that
 * label. It then round-trips the class through a frame-computing writer and copies the rebuilt
 * method back.
 */
package dev.pelsatix.death;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.transformers.MixinClassWriter;

public final class DeathPlugin implements IMixinConfigPlugin {
    @Override public void onLoad(String mixinPackage) {}
    /**
     * Null means no refmap and no extra mixin classes from getMixins.
     */
    @Override public String getRefMapperConfig() { return null; }
    /**
     * Any execute overload counts: a DamageSource.getEntity call whose next real instruction is a
     * jump means a guard exists, so the mixin is declined; no execute at all still returns true.
     */
    @Override public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        ClassNode source = source(targetClassName);
        for (MethodNode method : source.methods) {
            if (!method.name.equals("execute")) continue;
            for (AbstractInsnNode instruction : method.instructions.toArray()) {
                // Target already guards on the damage source's entity; nothing to patch.
                if (instruction instanceof MethodInsnNode call
                        && call.owner.equals("net/minecraft/world/damagesource/DamageSource")
                        && call.name.equals("getEntity")
                        && next(call) instanceof JumpInsnNode) {
                    return false;
                }
            }
        }
        return true;
    }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    @Override public List<String> getMixins() { return null; }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}

    @Override
    public void postApply(
            String targetClassName,
            ClassNode classNode,
            String mixinClassName,
            IMixinInfo mixinInfo
    ) {
        // If execute is static, Event takes slot 0, LevelAccessor slot 1, and the three doubles
        // slots 2 to 7 at two each, which puts the DamageSource in slot 8 as the checks below
        // require.
        String executeDesc = "(Lnet/neoforged/bus/api/Event;" +
                "Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/damagesource/DamageSource;" +
                "Lnet/minecraft/world/entity/Entity;)V";
        // orElseThrow aborts the apply with NoSuchElementException when no overload matches this
        // descriptor.
        MethodNode executeMethod = classNode.methods.stream()
                .filter(candidate -> candidate.name.equals("execute") && candidate.desc.equals(executeDesc))
                .findFirst()
                .orElseThrow();
        // Both stay null until their pattern is seen; if a pattern occurs more than once, the last
        // match wins.
        AbstractInsnNode insertPoint = null;
        LabelNode skipLabel = null;

        for (AbstractInsnNode instruction : executeMethod.instructions.toArray()) {
            if (instruction instanceof FieldInsnNode playerVariablesField
                    && playerVariablesField.owner.equals("net/mcreator/luminousnether/network/LuminousNetherModVariables")
                    && playerVariablesField.name.equals("PLAYER_VARIABLES")) {
                // Expects ALOAD 8, getEntity, then the PLAYER_VARIABLES field, with only labels,
                // line numbers or frames between; any other shape throws rather than patching
                // blindly.
                AbstractInsnNode getEntityCall = previous(instruction);
                if (!(getEntityCall instanceof MethodInsnNode call) || !call.name.equals("getEntity")) {
                    throw new IllegalStateException("Unexpected player variables anchor");
                }
                // The guard goes before this load, so it runs ahead of the original getEntity
                // call.
                insertPoint = previous(getEntityCall);
                if (!(insertPoint instanceof VarInsnNode damageSourceVar)
                        || damageSourceVar.var != 8) {
                    throw new IllegalStateException("Unexpected damage-source slot");
                }
            }

            if (instruction instanceof MethodInsnNode setTextureCall
                    && setTextureCall.owner.equals("net/mcreator/luminousnether/entity/WarpedMushlinKingEntity")
                    && setTextureCall.name.equals("setTexture")) {
                // Walks back from setTexture to the nearest instanceof test of the king entity,
                // then further back to the first label; jumping there resumes at that test and
                // skips everything between.
                for (AbstractInsnNode cursor = instruction; cursor != null; cursor = cursor.getPrevious()) {
                    if (cursor instanceof TypeInsnNode typeInsn
                            && typeInsn.getOpcode() == Opcodes.INSTANCEOF
                            && typeInsn.desc.equals("net/mcreator/luminousnether/entity/WarpedMushlinKingEntity")) {
                        AbstractInsnNode labelCursor = cursor.getPrevious();
                        while (labelCursor != null && !(labelCursor instanceof LabelNode)) {
                            labelCursor = labelCursor.getPrevious();
                        }
                        // A null here, from running off the start, is caught by the check below.
                        skipLabel = (LabelNode) labelCursor;
                        break;
                    }
                }
            }
        }

        if (insertPoint == null || skipLabel == null) {
            throw new IllegalStateException("Missing exact player-only section");
        }

        // Skip the player-only section when the damage source has no entity.
        InsnList insnsToInsert = new InsnList();
        // Stack effect: the load pushes the source, getEntity replaces it with the entity, and
        // IFNULL pops it. Net depth is zero, so the original load still runs unchanged when the
        // entity is non-null.
        insnsToInsert.add(new VarInsnNode(Opcodes.ALOAD, 8));
        insnsToInsert.add(new MethodInsnNode(
                Opcodes.INVOKEVIRTUAL,
                "net/minecraft/world/damagesource/DamageSource",
                "getEntity",
                "()Lnet/minecraft/world/entity/Entity;",
                false
        ));
        insnsToInsert.add(new JumpInsnNode(Opcodes.IFNULL, skipLabel));
        executeMethod.instructions.insertBefore(insertPoint, insnsToInsert);

        // The new jump adds a branch target, so stack map frames and max sizes must be recomputed
        // or verification fails.
        MixinClassWriter classWriter = new MixinClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
        classNode.accept(classWriter);
        ClassNode rewritten = new ClassNode();
        // Flag 0 keeps the frames the writer just computed.
        new ClassReader(classWriter.toByteArray()).accept(rewritten, 0);
        MethodNode rewrittenMethod = rewritten.methods.stream()
                .filter(candidate -> candidate.name.equals(executeMethod.name)
                        && candidate.desc.equals(executeMethod.desc))
                .findFirst()
                .orElseThrow();
        // Only execute's body, handlers and sizes are copied into the live node; the other methods
        // stay as Mixin produced them.
        executeMethod.instructions = rewrittenMethod.instructions;
        executeMethod.tryCatchBlocks = rewrittenMethod.tryCatchBlocks;
        executeMethod.maxStack = rewrittenMethod.maxStack;
        executeMethod.maxLocals = rewrittenMethod.maxLocals;
    }

    /**
     * Labels, line numbers and frames have negative opcodes, so this returns the next real
     * instruction or null.
     */
    static AbstractInsnNode next(AbstractInsnNode node) {
        AbstractInsnNode cursor = node.getNext();
        while (cursor != null && cursor.getOpcode() < 0) cursor = cursor.getNext();
        return cursor;
    }

    /**
     * Backward counterpart of next, with the same skipping and null at the start of the list.
     */
    static AbstractInsnNode previous(AbstractInsnNode node) {
        AbstractInsnNode cursor = node.getPrevious();
        while (cursor != null && cursor.getOpcode() < 0) cursor = cursor.getPrevious();
        return cursor;
    }

    /**
     * True only when the first real instruction is RETURN; an empty body gives false.
     */
    static boolean oneReturn(MethodNode node) {
        List<AbstractInsnNode> real = Arrays.stream(node.instructions.toArray())
                .filter(insn -> insn.getOpcode() >= 0)
                .toList();
        return !real.isEmpty() && real.get(0).getOpcode() == Opcodes.RETURN;
    }

    /**
     * Maps "a.b.C" to the resource "a/b/C.class" on this class's loader. A missing resource or an
     * IOException becomes IllegalStateException.
     */
    static ClassNode source(String className) {
        try (InputStream input = DeathPlugin.class.getClassLoader()
                .getResourceAsStream(className.replace('.', '/') + ".class")) {
            if (input == null) throw new IllegalStateException("Missing target " + className);
            ClassNode node = new ClassNode();
            new ClassReader(input.readAllBytes()).accept(node, 0);
            return node;
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
