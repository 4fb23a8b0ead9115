/*
 * Checks that the mixin classes agree with their configs and with the classes they patch, then
 * tests two helpers the mixins call. The class files in the mixin package are read with ASM, code
 * skipped, into a map of annotation values keyed by member. The two mixin JSON configs give each
 * listed class its side. For each mixin, every target is loaded by reflection without
 * initialization, and each shadowed, accessed, invoked or injected member and each INVOKE target
 * must exist on it or on a superclass.
 */
package fr.elnezo.tensuraprogression.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.github.hvnbael.trnightmare.main.ego_extension.api.EgoAPI;
import com.github.hvnbael.trnightmare.registry.main.PersonalityRegistry;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import fr.elnezo.tensuraprogression.Game;
import fr.elnezo.tensuraprogression.compat.NightmareMemoryRequirements;
import fr.elnezo.tensuraprogression.compat.RimuruGenesisGuard;
import fr.elnezo.tensuraprogression.config.ProgressionConfig;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/** The mixins, joined to their stand-in targets and listed on their side; their own helpers. */
class MixinJobsTest {

    /**
     * Package path with slashes, resolved under the classes root to find the mixin class files.
     */
    private static final String PKG = "fr/elnezo/tensuraprogression/mixin/";
    /**
     * Simple names of the injector annotations whose method and at values are checked against the
     * targets.
     */
    private static final List<String> INJECTORS = List.of("Inject", "Redirect", "ModifyArg", "ModifyVariable", "ModifyConstant");

    /**
     * Loads a JSON object from the test classpath, closing the reader when done.
     */
    private static JsonObject json(String resource) throws Exception {
        try (var in = new InputStreamReader(MixinJobsTest.class.getClassLoader().getResourceAsStream(resource), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    /** A mixin annotation's values (arrays as lists, nested annotations as maps), from the class file. */
    private static AnnotationVisitor values(Map<String, Object> into) {
        return new AnnotationVisitor(Opcodes.ASM9) {
            // Plain values go in as they are, including class literals, which ASM hands over as
            // Type objects.
            @Override public void visit(String name, Object value) { into.put(name, value); }
            // Enums are stored as their constant name, and the descriptor is dropped.
            @Override public void visitEnum(String name, String desc, String value) { into.put(name, value); }
            @Override public AnnotationVisitor visitAnnotation(String name, String desc) {
                Map<String, Object> nested = new HashMap<>();
                into.put(name, nested);
                return values(nested);
            }
            // Array elements go to a list. A nested annotation in it becomes a map filled by a
            // fresh values visitor, which is how each entry of an at array is read.
            @Override public AnnotationVisitor visitArray(String name) {
                List<Object> items = new ArrayList<>();
                into.put(name, items);
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override public void visit(String n, Object value) { items.add(value); }
                    @Override public void visitEnum(String n, String desc, String value) { items.add(value); }
                    @Override public AnnotationVisitor visitAnnotation(String n, String desc) {
                        Map<String, Object> nested = new HashMap<>();
                        items.add(nested);
                        return values(nested);
                    }
                };
            }
        };
    }

    /**
     * Maps a descriptor in the mixin annotation packages to its simple name, e.g.
     * Lorg/spongepowered/asm/mixin/injection/Inject; becomes Inject with the trailing semicolon
     * dropped. Any other annotation gives null and is ignored.
     */
    private static String simple(String desc) {
        return desc.startsWith("Lorg/spongepowered/asm/mixin/") ? desc.substring(desc.lastIndexOf('/') + 1, desc.length() - 1) : null;
    }

    /** What a mixin class declares: its annotations, and each field's / method's (key "name" or "name desc"). */
    private static Map<String, Map<String, Map<String, Object>>> read(byte[] bytes) {
        // Method bodies are skipped, since only annotations are needed.
        Map<String, Map<String, Map<String, Object>>> members = new HashMap<>();
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            // Records one annotation under its member key. Returning null tells ASM to skip an
            // annotation from outside the mixin packages.
            AnnotationVisitor on(String member, String desc) {
                String name = simple(desc);
                if (name == null) return null;
                Map<String, Object> v = new HashMap<>();
                members.computeIfAbsent(member, k -> new HashMap<>()).put(name, v);
                return values(v);
            }
            // Class-level annotations go under the empty key, where the test looks for Mixin.
            @Override public AnnotationVisitor visitAnnotation(String desc, boolean visible) { return on("", desc); }
            @Override public FieldVisitor visitField(int access, String name, String desc, String sig, Object value) {
                return new FieldVisitor(Opcodes.ASM9) {
                    @Override public AnnotationVisitor visitAnnotation(String d, boolean visible) { return on(name, d); }
                };
            }
            @Override public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM9) {
                    // Methods are keyed by name and descriptor so overloads stay apart, while
                    // fields are keyed by name alone.
                    @Override public AnnotationVisitor visitAnnotation(String d, boolean visible) { return on(name + " " + desc, d); }
                };
            }
        }, ClassReader.SKIP_CODE);
        return members;
    }

    /**
     * Lets a single annotation value and an array be read the same way. An absent value reads as
     * empty.
     */
    private static List<?> list(Object value) {
        return value == null ? List.of() : value instanceof List<?> l ? l : List.of(value);
    }

    /**
     * Looks for a method by name along the superclass chain, declared methods only, so interfaces
     * are not searched. A null descriptor matches any overload; otherwise the ASM descriptor must
     * match exactly.
     */
    private static boolean hasMember(Class<?> type, String name, String descriptor) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method e : c.getDeclaredMethods()) {
                if (!e.getName().equals(name)) continue;
                if (descriptor == null || Type.getMethodDescriptor(e).equals(descriptor)) return true;
            }
        }
        return false;
    }

    /**
     * Same superclass walk for fields, by name only.
     */
    private static boolean hasField(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields()) if (f.getName().equals(name)) return true;
        return false;
    }

    /**
     * Splits "name(desc)" at the first parenthesis, and a bare name matches any overload. A target
     * that cannot be loaded counts as lacking the method rather than failing.
     */
    private static boolean has(String targetName, String method) {
        try {
            int paren = method.indexOf('(');
            return hasMember(Class.forName(targetName, false, MixinJobsTest.class.getClassLoader()),
                    paren < 0 ? method : method.substring(0, paren), paren < 0 ? null : method.substring(paren));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** "name(desc)" or "name" or "Lowner;name(desc)" checked against the class (or the named owner). */
    private static void assertMember(String where, Class<?> target, String reference) throws ClassNotFoundException {
        Class<?> owner = target;
        String rest = reference;
        // Example: Lnet/minecraft/world/entity/Entity;tick()V loads Entity as owner and leaves
        // tick()V, which splits into name tick and descriptor ()V.
        if (reference.startsWith("L") && reference.contains(";")) {
            owner = Class.forName(reference.substring(1, reference.indexOf(';')).replace('/', '.'), false, MixinJobsTest.class.getClassLoader());
            rest = reference.substring(reference.indexOf(';') + 1);
        }
        int paren = rest.indexOf('(');
        String name = paren < 0 ? rest : rest.substring(0, paren);
        assertTrue(hasMember(owner, name, paren < 0 ? null : rest.substring(paren)), where + ": no " + reference + " in " + owner.getName());
    }

    @Test
    void everyMixinIsListedOnItsSideAndEveryMemberItUsesExistsInItsTarget() throws Exception {
        // The mods.toml is read as plain text, and each config only has to appear in a config =
        // "..." line.
        String toml = new String(MixinJobsTest.class.getClassLoader().getResourceAsStream("META-INF/neoforge.mods.toml").readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> listed = new HashMap<>();
        for (String config : List.of("tensura_progression_addon.mixins.json", "tensura_progression_addon.greatsage.mixins.json")) {
            assertTrue(toml.contains("config = \"" + config + "\""), config);
            JsonObject o = json(config);
            String pkg = o.get("package").getAsString();
            // Every listed class is keyed by package plus entry. put returning an earlier value
            // means the class is listed twice, in either config or side, and fails.
            for (String side : List.of("mixins", "client", "server"))
                if (o.has(side)) for (JsonElement e : o.getAsJsonArray(side)) assertNull(listed.put(pkg + "." + e.getAsString(), side), e.getAsString());
        }
        // The classes root comes from where a known mixin class was loaded, and Files.walk is run
        // under it.
        Path root = Path.of(MimicSkillStorageAccessor.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<Path> classes;
        try (Stream<Path> files = Files.walk(root.resolve(PKG))) {
            // Inner classes, marked by $, are left out of the count.
            classes = files.filter(f -> f.toString().endsWith(".class") && !f.getFileName().toString().contains("$")).toList();
        }
        // Counts are checked on both sides. Since the side check below fails for any unlisted
        // class, equal counts also rule out listed entries with no class file.
        assertEquals(25, classes.size());
        assertEquals(25, listed.size());
        for (Path file : classes) {
            byte[] bytes = Files.readAllBytes(file);
            Map<String, Map<String, Map<String, Object>>> members = read(bytes);
            // The relative path becomes a dotted class name, matching the keys built from the
            // configs.
            String name = root.relativize(file).toString().replace(".class", "").replace('/', '.');
            Map<String, Object> mixin = members.get("").get("Mixin");
            List<String> targetNames = new ArrayList<>();
            // value holds class literals as Type, while targets holds class names as strings.
            for (Object t : list(mixin.get("value"))) targetNames.add(((Type) t).getClassName());
            for (Object t : list(mixin.get("targets"))) targetNames.add((String) t);
            assertFalse(targetNames.isEmpty(), name);
            // A target in any .client. package makes the mixin client-side. Every other mixin must
            // be in the common mixins list, so a server-only listing always fails here.
            boolean client = targetNames.stream().anyMatch(t -> t.contains(".client."));
            assertEquals(client ? "client" : "mixins", listed.get(name), name + " side");
            for (String targetName : targetNames) {
                // Each target is loaded without running its static initializer.
                Class<?> target = Class.forName(targetName, false, MixinJobsTest.class.getClassLoader());
                for (var member : members.entrySet()) {
                    if (member.getKey().isEmpty()) continue;
                    String[] nd = member.getKey().split(" ");
                    Map<String, Map<String, Object>> a = member.getValue();
                    // A shadowed field key has one part, and a method key has two, name and
                    // descriptor.
                    if (a.containsKey("Shadow"))
                        assertTrue(nd.length == 1 ? hasField(target, nd[0]) : hasMember(target, nd[0], nd[1]), name + ": shadowed " + member.getKey());
                    // Accessor and Invoker must name their member explicitly: a field for
                    // Accessor, and a method of any descriptor for Invoker.
                    if (a.containsKey("Accessor")) assertTrue(hasField(target, (String) a.get("Accessor").get("value")), name);
                    if (a.containsKey("Invoker")) assertTrue(hasMember(target, (String) a.get("Invoker").get("value"), null), name);
                    for (String kind : INJECTORS) {
                        if (!a.containsKey(kind)) continue;
                        // require = 0 on a mixin of several targets: a target without the method is skipped.
                        boolean optional = targetNames.size() > 1 && Integer.valueOf(0).equals(a.get(kind).get("require"));
                        // Such an injector must still match at least one target, checked by its
                        // first method entry only.
                        if (optional && targetNames.stream().noneMatch(t -> has(t, (String) list(a.get(kind).get("method")).get(0)))) fail(name + " " + member.getKey());
                        // Targets lacking that method are skipped for this injector.
                        if (optional && !has(targetName, (String) list(a.get(kind).get("method")).get(0))) continue;
                        for (Object method : list(a.get(kind).get("method"))) assertMember(name, target, (String) method);
                        // Only INVOKE points carry a method reference to check; other at kinds are
                        // passed over.
                        for (Object at : list(a.get(kind).get("at")))
                            if ("INVOKE".equals(((Map<?, ?>) at).get("value"))) assertMember(name, target, (String) ((Map<?, ?>) at).get("target"));
                    }
                }
            }
        }
    }

    // ---- the helpers the mixins call that no other test covers ----

    @Test
    void theAkashicAndAstralHooksAskForANamedAmnesiacEgo() {
        // A second player, with no ego yet.
        ServerPlayer p = Game.other();
        assertFalse(NightmareMemoryRequirements.hasNamedAmnesiac(p));
        // An amnesiac ego with no name does not yet satisfy the hook, and setting a name does.
        EgoAPI.EgoInstance ego = new EgoAPI.EgoInstance(PersonalityRegistry.AMNESIAC.get(), null);
        EgoAPI.getFrom(p).getEgos().add(ego);
        assertFalse(NightmareMemoryRequirements.hasNamedAmnesiac(p)); // unnamed
        ego.setName("Lyra");
        assertTrue(NightmareMemoryRequirements.hasNamedAmnesiac(p));
    }

    @Test
    void theUuaGenesisHookRunsOnlyWithTheGuardOff() {
        // Called only so the game is running; the launcher itself is unused.
        Game.launcher();
        // The previous guard value is put back in finally, so a failing assertion leaves the
        // config as it found it.
        boolean old = ProgressionConfig.UUA_RIMURU_GENESIS_GUARD.get();
        try {
            ProgressionConfig.UUA_RIMURU_GENESIS_GUARD.set(true);
            assertFalse(RimuruGenesisGuard.letUuaRun());
            ProgressionConfig.UUA_RIMURU_GENESIS_GUARD.set(false);
            assertTrue(RimuruGenesisGuard.letUuaRun());
        } finally {
            ProgressionConfig.UUA_RIMURU_GENESIS_GUARD.set(old);
        }
    }
}
