// Stand-in of Minecraft 1.19.2's Minecraft (the client) for the Pack AI build: only the members the mod calls.
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;

/**
 * The game client: window (427x240 GUI at scale 2), font, current screen, level, player, toasts and
 * the client-thread task queue. The launcher creates it, sets {@code f_91073_} level,
 * {@code f_91074_} player and {@code f_91072_} game mode on join, and calls {@link #runQueued()}
 * every tick.
 */
public class Minecraft {
    private static volatile Minecraft instance;

    /** [font] */
    public final Font f_91062_ = new Font();
    /** [gameDirectory] */
    public final File f_91069_;
    /** [options] */
    public final Options f_91066_ = new Options();
    /** [gameMode] */
    @Nullable public MultiPlayerGameMode f_91072_;
    /** [level] */
    @Nullable public ClientLevel f_91073_;
    /** [player] */
    @Nullable public LocalPlayer f_91074_;
    /** [screen] */
    @Nullable public Screen f_91080_;

    /**
     * A fixed 854x480 window at GUI scale 2 in this stub, unlike Minecraft, where the size follows
     * the real window and the scale follows the options.
     */
    private final Window window = new Window(854, 480, 2.0);
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final SoundManager soundManager = new SoundManager();
    private final ToastComponent toasts = new ToastComponent();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    @Nullable private IntegratedServer singleplayerServer;

    /** Stand-in constructor: the client for a game directory; it becomes {@link #m_91087_()}. */
    public Minecraft(File gameDirectory) {
        this.f_91069_ = gameDirectory;
        instance = this;
    }

    /** [getInstance] */
    public static Minecraft m_91087_() {
        return instance;
    }

    /** [getWindow] */
    public Window m_91268_() {
        return window;
    }

    /** [getItemRenderer] */
    public ItemRenderer m_91291_() {
        return itemRenderer;
    }

    /** [getSoundManager] */
    public SoundManager m_91106_() {
        return soundManager;
    }

    /** [getToasts] */
    public ToastComponent m_91300_() {
        return toasts;
    }

    /** [getCurrentServer]: the multiplayer server joined; the stand-in joins none, so always null. */
    @Nullable
    public ServerData m_91089_() {
        return null;
    }

    /** [getSingleplayerServer]: the integrated server of a single-player world, or null. */
    @Nullable
    public IntegratedServer m_91092_() {
        return singleplayerServer;
    }

    /** Stand-in: sets (or clears) the single-player server, e.g. {@code new IntegratedServer(levelName)}. */
    public void setSingleplayerServer(@Nullable IntegratedServer server) {
        this.singleplayerServer = server;
    }

    /**
     * [setScreen]: the old screen is told it is removed; the new one (if any) is initialised at the
     * GUI size.
     */
    public void m_91152_(@Nullable Screen screen) {
        Screen old = this.f_91080_;
        if (old != null && old != screen) old.m_7861_();
        this.f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    /** Queues a task for the client thread (run by {@link #runQueued()}); safe from any thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Stand-in: runs the queued tasks, in order, on the calling (client) thread. */
    public void runQueued() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }
}
