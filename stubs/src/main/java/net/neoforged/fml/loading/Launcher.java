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
    private final Map<ManasSkillInstance, Integer> held = new LinkedHashMap<>();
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
        Path data = root.resolve("data");
        if (Files.isDirectory(data)) try (Stream<Path> files = Files.walk(data)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path rel = data.relativize(p);
                if (rel.getNameCount() != 3 || !rel.getName(1).toString().equals("dimension") || !p.toString().endsWith(".json")) continue;
                String ns = rel.getName(0).toString(), name = rel.getName(2).toString().replace(".json", "");
                JsonObject dim = JsonParser.parseString(Files.readString(p)).getAsJsonObject();
                ResourceLocation typeId = ResourceLocation.parse(dim.get("type").getAsString());
                Path typeFile = root.resolve("data/" + typeId.getNamespace() + "/dimension_type/" + typeId.getPath() + ".json");
                JsonObject t = Files.exists(typeFile) ? JsonParser.parseString(Files.readString(typeFile)).getAsJsonObject() : new JsonObject();
                DimensionType type = new DimensionType(!t.has("has_skylight") || t.get("has_skylight").getAsBoolean(),
                        t.has("has_ceiling") && t.get("has_ceiling").getAsBoolean(),
                        t.has("min_y") ? t.get("min_y").getAsInt() : -64, t.has("height") ? t.get("height").getAsInt() : 384);
                ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath(ns, name));
                server.addLevel(new ServerLevel(server, key, type, new ChunkGenerator(0), 0L));
            }
        }
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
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
                case "op" -> online.get(rest).setPermissionLevel(4);
                case "tick" -> { for (int i = rest.isEmpty() ? 1 : Integer.parseInt(rest); i > 0; i--) tick(); }
                case "key" -> KeyMapping.byName(rest).click();
                case "click" -> click(rest);
                case "type" -> { for (char ch : rest.toCharArray()) mc.screen.charTyped(ch, 0); }
                case "screen" -> printScreen();
                case "press" -> press(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0);
                case "release" -> release(args[0]);
                case "learn" -> SkillAPI.getSkillsFrom(player).learnSkill(skill(rest).createDefaultInstance(), null);
                case "set" -> set(args[0], args[1]);
                case "give" -> player.getInventory().add(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(args[0])), args.length > 1 ? Integer.parseInt(args[1]) : 1));
                case "summon" -> summon(args);
                case "attack" -> attack(rest);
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
        sp.moveTo(0.5, 64, 0.5, 0, 0);
        if (saved.containsKey(id)) sp.load(saved.get(id));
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

    private void leave(String name) {
        ServerPlayer sp = online.remove(name);
        if (sp == player) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(mc.player));
            mc.setScreen(null);
            mc.player = null;
            mc.level = null;
            held.clear();
            PacketDistributor.disconnect();
            player = null;
        }
        server.getPlayerList().remove(sp);
        saved.put(sp.getUUID(), sp.saveWithoutId(new CompoundTag()));
        System.out.println("[logout] " + name);
    }

    /** The client's tick (keys, screen), then the server's (levels, players, skills), then one frame. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (mc.screen != null) mc.screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        held.replaceAll((instance, mode) -> mode);
        for (var it = held.entrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            if (!SkillAPI.getSkillsFrom(player).handleSkillHeld(e.getKey(), 0, e.getValue())) it.remove();
        }
        server.tickServer();
        for (ServerLevel level : server.getAllLevels())
            for (Entity e : level.getAllEntities()) if (e instanceof LivingEntity) SkillAPI.getSkillsFrom(e).tick();
        syncClient();
        frame();
    }

    private void syncClient() {
        if (player == null || mc.player == null) return;
        if (mc.level == null || ((ClientLevel) mc.level).source() != player.level()) mc.level = new ClientLevel(player.level());
        mc.player.setLevel(mc.level);
        mc.player.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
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
        for (Entity e : ((ClientLevel) mc.level).entitiesForRendering())
            if (e != mc.player || camera.isDetached())
                mc.getEntityRenderDispatcher().render(e, e.getX() - eye.x, e.getY() - eye.y, e.getZ() - eye.z, e.getYRot(), 0F,
                        pose, mc.renderBuffers().bufferSource(), 0xF000F0);
        for (RenderLevelStageEvent.Stage stage : List.of(RenderLevelStageEvent.Stage.AFTER_ENTITIES,
                RenderLevelStageEvent.Stage.AFTER_PARTICLES, RenderLevelStageEvent.Stage.AFTER_LEVEL))
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, pose, camera, delta));
        NeoForge.EVENT_BUS.post(new RenderHandEvent(InteractionHand.MAIN_HAND, pose, 0F));
        if (mc.options.hideGui || NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(g, delta)).isCanceled()) return;
        for (ResourceLocation layer : VanillaGuiLayers.ALL)
            if (!NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(g, delta, layer)).isCanceled())
                NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(g, delta, layer));
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(g, delta));
    }

    private void click(String text) {
        Screen screen = mc.screen;
        for (GuiEventListener l : List.copyOf(screen.children()))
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
            System.out.println("[screen] none");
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
        held.put(instance, mode);
    }

    private void release(String id) {
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getSkill(skill(id)).orElseThrow();
        Integer mode = held.remove(instance);
        SkillAPI.getSkillsFrom(player).handleSkillRelease(instance, 0, mode == null ? 0 : mode, false);
    }

    /** Host admin: energy (ep splits evenly), race, Tensura flags. */
    private void set(String field, String value) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        switch (field) {
            case "ep" -> { set("magicule", String.valueOf(Double.parseDouble(value) / 2)); set("aura", String.valueOf(Double.parseDouble(value) / 2)); }
            case "magicule" -> { player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(Double.parseDouble(value)); existence.setMagicule(Double.parseDouble(value)); }
            case "aura" -> { player.getAttribute(TensuraAttributes.MAX_AURA).setBaseValue(Double.parseDouble(value)); existence.setAura(Double.parseDouble(value)); }
            case "race" -> RaceAPI.getRaceFrom(player).setRace(BuiltInRegistries.getOrCreate(RaceAPI.getRaceRegistryKey()).get(ResourceLocation.parse(value)).createDefaultInstance());
            case "hero" -> existence.setTrueHero(Boolean.parseBoolean(value));
            case "demon_lord" -> existence.setTrueDemonLord(Boolean.parseBoolean(value));
            case "seed" -> existence.setDemonLordSeed(Boolean.parseBoolean(value));
            case "blessed" -> existence.setBlessed(Boolean.parseBoolean(value));
            default -> throw new IllegalArgumentException("unknown field " + field);
        }
        existence.markDirty();
    }

    private void summon(String[] args) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(args[0]));
        Entity e = type.create(player.level());
        Vec3 at = args.length >= 4 ? new Vec3(Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3]))
                : player.position().add(player.getLookAngle().scale(3));
        e.moveTo(at.x, at.y, at.z, 0, 0);
        player.level().addFreshEntity(e);
        System.out.println("[summon] " + args[0] + " #" + e.getId() + " at " + BlockPos.containing(at));
    }

    private void attack(String id) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(id));
        Entity target = null;
        for (Entity e : player.level().getAllEntities())
            if (e.getType() == type && e != player && (target == null || e.distanceToSqr(player) < target.distanceToSqr(player))) target = e;
        if (target == null) throw new IllegalArgumentException("no " + id + " here");
        player.attack(target);
        if (target instanceof LivingEntity l) System.out.println("[attack] " + id + " #" + target.getId() + " health " + l.getHealth());
    }

    private void quit() {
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
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            @Override public boolean shouldInformAdmins() { return true; }
        };
        return new CommandSourceStack(out, sp.position(), Vec2.ZERO, sp.serverLevel(), sp.getPermissionLevel(),
                sp.getGameProfile().getName(), sp.getDisplayName(), server, sp);
    }

    /** Posts an event on the game's bus (tests and the lines share it). */
    public static <T extends Event> T post(T event) {
        return NeoForge.EVENT_BUS.post(event);
    }
}
