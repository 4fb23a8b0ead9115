// Stand-in for the game's start (FML loading the mod, the integrated server and the client loop): the launcher.
package net.neoforged.fml.loading;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Boots the mod found beside META-INF/neoforge.mods.toml as the game would, then reads console lines
 * (see README): `java ... net.neoforged.fml.loading.Launcher [--with modA,modB]`.
 */
public final class Launcher {
    public final IEventBus modBus = BusBuilder.builder().build();
    public final ModContainer container;
    public final Object mod;
    public final MinecraftServer server = new MinecraftServer();
    public final Minecraft mc = Minecraft.getInstance();
    public final Map<String, ServerPlayer> online = new LinkedHashMap<>();
    /** What a player was when it left: its saved NBT, kept for its next login. */
    private final Map<UUID, CompoundTag> saved = new LinkedHashMap<>();
    /** The skill keys still held (they get onHeld each tick). */
    private final java.util.Set<ManasSkillInstance> held = new java.util.LinkedHashSet<>();
    /** The server's operator list: names keep their level across relogs. */
    private final java.util.Set<String> ops = new java.util.HashSet<>();
    /** The mode each skill key was last pressed with (the key stays down after the skill stops holding). */
    private final Map<ManasSkillInstance, Integer> pressedModes = new LinkedHashMap<>();
    public ServerPlayer player;
    public List<String> lastFrame = List.of();
    private final List<int[]> lastPositions = new ArrayList<>();
    private Screen shown;
    public boolean running = true;

    public static void main(String[] args) throws IOException {
        List<String> with = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--with")) with.addAll(List.of(args[i + 1].split(",")));
        Launcher launcher = boot(with);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Game time only moves when a tick line arrives, whereas the game ticks on its own, 20
        // times a second.
        for (String line; launcher.running && (line = in.readLine()) != null; ) launcher.line(line);
        if (launcher.running) launcher.line("quit");
    }

    /** Loads the mod, posts the mod-bus events, starts the server; `with` names the optional mods present. */
    public static Launcher boot(List<String> with) {
        try {
            return new Launcher(with);
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("the mod could not be loaded", e);
        }
    }

    private Launcher(List<String> with) throws ReflectiveOperationException, IOException {
        URI toml = URI.create(Launcher.class.getClassLoader().getResource("META-INF/neoforge.mods.toml").toString());
        Path root = root(toml);
        String text = Files.readString(root.resolve("META-INF/neoforge.mods.toml"));
        String modId = null;
        // The TOML is never parsed as TOML. Each "[[" block that holds a modId counts as a present
        // mod, and the first one found is this mod. An optional block counts only when --with
        // names it. FML instead builds its mod list from the mod files it finds.
        for (String block : text.split("\\[\\[")) {
            int at = block.indexOf("modId");
            if (at < 0) continue;
            String id = block.substring(block.indexOf('"', at) + 1, block.indexOf('"', block.indexOf('"', at) + 1));
            if (modId == null) modId = id;
            if (!block.contains("type = \"optional\"") || with.contains(id)) ModList.get().add(id);
        }
        container = new ModContainer(modId);
        Class<?> modClass = null;
        List<Class<?>> subscribers = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                String name = root.relativize(p).toString().replace('\\', '/');
                if (!name.endsWith(".class")) continue;
                Class<?> c = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, Launcher.class.getClassLoader());
                Mod m = c.getAnnotation(Mod.class);
                if (m != null && m.value().equals(modId)) modClass = c;
                if (c.isAnnotationPresent(EventBusSubscriber.class)) subscribers.add(c);
            }
        }
        if (modClass == null) throw new ClassNotFoundException("no @Mod(\"" + modId + "\") class");
        mod = modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        for (Class<?> c : subscribers) subscribe(c);
        modBus.post(new RegisterEvent());
        io.github.manasmods.tensura.registry.entity.TensuraEntityTypes.register(); // the host mod's own entries
        modBus.post(new EntityAttributeCreationEvent(DefaultAttributes.suppliers()));
        modBus.post(new RegisterCapabilitiesEvent());
        for (ResourceLocation tab : BuiltInRegistries.CREATIVE_MODE_TAB.keySet())
            modBus.post(new BuildCreativeModeTabContentsEvent(ResourceKey.create(Registries.CREATIVE_MODE_TAB, tab)));
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterKeyMappingsEvent(mc.options));
        modBus.post(new EntityRenderersEvent.RegisterRenderers(mc.getEntityRenderDispatcher()));
        mc.getEntityRenderDispatcher().createRenderers();
        modBus.post(new EntityRenderersEvent.AddLayers(mc.getEntityRenderDispatcher()));
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(new FMLClientSetupEvent());
        // What the game shows of damage and deaths (health bars, death screen), printed last.
        NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOWEST, net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post.class,
                e -> System.out.println("[hurt] " + e.getEntity().getName().getString() + " #" + e.getEntity().getId() + " took " + e.getNewDamage() + " " + e.getSource().getMsgId() + ", health " + e.getEntity().getHealth()));
        NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOWEST, true, net.neoforged.neoforge.event.entity.living.LivingDeathEvent.class,
                e -> System.out.println("[death] " + e.getEntity().getName().getString() + " #" + e.getEntity().getId() + " by " + e.getSource().getMsgId() + (e.isCanceled() ? " (cancelled)" : "")));
        startServer(root);
    }

    private static Path root(URI toml) throws IOException {
        if (toml.getScheme().equals("jar")) {
            FileSystem fs;
            try {
                fs = FileSystems.newFileSystem(toml, Map.of());
            } catch (java.nio.file.FileSystemAlreadyExistsException e) {
                fs = FileSystems.getFileSystem(toml);
            }
            return fs.getPath("/");
        }
        return Path.of(toml).getParent().getParent();
    }

    /** Each static @SubscribeEvent method goes on the bus its event belongs to. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void subscribe(Class<?> c) {
        for (Method m : c.getDeclaredMethods()) {
            SubscribeEvent s = m.getAnnotation(SubscribeEvent.class);
            if (s == null || !Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1) continue;
            Class type = m.getParameterTypes()[0];
            IEventBus bus = IModBusEvent.class.isAssignableFrom(type) ? modBus : NeoForge.EVENT_BUS;
            m.setAccessible(true);
            bus.addListener(s.priority(), s.receiveCanceled(), type, e -> {
                try {
                    m.invoke(null, e);
                } catch (ReflectiveOperationException x) {
                    throw new IllegalStateException(m + " failed", x.getCause() == null ? x : x.getCause());
                }
            });
        }
    }

    private void startServer(Path root) throws IOException {
        ServerLifecycleHooks.setCurrentServer(server);
        server.addLevel(new ServerLevel(server, Level.OVERWORLD, new DimensionType(true, false, -64, 384), new ChunkGenerator(63), 0L));
        // The game's other built-in dimension with a ceiling (no terrain here, like the overworld).
        server.addLevel(new ServerLevel(server, Level.NETHER, new DimensionType(false, true, 0, 256), new ChunkGenerator(32), 0L));
        for (Map.Entry<ResourceLocation, Path> file : dataFiles(root, "dimension").entrySet()) {
            JsonObject dim = JsonParser.parseString(Files.readString(file.getValue())).getAsJsonObject();
            ResourceLocation typeId = ResourceLocation.parse(dim.get("type").getAsString());
            Path typeFile = root.resolve("data/" + typeId.getNamespace() + "/dimension_type/" + typeId.getPath() + ".json");
            // A missing type file (such as a type from outside this pack) or a missing field falls
            // back to defaults here: skylight on, no ceiling, min_y -64, height 384. The game's
            // dimension type codec needs these fields.
            JsonObject t = Files.exists(typeFile) ? JsonParser.parseString(Files.readString(typeFile)).getAsJsonObject() : new JsonObject();
            DimensionType type = new DimensionType(!t.has("has_skylight") || t.get("has_skylight").getAsBoolean(),
                    t.has("has_ceiling") && t.get("has_ceiling").getAsBoolean(),
                    t.has("min_y") ? t.get("min_y").getAsInt() : -64, t.has("height") ? t.get("height").getAsInt() : 384);
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, file.getKey());
            server.addLevel(new ServerLevel(server, key, type, new ChunkGenerator(0), 0L));
        }
        loadStructures(root);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
    }

    /** The data pack's structures (data/NS/worldgen/structure/ID.json): each built by its registered type's codec. */
    private static void loadStructures(Path root) throws IOException {
        for (Map.Entry<ResourceLocation, Path> file : dataFiles(root, "worldgen/structure").entrySet()) {
            ResourceLocation type = ResourceLocation.parse(JsonParser.parseString(Files.readString(file.getValue())).getAsJsonObject().get("type").getAsString());
            net.minecraft.world.level.levelgen.structure.StructureType<?> st = BuiltInRegistries.getOrCreate(Registries.STRUCTURE_TYPE).get(type);
            // Only the file's type is read. The structure is decoded from default settings, and
            // the JSON's other fields go unused. A file whose type is not registered is skipped
            // without an error, where the game decodes the whole file and a bad entry fails the
            // pack load.
            if (st != null) net.minecraft.core.Registry.register(BuiltInRegistries.getOrCreate(Registries.STRUCTURE), file.getKey(),
                    st.codec().decode(new net.minecraft.world.level.levelgen.structure.Structure.StructureSettings()));
        }
    }

    /** The data pack's files data/NS/FOLDER/NAME.json, by their id NS:NAME. */
    private static Map<ResourceLocation, Path> dataFiles(Path root, String folder) throws IOException {
        Map<ResourceLocation, Path> found = new LinkedHashMap<>();
        Path data = root.resolve("data");
        if (!Files.isDirectory(data)) return found;
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path ns : (Iterable<Path>) namespaces::iterator) {
                Path dir = ns.resolve(folder);
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> files = Files.list(dir)) {
                    for (Path p : (Iterable<Path>) files::iterator)
                        if (p.getFileName().toString().endsWith(".json"))
                            found.put(ResourceLocation.fromNamespaceAndPath(ns.getFileName().toString().replace("/", ""),
                                    p.getFileName().toString().replace(".json", "")), p);
                }
            }
        }
        return found;
    }

    /** One console line (see README). */
    public void line(String line) {
        String[] a = line.trim().split("\\s+", 2);
        String rest = a.length > 1 ? a[1] : "";
        String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        try {
            switch (a[0]) {
                case "" -> { }
                case "join" -> join(rest);
                case "leave" -> leave(rest);
                // Operators are kept in memory for this run only, not written to an ops file as
                // the server does.
                case "op" -> { ops.add(rest); online.get(rest).setPermissionLevel(4); }
                case "tick" -> { for (int i = rest.isEmpty() ? 1 : Integer.parseInt(rest); i > 0; i--) tick(); }
                case "key" -> KeyMapping.byName(rest).click();
                case "click" -> click(rest);
                case "type" -> { for (char ch : rest.toCharArray()) mc.screen.charTyped(ch, 0); }
                case "screen" -> printScreen();
                case "press" -> press(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0);
                case "release" -> release(args[0]);
                case "learn" -> SkillAPI.getSkillsFrom(who(args, 1)).learnSkill(skill(args[0]).createDefaultInstance(), null);
                case "set" -> set(args[0], args[1], who(args, 2));
                case "give" -> give(args);
                case "summon" -> summon(args);
                case "attack" -> attack(rest);
                case "target" -> target(rest);
                case "devour" -> devour(rest);
                case "use" -> use();
                case "place" -> place(args[0], pos(args, 1));
                case "break" -> breakBlock(pos(args, 0));
                case "useblock" -> useBlock(pos(args, 0));
                case "place_structure" -> placeStructure(args);
                case "effect" -> player.addEffect(new net.minecraft.world.effect.MobEffectInstance(BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.parse(args[0])).orElseThrow(), args.length > 1 ? Integer.parseInt(args[1]) : 600));
                case "tag" -> BuiltInRegistries.ENTITY_TYPE.addToTag(net.minecraft.tags.TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.parse(args[0])), BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(args[1])));
                case "respawn" -> respawn();
                case "quit" -> quit();
                default -> {
                    if (!line.startsWith("/")) throw new IllegalArgumentException("unknown line");
                    server.getCommands().performPrefixedCommand(source(player), line.trim());
                }
            }
        } catch (RuntimeException e) {
            System.out.println("[launcher] " + line.trim() + ": " + e);
        }
        if (mc.screen != shown) {
            shown = mc.screen;
            System.out.println("[screen] " + (shown == null ? "closed" : shown.getClass().getSimpleName() + " " + shown.getTitle().getString()));
        }
    }

    private void join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerLevel overworld = server.overworld();
        ServerPlayer sp = new ServerPlayer(server, overworld, new GameProfile(id, name));
        // Every joining player starts at this fixed spot, or at the position from its saved data,
        // not at the level's spawn point as in the game.
        sp.moveTo(0.5, 64, 0.5, 0, 0);
        if (saved.containsKey(id)) sp.load(saved.get(id));
        if (ops.contains(name)) sp.setPermissionLevel(4);
        online.put(name, sp);
        if (player == null) {
            player = sp;
            mc.level = new ClientLevel(sp.level());
            mc.player = new LocalPlayer(mc.level, sp.getGameProfile());
            mc.player.setId(sp.getId());
            mc.player.setUUID(id);
            PacketDistributor.connect(sp, mc.player);
            syncClient();
        }
        server.getPlayerList().placeNewPlayer(sp);
        System.out.println("[login] " + name);
    }

    /** The death screen's respawn button: the server makes the client's player anew (clone and respawn events). */
    private void respawn() {
        ServerPlayer fresh = server.getPlayerList().respawn(player, false, Entity.RemovalReason.KILLED);
        online.put(fresh.getGameProfile().getName(), fresh);
        player = fresh;
        PacketDistributor.connect(fresh, mc.player);
        syncClient();
        System.out.println("[respawn] " + fresh.getGameProfile().getName());
    }

    private void leave(String name) {
        ServerPlayer sp = online.remove(name);
        if (sp == player) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(mc.player));
            mc.setScreen(null);
            mc.player = null;
            mc.level = null;
            held.clear();
            pressedModes.clear();
            PacketDistributor.disconnect();
            player = null;
        }
        server.getPlayerList().remove(sp);
        // Player data is kept in this map, not in player data files, so nothing of it survives the
        // process.
        saved.put(sp.getUUID(), sp.saveWithoutId(new CompoundTag()));
        System.out.println("[logout] " + name);
    }

    /** The client's tick (keys, screen), then the server's (levels, players, skills), then one frame. */
    public void tick() {
        net.minecraft.Util.pass(50);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (mc.screen != null) mc.screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        held.removeIf(instance -> !SkillAPI.getSkillsFrom(player).handleSkillHeld(instance, 0, pressedModes.get(instance)));
        // The client and the server tick one after the other on this one thread, where the game
        // runs the integrated server on a thread of its own.
        server.tickServer();
        for (ServerLevel level : server.getAllLevels())
            for (Entity e : level.getAllEntities()) if (e instanceof LivingEntity) SkillAPI.getSkillsFrom(e).tick();
        syncClient();
        frame();
    }

    private void syncClient() {
        if (player == null || mc.player == null) return;
        if (mc.level == null || mc.level.source() != player.level()) mc.level = new ClientLevel(player.level());
        mc.player.setLevel(mc.level);
        mc.player.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        // The server's slot updates: the client's inventory shows copies of the server player's stacks.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) mc.player.getInventory().setItem(i, player.getInventory().getItem(i).copy());
        mc.player.getInventory().selected = player.getInventory().selected;
        mc.player.getAttributes().assignAllValues(player.getAttributes()); // the game sends the player its attributes
    }

    /** One frame: the registered render hooks run, the open screen draws; the texts drawn are kept. */
    public void frame() {
        GuiGraphics g = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
        if (mc.player != null && mc.level != null) renderWorld(g);
        if (mc.screen != null) mc.screen.render(g, 0, 0, 0F);
        lastFrame = List.copyOf(g.strings());
        lastPositions.clear();
        lastPositions.addAll(g.positions());
    }

    /** The level's render stages with the entities in view, the hand, the camera angles, then the HUD and its layers. */
    private void renderWorld(GuiGraphics g) {
        DeltaTracker delta = mc.getTimer();
        Camera camera = mc.gameRenderer.getMainCamera();
        camera.setup(mc.level, mc.player, mc.options.getCameraType() != CameraType.FIRST_PERSON, false, 0F);
        NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(camera, 0, camera.getYRot(), camera.getXRot(), 0F));
        PoseStack pose = new PoseStack();
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY, pose, camera, delta));
        Vec3 eye = camera.getPosition();
        for (Entity e : mc.level.entitiesForRendering())
            if (e != mc.player || camera.isDetached())
                mc.getEntityRenderDispatcher().render(e, e.getX() - eye.x, e.getY() - eye.y, e.getZ() - eye.z, e.getYRot(), 0F,
                        pose, mc.renderBuffers().bufferSource(), 0xF000F0);
        for (RenderLevelStageEvent.Stage stage : List.of(RenderLevelStageEvent.Stage.AFTER_ENTITIES,
                RenderLevelStageEvent.Stage.AFTER_PARTICLES, RenderLevelStageEvent.Stage.AFTER_LEVEL))
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, pose, camera, delta));
        NeoForge.EVENT_BUS.post(new RenderHandEvent(InteractionHand.MAIN_HAND, pose, 0F));
        if (mc.options.hideGui || NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(g, delta)).isCanceled()) return;
        // Only the layer events are posted. No vanilla HUD layer is drawn between each Pre and
        // Post, as the game would.
        for (ResourceLocation layer : VanillaGuiLayers.ALL)
            if (!NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(g, delta, layer)).isCanceled())
                NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(g, delta, layer));
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(g, delta));
    }

    private void click(String text) {
        for (GuiEventListener l : List.copyOf(mc.screen.children()))
            if (l instanceof AbstractWidget w && w.visible && w.getMessage().getString().contains(text)) {
                clickAt(w.getX() + 1, w.getY() + 1);
                return;
            }
        if (lastFrame.isEmpty()) frame();
        for (int i = 0; i < lastFrame.size(); i++)
            if (lastFrame.get(i).contains(text)) {
                clickAt(lastPositions.get(i)[0] + 1, lastPositions.get(i)[1] + 1);
                return;
            }
        System.out.println("[launcher] nothing to click shows: " + text);
    }

    private void clickAt(double x, double y) {
        mc.screen.mouseClicked(x, y, 0);
        if (mc.screen != null) mc.screen.mouseReleased(x, y, 0);
        frame();
    }

    private void printScreen() {
        if (mc.screen == null) {
            frame();
            System.out.println("[screen] none");
            for (String s : lastFrame) System.out.println("  [hud] " + s);
            return;
        }
        frame();
        System.out.println("[screen] " + mc.screen.getClass().getSimpleName() + " " + mc.screen.getTitle().getString());
        for (GuiEventListener l : mc.screen.children())
            if (l instanceof AbstractWidget w) System.out.println("  [widget] " + w.getClass().getSimpleName() + " " + w.getMessage().getString());
        for (String s : lastFrame) System.out.println("  " + s);
    }

    private ManasSkill skill(String id) {
        ManasSkill skill = BuiltInRegistries.getOrCreate(SkillAPI.getSkillRegistryKey()).get(ResourceLocation.parse(id));
        if (skill == null) throw new IllegalArgumentException("no skill " + id);
        return skill;
    }

    private void press(String id, int mode) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        ManasSkillInstance instance = storage.getSkill(skill(id)).orElseThrow(() -> new IllegalArgumentException("not learned: " + id));
        storage.handleSkillPress(instance, 0, mode);
        held.add(instance);
        pressedModes.put(instance, mode);
        printSkill(instance, mode);
    }

    /** The skill HUD: the player's magicule and the mode's cooldown. */
    private void printSkill(ManasSkillInstance instance, int mode) {
        System.out.println("[skill] " + instance.getSkillId() + " mode " + mode + ": magicule " + TensuraStorages.getExistenceFrom(player).getMagicule()
                + ", cooldown " + instance.getCoolDown(mode));
    }

    private void release(String id) {
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getSkill(skill(id)).orElseThrow();
        held.remove(instance);
        int mode = pressedModes.getOrDefault(instance, 0);
        SkillAPI.getSkillsFrom(player).handleSkillRelease(instance, 0, mode, false);
        printSkill(instance, mode);
    }

    /** The living entity whose id is args[i], or the client's player when there is none. */
    private LivingEntity who(String[] args, int i) {
        return args.length > i ? (LivingEntity) player.level().getEntity(Integer.parseInt(args[i])) : player;
    }

    /** Host admin on the client's player or another living entity (by its id): energy (ep splits evenly), race, Tensura flags. */
    private void set(String field, String value, LivingEntity who) {
        IExistence existence = TensuraStorages.getExistenceFrom(who);
        switch (field) {
            case "ep" -> { set("magicule", String.valueOf(Double.parseDouble(value) / 2), who); set("aura", String.valueOf(Double.parseDouble(value) / 2), who); }
            case "magicule" -> { who.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(Double.parseDouble(value)); existence.setMagicule(Double.parseDouble(value)); }
            case "aura" -> { who.getAttribute(TensuraAttributes.MAX_AURA).setBaseValue(Double.parseDouble(value)); existence.setAura(Double.parseDouble(value)); }
            case "race" -> RaceAPI.getRaceFrom(who).setRace(BuiltInRegistries.getOrCreate(RaceAPI.getRaceRegistryKey()).getOptional(ResourceLocation.parse(value))
                    .orElseThrow(() -> new IllegalArgumentException("no race " + value)).createDefaultInstance());
            case "hero" -> existence.setTrueHero(Boolean.parseBoolean(value));
            case "demon_lord" -> existence.setTrueDemonLord(Boolean.parseBoolean(value));
            case "seed" -> existence.setDemonLordSeed(Boolean.parseBoolean(value));
            case "blessed" -> existence.setBlessed(Boolean.parseBoolean(value));
            default -> throw new IllegalArgumentException("unknown field " + field);
        }
        existence.markDirty();
    }

    /** `give ITEM [N] [ENCHANTMENT=LEVEL ...]`: the enchantments go where the host reads them (custom data "Enchantments"). */
    private void give(String[] args) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(args[0])), args.length > 1 ? Integer.parseInt(args[1]) : 1);
        for (int i = 2; i < args.length; i++) {
            String[] e = args[i].split("=");
            net.minecraft.world.item.component.CustomData.update(net.minecraft.core.component.DataComponents.CUSTOM_DATA, stack, tag -> {
                CompoundTag enchantments = tag.getCompound("Enchantments");
                enchantments.putInt(ResourceLocation.parse(e[0]).toString(), Integer.parseInt(e[1]));
                tag.put("Enchantments", enchantments);
            });
        }
        player.getInventory().add(stack);
    }

    private void summon(String[] args) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.parse(args[0]))
                .orElseThrow(() -> new IllegalArgumentException("no entity type " + args[0]));
        Entity e = type.create(player.level());
        Vec3 at = args.length >= 4 ? new Vec3(Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3]))
                : player.position().add(player.getLookAngle().scale(3));
        // Without a fifth argument, the entity is added with no finalizeSpawn. The game's /summon
        // finalizes a fresh mob with the COMMAND spawn type.
        if (args.length >= 5) e = type.spawn(player.serverLevel(), BlockPos.containing(at), net.minecraft.world.entity.MobSpawnType.valueOf(args[4].toUpperCase(java.util.Locale.ROOT)));
        else {
            e.moveTo(at.x, at.y, at.z, 0, 0);
            player.level().addFreshEntity(e);
        }
        System.out.println("[summon] " + args[0] + " #" + e.getId() + " at " + BlockPos.containing(at)
                + (e instanceof LivingEntity l ? " health " + l.getHealth() + "/" + l.getMaxHealth() : ""));
    }

    /** The entity of that type (and class) nearest to the client's player, other than the player. */
    private <T extends Entity> T nearest(String id, Class<T> kind) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(id));
        T found = null;
        for (Entity e : player.level().getAllEntities())
            if (e.getType() == type && e != player && kind.isInstance(e) && (found == null || e.distanceToSqr(player) < found.distanceToSqr(player))) found = kind.cast(e);
        if (found == null) throw new IllegalArgumentException("no " + id + " here");
        return found;
    }

    private void attack(String id) {
        Entity target = nearest(id, Entity.class);
        // The attack reaches the nearest entity at any distance. The game's server refuses an
        // attack on an entity beyond the player's interaction range.
        player.attack(target);
        if (target instanceof LivingEntity l) System.out.println("[attack] " + id + " #" + target.getId() + " health " + l.getHealth() + ", " + maxEps(l));
    }

    /** The target's max EP beside the client's player's. */
    private String maxEps(LivingEntity target) {
        return "max EP " + io.github.manasmods.tensura.util.EnergyHelper.getMaxEP(target) + " (yours " + io.github.manasmods.tensura.util.EnergyHelper.getMaxEP(player) + ")";
    }

    /** X Y Z, each absolute or `~N` relative to the client's player's block position. */
    private BlockPos pos(String[] a, int i) {
        BlockPos at = player == null ? BlockPos.ZERO : player.blockPosition();
        return new BlockPos(coord(a[i], at.getX()), coord(a[i + 1], at.getY()), coord(a[i + 2], at.getZ()));
    }
    private static int coord(String s, int base) { return s.startsWith("~") ? base + (s.length() > 1 ? Integer.parseInt(s.substring(1)) : 0) : Integer.parseInt(s); }

    /** The nearest mob of that type takes the client's player as its target (stands in for the mob's target goals, which are not run). */
    private void target(String id) {
        net.minecraft.world.entity.Mob mob = nearest(id, net.minecraft.world.entity.Mob.class);
        mob.setTarget(player);
        System.out.println("[target] " + id + " #" + mob.getId() + " targets " + player.getGameProfile().getName());
    }

    /** Right click with the held item, as the server handles it: cooldown, RightClickItem, then Item.use; the result goes in the hand. */
    private void use() {
        ItemStack stack = player.getMainHandItem();
        if (player.getCooldowns().isOnCooldown(stack.getItem())) { System.out.println("[use] on cooldown"); return; }
        if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND)).isCanceled()) { System.out.println("[use] cancelled"); return; }
        net.minecraft.world.InteractionResultHolder<ItemStack> result = stack.use(player.level(), player, InteractionHand.MAIN_HAND);
        player.setItemInHand(InteractionHand.MAIN_HAND, result.getObject());
        System.out.println("[use] " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " " + result.getResult());
    }

    /** The player places a block (a block item's block, else a block by id): set, then EntityPlaceEvent (cancel puts the old block back). */
    private void place(String id, BlockPos pos) {
        ResourceLocation rl = ResourceLocation.parse(id);
        net.minecraft.world.level.block.Block block = BuiltInRegistries.ITEM.get(rl) instanceof net.minecraft.world.item.BlockItem item ? item.getBlock() : BuiltInRegistries.BLOCK.get(rl);
        net.minecraft.world.level.block.state.BlockState old = player.level().getBlockState(pos);
        player.level().setBlock(pos, block.defaultBlockState(), 3);
        // The held item is never consumed, and no reach or placement check runs. Only setBlock and
        // the event happen, unlike the game's placement through a block item's use.
        if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent(player.level(), pos, block.defaultBlockState(), player)).isCanceled()) player.level().setBlock(pos, old, 3);
        System.out.println("[place] " + BuiltInRegistries.BLOCK.getKey(player.level().getBlockState(pos).getBlock()) + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
    }

    /** The player breaks a block: BreakEvent (cancel keeps it), then the block is removed (its onRemove runs). */
    private void breakBlock(BlockPos pos) {
        net.minecraft.world.level.block.state.BlockState state = player.level().getBlockState(pos);
        if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.BlockEvent.BreakEvent(player.level(), pos, state, player)).isCanceled()) { System.out.println("[break] cancelled"); return; }
        // The block is removed directly. This skips the game's path for a player breaking a block:
        // destroy progress, tool checks, and the playerDestroy call that gives drops in survival.
        player.level().removeBlock(pos, false);
        System.out.println("[break] " + BuiltInRegistries.BLOCK.getKey(state.getBlock()) + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
    }

    /** The player uses a block with an empty hand: RightClickBlock (cancel stops it), then the block's useWithoutItem. */
    private void useBlock(BlockPos pos) {
        // The hit is always at the block's centre on its top face, whatever the player's position
        // and look, unlike a real click, which carries the actual face and point.
        if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, net.minecraft.core.Direction.UP)).isCanceled()) { System.out.println("[useblock] cancelled"); return; }
        System.out.println("[useblock] " + player.level().getBlockState(pos).useWithoutItem(player.level(), player,
                new net.minecraft.world.phys.BlockHitResult(Vec3.atCenterOf(pos), net.minecraft.core.Direction.UP, pos, false)));
    }

    /** Places a structure in the player's level at the chunk of X Z: findGenerationPoint, each piece's postProcess chunk by chunk, then the start is recorded. */
    private void placeStructure(String[] args) {
        ServerLevel level = player.serverLevel();
        var structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(ResourceLocation.parse(args[0]));
        if (structure == null) throw new IllegalArgumentException("no structure " + args[0]);
        var generator = level.getChunkSource().getGenerator();
        var start = structure.generate(new net.minecraft.world.level.levelgen.structure.Structure.GenerationContext(generator, level.getChunkSource().randomState(),
                level.getSeed(), new net.minecraft.world.level.ChunkPos(Integer.parseInt(args[1]) >> 4, Integer.parseInt(args[2]) >> 4), level));
        if (!start.isValid()) { System.out.println("[structure] " + args[0] + " does not generate there"); return; }
        var box = start.getBoundingBox();
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++)
            for (var piece : start.getPieces()) piece.postProcess(level, level.structureManager(), generator, level.getRandom(),
                    new net.minecraft.world.level.levelgen.structure.BoundingBox(cx << 4, level.getMinBuildHeight(), cz << 4, (cx << 4) + 15, level.getMaxBuildHeight() - 1, (cz << 4) + 15),
                    new net.minecraft.world.level.ChunkPos(cx, cz), box.getCenter());
        level.structureManager().addStart(start);
        System.out.println("[structure] " + args[0] + " placed, box " + box.minX() + " " + box.minY() + " " + box.minZ() + " to " + box.maxX() + " " + box.maxY() + " " + box.maxZ());
    }

    /** The host's Predator mist devours the nearest entity of that type for the client's player (its devourTarget fires SKILL_PLUNDER). */
    private void devour(String id) {
        LivingEntity target = nearest(id, LivingEntity.class);
        var mist = new io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile(io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile.TYPE, player.level());
        mist.setSkill(SkillAPI.getSkillsFrom(player).getSkill(skill("tensura:predator")).orElse(null));
        mist.devourTarget(target, player);
        System.out.println("[devour] " + id + " #" + target.getId() + ", " + maxEps(target));
    }

    private void quit() {
        // Leaving keeps each player's data only in memory, and no level or player data is written
        // to disk as a stopping server would.
        for (String name : List.copyOf(online.keySet())) leave(name);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
        running = false;
        System.out.println("[stopped]");
    }

    /** The player's command source: feedback goes to the player. */
    public CommandSourceStack source(ServerPlayer sp) {
        CommandSource out = new CommandSource() {
            @Override public void sendSystemMessage(Component message) { sp.sendSystemMessage(message); }
            // Success feedback is always accepted here. The game's player source accepts it only
            // while the sendCommandFeedback gamerule is on.
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            @Override public boolean shouldInformAdmins() { return true; }
        };
        // The rotation is always zero here, where the game builds a player's command source with
        // the player's own rotation.
        return new CommandSourceStack(out, sp.position(), Vec2.ZERO, sp.serverLevel(), sp.getPermissionLevel(),
                sp.getGameProfile().getName(), sp.getDisplayName(), server, sp);
    }

    /** Posts an event on the game's bus (tests and the lines share it). */
    public static <T extends Event> T post(T event) {
        return NeoForge.EVENT_BUS.post(event);
    }
}
