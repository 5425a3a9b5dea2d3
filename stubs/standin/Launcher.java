// Stand-in only (no such class in Forge or Minecraft): the Pack AI build's launcher. It plays Forge
// (constructs @Mod classes, posts the lifecycle events, loads configs) and the game client (joins a
// world read from a JSON file, then runs the player's actions, one a line).
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import mezz.jei.api.IModPlugin;
import mezz.jei.standin.JeiHost;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.DrawLog;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.Registry;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RecipesUpdatedEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Usage: {@code java standin.Launcher <world.json> [actions.txt]} (actions from standard input when no
 * file is given); game dir from {@code -Dpackai.gameDir} or {@code ./run}. Tests use
 * {@link #start(Path, Path)}, {@link #run(String)} and {@link #mc()}.
 */
public final class Launcher {
    private static final String MOD_DESC = "Lnet/minecraftforge/fml/common/Mod;";

    static {
        // The host's own logging config (INFO to the console), unless one is given.
        if (System.getProperty("log4j2.configurationFile") == null && Files.exists(Path.of("stubs/standin/log4j2.xml"))) {
            System.setProperty("log4j2.configurationFile", "stubs/standin/log4j2.xml");
        }
    }
    private static final String JEI_DESC = "Lmezz/jei/api/JeiPlugin;";

    private final Minecraft mc;
    private final WorldFile world;
    private final List<KeyMapping> keys = new ArrayList<>();
    private final List<IModPlugin> jeiPlugins = new ArrayList<>();
    private final List<IEventBus> modBuses = new ArrayList<>();
    private int mouseX = -1, mouseY = -1;
    private boolean inWorld;

    private Launcher(Minecraft mc, WorldFile world) {
        this.mc = mc;
        this.world = world;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: standin.Launcher <world.json> [actions.txt]");
            System.exit(2);
        }
        Path gameDir = Path.of(System.getProperty("packai.gameDir", "run"));
        Launcher game = start(Path.of(args[0]), gameDir);
        BufferedReader in = args.length > 1 ? Files.newBufferedReader(Path.of(args[1]), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank() || line.trim().startsWith("#")) continue;
            System.out.println("> " + line.trim());
            System.out.print(game.run(line));
            System.out.flush();
        }
        if (game.inWorld) System.out.print(game.run("leave"));
        System.exit(0);
    }

    /** Starts the game: Forge constructs the mods, configs load, the setup events run, then the world is joined. */
    public static Launcher start(Path worldJson, Path gameDir) {
        try {
            Files.createDirectories(gameDir.resolve("config"));
            Files.createDirectories(gameDir.resolve("mods"));
            FMLPaths.setGameDir(gameDir);
            WorldFile world = new WorldFile(JsonParser.parseString(Files.readString(worldJson)).getAsJsonObject());
            // A fresh start in the same JVM (tests) drops the previous start's listeners and configs.
            ((EventBus) MinecraftForge.EVENT_BUS).clear();
            ModLoadingContext.get().clearConfigs();
            Launcher game = new Launcher(new Minecraft(gameDir.toFile()), world);
            game.loadMods();
            game.join();
            return game;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Minecraft mc() {
        return mc;
    }

    private void loadMods() throws IOException {
        world.register();
        for (String name : annotatedClasses()) {
            try {
                Class<?> cl = Class.forName(name, true, loader());
                var mod = cl.getAnnotation(net.minecraftforge.fml.common.Mod.class);
                if (mod != null) {
                    EventBus bus = new EventBus();
                    modBuses.add(bus);
                    FMLJavaModLoadingContext.get().setModEventBus(bus);
                    ModLoadingContext.get().setActiveModId(mod.value());
                    cl.getDeclaredConstructor().newInstance();
                    System.out.println("[launcher] constructed mod " + mod.value() + " (" + name + ")");
                } else if (cl.isAnnotationPresent(mezz.jei.api.JeiPlugin.class) && IModPlugin.class.isAssignableFrom(cl)) {
                    jeiPlugins.add((IModPlugin) cl.getDeclaredConstructor().newInstance());
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot construct " + name, e);
            }
        }
        for (ModConfig cfg : ModLoadingContext.get().registeredConfigs()) {
            cfg.getSpec().load(FMLPaths.CONFIGDIR.get().resolve(cfg.getFileName()));
        }
        RegisterKeyMappingsEvent keyEvent = new RegisterKeyMappingsEvent();
        // Each mod's bus gets the setup event in turn on this thread, while Forge dispatches
        // client setup to the mods in parallel.
        for (IEventBus bus : modBuses) bus.post(new FMLClientSetupEvent());
        for (IEventBus bus : modBuses) bus.post(keyEvent);
        keys.addAll(keyEvent.registered());
    }

    /** Joins the world: level and player, recipes then tags arrive, then JEI starts. */
    private void join() {
        RecipeManager recipes = new RecipeManager();
        recipes.m_44024_(world.recipes());
        ClientLevel level = world.level(recipes);
        LocalPlayer player = world.player(level);
        MultiPlayerGameMode gameMode = new MultiPlayerGameMode();
        gameMode.setCreative(world.creative());
        mc.setSingleplayerServer(new IntegratedServer(world.worldName()));
        mc.f_91073_ = level;
        mc.f_91074_ = player;
        mc.f_91072_ = gameMode;
        inWorld = true;
        MinecraftForge.EVENT_BUS.post(new RecipesUpdatedEvent(recipes));
        Registry.f_122827_.bindTags(world.tags());
        // The integrated server loads its data on its own thread first, then the client gets the tags.
        Thread server = new Thread(() -> MinecraftForge.EVENT_BUS.post(
                new TagsUpdatedEvent(TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD)), "Server thread");
        server.start();
        try {
            server.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        MinecraftForge.EVENT_BUS.post(new TagsUpdatedEvent(TagsUpdatedEvent.UpdateCause.CLIENT_PACKET_RECEIVED));
        JeiHost.start(mc, jeiPlugins);
        System.out.println("[launcher] joined world \"" + world.worldName() + "\": " + recipes.m_44051_().size()
                + " recipes, " + level.entities().size() + " entities");
    }

    private void leave() {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        JeiHost.stop();
        mc.m_91152_(null);
        mc.f_91073_ = null;
        mc.f_91074_ = null;
        mc.f_91072_ = null;
        mc.setSingleplayerServer(null);
        inWorld = false;
    }

    /** Runs one action line and returns what it printed. */
    public String run(String actionLine) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(buf, true, StandardCharsets.UTF_8);
        try {
            act(actionLine.trim(), out);
        } catch (RuntimeException e) {
            out.println("error: " + e);
            e.printStackTrace();
        }
        out.flush();
        return buf.toString(StandardCharsets.UTF_8);
    }

    private void act(String line, PrintStream out) {
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] w = line.split("\\s+");
        Screen screen = mc.f_91080_;
        switch (w[0]) {
            case "tick" -> {
                int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                for (int i = 0; i < n; i++) tick();
                out.println("ticked " + n);
            }
            case "key" -> {
                KeyMapping key = keys.stream().filter(k -> k.m_90860_().equals(w[1])).findFirst().orElse(null);
                if (key == null) {
                    out.println("no key mapping " + w[1] + "; known: " + keys.stream().map(KeyMapping::m_90860_).toList());
                } else {
                    press(key.key(), out);
                }
            }
            case "press" -> press(Integer.parseInt(w[1]), out);
            case "type" -> {
                String text = line.length() > 5 ? line.substring(5) : "";
                if (screen == null) {
                    out.println("no screen to type into");
                } else {
                    for (char c : text.toCharArray()) screen.m_5534_(c, 0);
                    out.println("typed " + text.length() + " chars");
                }
            }
            case "click" -> {
                mouseX = Integer.parseInt(w[1]);
                mouseY = Integer.parseInt(w[2]);
                if (screen == null) {
                    out.println("no screen to click");
                } else {
                    boolean taken = screen.m_6375_(mouseX, mouseY, 0);
                    screen.m_6348_(mouseX, mouseY, 0);
                    out.println("click " + mouseX + "," + mouseY + (taken ? " taken" : " not taken"));
                }
            }
            case "scroll" -> {
                mouseX = Integer.parseInt(w[1]);
                mouseY = Integer.parseInt(w[2]);
                if (screen == null) {
                    out.println("no screen to scroll");
                } else {
                    boolean taken = screen.m_6050_(mouseX, mouseY, Double.parseDouble(w[3]));
                    out.println("scroll " + mouseX + "," + mouseY + " " + w[3] + (taken ? " taken" : " not taken"));
                }
            }
            case "look" -> look(w, out);
            case "screen" -> {
                if (screen == null) {
                    out.println("screen: none");
                    return;
                }
                out.println("screen: " + screen.getClass().getName());
                DrawLog.clear();
                PoseStack pose = new PoseStack();
                screen.m_6305_(pose, mouseX, mouseY, 0f);
                JeiHost.renderOverlay(screen, pose);
                DrawLog.lines().forEach(l -> out.println("  " + l));
            }
            case "toasts" -> {
                List<String> shown = mc.m_91300_().shown();
                out.println("toasts: " + shown.size());
                shown.forEach(t -> out.println("  " + t));
            }
            case "leave" -> {
                if (!inWorld) {
                    out.println("not in a world");
                    return;
                }
                leave();
                out.println("left the world");
            }
            case "join" -> {
                if (inWorld) {
                    out.println("already in a world");
                    return;
                }
                join();
                out.println("joined " + world.worldName());
            }
            default -> out.println("unknown action: " + line);
        }
    }

    /** A key: to the open screen, else it clicks the key mappings bound to it (as the game's keyboard handler). */
    private void press(int code, PrintStream out) {
        Screen screen = mc.f_91080_;
        if (screen != null) {
            boolean taken = screen.m_7933_(code, 0, 0);
            out.println("key " + code + " to " + screen.getClass().getSimpleName() + (taken ? " taken" : " not taken"));
            return;
        }
        List<String> clicked = new ArrayList<>();
        for (KeyMapping k : keys) {
            if (k.key() == code) {
                k.click();
                clicked.add(k.m_90860_());
            }
        }
        out.println("key " + code + (clicked.isEmpty() ? " (no mapping)" : " clicked " + clicked));
    }

    private void look(String[] w, PrintStream out) {
        LocalPlayer p = mc.f_91074_;
        if (p == null) {
            out.println("no player");
            return;
        }
        switch (w[1]) {
            case "block" -> {
                double x = Integer.parseInt(w[2]) + 0.5, y = Integer.parseInt(w[3]) + 0.5, z = Integer.parseInt(w[4]) + 0.5;
                p.lookAt(x, y, z);
                out.println("looking at block " + w[2] + " " + w[3] + " " + w[4]);
            }
            case "entity" -> {
                Entity e = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(Integer.parseInt(w[2]));
                if (e == null) {
                    out.println("no entity " + w[2]);
                    return;
                }
                AABB box = e.m_20191_();
                p.lookAt((box.f_82288_ + box.f_82291_) / 2, (box.f_82289_ + box.f_82292_) / 2, (box.f_82290_ + box.f_82293_) / 2);
                out.println("looking at entity " + w[2]);
            }
            case "none" -> {
                p.setRot(0f, -90f);
                out.println("looking at the sky");
            }
            default -> out.println("look block X Y Z | look entity ID | look none");
        }
    }

    /** One client tick at 20 ticks a second. */
    private void tick() {
        long start = System.nanoTime();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        mc.runQueued();
        if (mc.f_91080_ != null) mc.f_91080_.m_86600_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        long left = 50_000_000L - (System.nanoTime() - start);
        if (left > 0) {
            try {
                Thread.sleep(left / 1_000_000L, (int) (left % 1_000_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : Launcher.class.getClassLoader();
    }

    /** Classes in class-path directories whose bytes name @Mod or @JeiPlugin (as FML's scan finds them). */
    private static List<String> annotatedClasses() throws IOException {
        Set<Path> roots = new LinkedHashSet<>();
        Enumeration<URL> urls = loader().getResources("");
        while (urls.hasMoreElements()) {
            URL u = urls.nextElement();
            if ("file".equals(u.getProtocol())) {
                try {
                    roots.add(Path.of(u.toURI()));
                } catch (java.net.URISyntaxException ignored) {
                    // not a plain directory
                }
            }
        }
        for (String entry : System.getProperty("java.class.path", "").split(java.io.File.pathSeparator)) {
            // Only directories on the class path are scanned, so a @Mod class inside a jar is
            // never found here, whereas FML loads mod jars from the mods folder.
            if (!entry.isEmpty() && Files.isDirectory(Path.of(entry))) roots.add(Path.of(entry).toAbsolutePath());
        }
        List<String> found = new ArrayList<>();
        for (Path root : roots) {
            try (Stream<Path> files = Files.walk(root)) {
                for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                    String bytes = new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1);
                    // A class passes when its raw bytes contain the descriptor, while FML reads
                    // the parsed annotation data. loadMods still checks the real annotation before
                    // constructing anything.
                    if (bytes.contains(MOD_DESC) || bytes.contains(JEI_DESC)) {
                        String rel = root.relativize(f).toString().replace(f.getFileSystem().getSeparator(), ".");
                        String name = rel.substring(0, rel.length() - ".class".length());
                        if (!name.startsWith("standin.") && !found.contains(name)) found.add(name);
                    }
                }
            }
        }
        // @Mod classes first, so the mods exist before their JEI plugins.
        found.sort((a, b) -> Boolean.compare(!isMod(a), !isMod(b)));
        return found;
    }

    private static boolean isMod(String name) {
        try {
            return Class.forName(name, false, loader()).isAnnotationPresent(net.minecraftforge.fml.common.Mod.class);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
