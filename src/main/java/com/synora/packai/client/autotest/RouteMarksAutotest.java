/*
 * Runs route-mark checks for single items against the obtain graph and appends one JSON row per
 * case to a caller-owned list, rewriting packai/autotest/route-marks.json under the game directory
 * after each row. recordCase runs a case at once when the graph is ready; otherwise it requests a
 * rebuild and queues the case, and tickPending must then be called every client tick to drain the
 * queue by committing or timing out. Each case computes paths, saves and reloads the first path,
 * then injects mark items into JEI bookmarks and EMI favorites and clears them, hashing bookmark
 * files along the way. The pending queue and both bridges are static and shared by every call.
 */
package com.synora.packai.client.autotest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.synora.packai.PackAiMod;
import com.synora.packai.client.emi.EmiFavoriteBridge;
import com.synora.packai.client.jei.JeiBookmarkBridge;
import com.synora.packai.client.routes.ItemManagerBridge;
import com.synora.packai.client.routes.RouteStore;
import com.synora.packai.client.routes.RouteStoreCodec;
import com.synora.packai.logic.ObtainGraphRuntime;
import com.synora.packai.logic.ObtainPathService;
import com.synora.packai.logic.ObtainPaths;
import com.synora.packai.logic.RouteMarks;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class RouteMarksAutotest {

    /**
     * Pretty-prints and turns off HTML escaping, so characters such as < and = are written
     * literally in the artifact.
     */
    private static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .setPrettyPrinting()
            .create();
    // 兩個書籤橋接器終生共用一份。
    private static final JeiBookmarkBridge JEI = new JeiBookmarkBridge();
    private static final EmiFavoriteBridge EMI = new EmiFavoriteBridge();

    /**
     * obtain graph 未 ready 時每個 case 最多等待多少 client tick（約 60 秒）。
     */
    private static final int GRAPH_READY_MAX_TICKS = 1200;

    /**
     * 待算 case 佇列:graph 未 ready 時登記,{@link #tickPending} 每 client tick 輪詢,
     * ready 後補做 runRouteMarks 並寫檔;逾時則寫 graphReady=false row。
     */
    private static final List<PendingCase> pending = new ArrayList<>();

    /**
     * Caps how many matching bookmark files jeiConfigHash reads: only the first 2000 paths in
     * sorted order count.
     */
    private static final int JEI_BOOKMARK_SCAN_LIMIT = 2000;

    private RouteMarksAutotest() {
    }

    /**
     * 在 graph ready 時立即跑 runRouteMarks 落檔;否則登記 pending,等 {@link #tickPending} 補做。
     * null item 以空字串處理。
     */
    public static void recordCase(Minecraft mc, List<JsonObject> artifact, String caseId, String itemId) {
        String item = itemId == null ? "" : itemId;
        if (ObtainGraphRuntime.INSTANCE.ready()) {
            commitCase(mc, artifact, caseId, item);
            return;
        }
        // graph 未 ready:請求 rebuild 後排入 pending。
        ObtainGraphRuntime.INSTANCE.requestClientRebuildIfNeeded();
        // The caller's artifact list is stored by reference, so a deferred row lands in that same
        // list and the whole list is written again later.
        pending.add(new PendingCase(mc, artifact, caseId, item));
    }

    /**
     * 每 client tick 呼叫:graph ready → 補做 runRouteMarks + 寫檔後移除;
     * 超過 1200 tick 仍未 ready → 寫 graphReady=false row 後移除。
     */
    public static void tickPending() {
        if (pending.isEmpty()) {
            return;
        }
        List<PendingCase> done = new ArrayList<>();
        // Readiness is checked again for each case, so once the graph becomes ready every
        // remaining case commits in the same tick, each one rewriting the file.
        for (PendingCase p : pending) {
            if (ObtainGraphRuntime.INSTANCE.ready()) {
                commitCase(p.mc, p.artifact, p.caseId, p.itemId);
                done.add(p);
                continue;
            }
            p.ticksWaited++;
            if (p.ticksWaited >= GRAPH_READY_MAX_TICKS) {
                // The timeout row has the same fields as the not-ready branch of runRouteMarks, so
                // readers see one row shape.
                p.artifact.add(graphNotReadyRow(p.caseId, p.itemId));
                writeArtifact(p.mc, p.artifact);
                done.add(p);
            }
        }
        // Finished cases are removed only after the loop, so the pending list is not changed while
        // it is being iterated.
        pending.removeAll(done);
    }

    /** 單 case 跑 runRouteMarks 並寫入 packai/autotest/route-marks.json。 */
    private static void commitCase(Minecraft mc, List<JsonObject> artifact, String caseId, String itemId) {
        artifact.add(runRouteMarks(mc, caseId, itemId));
        writeArtifact(mc, artifact);
    }

    private static JsonObject graphNotReadyRow(String caseId, String itemId) {
        JsonObject o = new JsonObject();
        o.addProperty("case", caseId == null ? "" : caseId);
        o.addProperty("item", itemId);
        o.add("error", JsonNull.INSTANCE);
        o.addProperty("graphReady", false);
        o.addProperty("paths", 0);
        o.addProperty("steps", 0);
        o.addProperty("saved", false);
        return o;
    }

    /** graph 未 ready 時的 case 暫存。 */
    private static final class PendingCase {
        final Minecraft mc;
        final List<JsonObject> artifact;
        final String caseId;
        final String itemId;
        int ticksWaited;
        PendingCase(Minecraft mc, List<JsonObject> artifact, String caseId, String itemId) {
            this.mc = mc;
            this.artifact = artifact;
            this.caseId = caseId;
            this.itemId = itemId;
        }
    }

    /**
     * Builds one result row and never throws: graph readiness, path count, first-path step count,
     * save round-trip, the JEI inject/order/clear results with file hashes, and the EMI
     * inject/clear counts. Later fields appear only if the earlier stages succeed.
     */
    static JsonObject runRouteMarks(Minecraft mc, String caseId, String itemId) {
        JsonObject o = new JsonObject();
        o.addProperty("case", caseId == null ? "" : caseId);
        o.addProperty("item", itemId);
        o.add("error", JsonNull.INSTANCE);
        try {
            boolean graphReady = ObtainGraphRuntime.INSTANCE.ready();
            o.addProperty("graphReady", graphReady);
            if (!graphReady) {
                o.addProperty("paths", 0);
                o.addProperty("steps", 0);
                o.addProperty("saved", false);
                return o;
            }
            // Only the first returned path is counted for steps and saved; all paths feed the
            // bookmark stacks below.
            ObtainPathService.Result r = ObtainPathService.compute(itemId, "en_us", 400);
            int pathCount = r.paths() == null ? 0 : r.paths().size();
            o.addProperty("paths", pathCount);
            if (pathCount == 0) {
                // 無路線:steps=0、不存檔。
                o.addProperty("steps", 0);
                o.addProperty("saved", false);
                return o;
            }
            ObtainPaths.Path path = r.paths().get(0);
            int steps = path.steps() == null ? 0 : path.steps().size();
            o.addProperty("steps", steps);

            // ---- save：fromPath → store.save → load → 是否出現 ----
            RouteStoreCodec.SavedRoute sr = RouteStoreCodec.fromPath(itemId, Instant.now().toString(),
                    RouteStore.modsStamp(), path);
            RouteStore.save(sr);
            boolean saved = false;
            // saved is true if any reloaded route has this item id, which includes a route stored
            // for the same item before this run. itemId must be non-null here; recordCase turns
            // null into an empty string.
            for (RouteStoreCodec.SavedRoute loaded : RouteStore.load()) {
                if (loaded != null && itemId.equals(loaded.itemId())) {
                    saved = true;
                    break;
                }
            }
            o.addProperty("saved", saved);

            // ---- ji：JEI 書籤注入 → 順序比對 → 清除，前後比對檔案 hash ----
            List<ItemStack> stacks = stacksFromMarks(r.paths());
            Path gameDir = gameDir(mc);
            // Hashes are taken before injection, after injection and after clearing, so comparing
            // the three shows whether inject and clear changed bookmark files on disk.
            String hashBefore = jeiConfigHash(gameDir);
            int injected = JEI.inject(stacks);
            List<String> jeiTraceLines = JeiBookmarkBridge.trace();
            String hashAfterInject = jeiConfigHash(gameDir);
            List<String> expectedUids = expectedUids(stacks);
            // The order is read before clear() runs, while the injected bookmarks are still
            // present.
            boolean orderMatches = orderMatches(expectedUids, JEI.currentOrder());
            int cleared = JEI.clear();
            String hashAfterClear = jeiConfigHash(gameDir);

            JsonObject ji = new JsonObject();
            ji.addProperty("profile", JeiBookmarkBridge.profileCode());
            ji.addProperty("capability", JEI.capability().name());
            ji.addProperty("injected", injected);
            ji.addProperty("orderMatches", orderMatches);
            ji.addProperty("cleared", cleared);
            ji.addProperty("fileHashBefore", hashBefore);
            ji.addProperty("fileHashAfterInject", hashAfterInject);
            ji.addProperty("fileHashAfterClear", hashAfterClear);
            JsonArray jeiTrace = new JsonArray();
            // Keeps at most the first 40 trace lines, so the row stays small.
            int traceLimit = Math.min(jeiTraceLines.size(), 40);
            for (int i = 0; i < traceLimit; i++) {
                jeiTrace.add(jeiTraceLines.get(i));
            }
            ji.add("jeiTrace", jeiTrace);
            o.add("ji", ji);

            // ---- emi：同一組 stacks 走 EMI 橋接 ----
            JsonObject emi = new JsonObject();
            ItemManagerBridge.Capability emiCap = EMI.capability();
            emi.addProperty("capability", emiCap.name());
            // With no EMI capability, nothing is injected and both counts are recorded as 0.
            if (emiCap == ItemManagerBridge.Capability.NONE) {
                emi.addProperty("injected", 0);
                emi.addProperty("cleared", 0);
            } else {
                int emiInjected = EMI.inject(stacks);
                int emiCleared = EMI.clear();
                emi.addProperty("injected", emiInjected);
                emi.addProperty("cleared", emiCleared);
            }
            o.add("emi", emi);
        } catch (Throwable t) {
            // 單 case 隔離:任一步丟例外只寫入本 row 的 error 欄。
            o.addProperty("error", errorText(t));
        }
        return o;
    }

    /**
     * Turns route marks into at most 12 stacks of one item each, one per distinct item in mark
     * order. For example, marks A, B, A, null, C give stacks A, B, C.
     */
    private static List<ItemStack> stacksFromMarks(List<ObtainPaths.Path> paths) {
        RouteMarks.Result marks = RouteMarks.build(paths);
        Set<Item> seen = new LinkedHashSet<>();
        List<ItemStack> stacks = new ArrayList<>();
        for (RouteMarks.Mark mark : marks.marks()) {
            if (mark == null || mark.item() == null || !seen.add(mark.item())) {
                continue;
            }
            stacks.add(new ItemStack(mark.item()));
            if (stacks.size() >= 12) {
                break;
            }
        }
        return stacks;
    }

    /** 每個非空 stack 對應的 JEI uid，維持 stacks 原序。 */
    private static List<String> expectedUids(List<ItemStack> stacks) {
        List<String> out = new ArrayList<>();
        for (ItemStack stack : stacks) {
            // Stacks that are null or rejected by the stack check are skipped, so the expected
            // list can be shorter than the stacks that were injected.
            if (stack == null || stack.m_41619_()) {
                continue;
            }
            out.add(JeiBookmarkBridge.uid(stack));
        }
        return out;
    }

    /**
     * 收藏順序比對：把 {@code currentOrder} 依 {@code expected} uid 集合過濾後須與 {@code expected} 完全相等
     * （相同 uid 順序）。{@code expected} 為空時視為吻合。
     */
    private static boolean orderMatches(List<String> expected, List<String> currentOrder) {
        if (expected.isEmpty()) {
            return true;
        }
        Set<String> want = new HashSet<>(expected);
        List<String> filtered = new ArrayList<>();
        for (String id : currentOrder) {
            if (want.contains(id)) {
                filtered.add(id);
            }
        }
        return filtered.equals(expected);
    }

    /**
     * 只對遊戲目錄下的 bookmarks.json / bookmarks.ini 檔取 hash：每個檔 path + size + sha1，
     * 排序後 join 再 sha1 取前 16 hex；找不到檔時回 "absent"。
     */
    static String jeiConfigHash(Path gameDir) {
        if (gameDir == null) {
            return "absent";
        }
        List<String> segments = new ArrayList<>();
        // Walks the whole game directory tree recursively; try-with-resources closes the walk
        // stream.
        try (Stream<Path> walk = Files.walk(gameDir)) {
            // 只收 bookmarks.json / bookmarks.ini；最多 2000 個檔。
            List<Path> files = walk
                    .filter(Files::isRegularFile)
                    .filter(p -> {
                        String name = p.getFileName().toString();
                        return "bookmarks.json".equals(name) || "bookmarks.ini".equals(name);
                    })
                    .sorted()
                    .limit(JEI_BOOKMARK_SCAN_LIMIT)
                    .toList();
            for (Path file : files) {
                // Backslashes are turned into slashes, so the same file gives the same segment
                // whatever the platform separator.
                String relPath = gameDir.relativize(file).toString().replace('\\', '/');
                // Each segment reads relPath:size:sha1hex, for example
                // config/bookmarks.ini:120:<40 hex chars>.
                long size = Files.size(file);
                String fileSha = sha1Hex(Files.readAllBytes(file));
                segments.add(relPath + ":" + size + ":" + fileSha);
            }
        } catch (IOException e) {
            // 讀取失敗只記 debug，以已收集的部分計算。
            PackAiMod.LOGGER.debug("[packai-autotest] jei bookmark hash skip {}", gameDir, e);
        }
        if (segments.isEmpty()) {
            return "absent";
        }
        // Sorting by the full segment text makes the digest independent of the order in which the
        // files were listed.
        segments.sort(Comparator.naturalOrder());
        return digestSegments(segments);
    }

    /**
     * A SHA-1 hex digest is 40 characters, so this returns the first 16 hex characters of the hash
     * of the newline-joined segments.
     */
    private static String digestSegments(List<String> segments) {
        if (segments.isEmpty()) {
            return "absent";
        }
        String joined = String.join("\n", segments);
        String full = sha1Hex(joined.getBytes(StandardCharsets.UTF_8));
        return full.length() <= 16 ? full : full.substring(0, 16);
    }

    private static String sha1Hex(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            return HexFormat.of().formatHex(md.digest(data));
        } catch (NoSuchAlgorithmException e) {
            // If SHA-1 is unavailable, a fixed 16-character string of zeros is returned instead of
            // throwing.
            return "0000000000000000";
        }
    }

    /**
     * Writes every row collected so far each time, not just the newest one. Writing a temporary
     * file and then making an atomic replacing move means the destination holds either the old or
     * the new full array. With no game directory it silently does nothing, and IO failures,
     * including a filesystem without atomic move support, are only logged.
     */
    static void writeArtifact(Minecraft mc, List<JsonObject> rows) {
        Path dir = gameDir(mc);
        if (dir == null) {
            return;
        }
        Path autotest = dir.resolve("packai").resolve("autotest");
        Path dest = autotest.resolve("route-marks.json");
        JsonArray arr = new JsonArray();
        for (JsonObject row : rows) {
            arr.add(row);
        }
        String body = GSON.toJson(arr);
        try {
            Files.createDirectories(autotest);
            Path tmp = autotest.resolve("route-marks.json.tmp");
            Files.writeString(tmp, body, StandardCharsets.UTF_8);
            Files.move(tmp, dest, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException t) {
            PackAiMod.LOGGER.warn("[packai-autotest] route-marks.json write 失敗", t);
        }
    }

    /**
     * Returns null when the client or its directory field is null; callers treat that as absent or
     * skip writing.
     */
    private static Path gameDir(Minecraft mc) {
        if (mc != null && mc.f_91069_ != null) {
            return mc.f_91069_.toPath();
        }
        return null;
    }

    /**
     * For example, an IllegalStateException with message "x" gives "IllegalStateException: x", and
     * a null or blank message gives just the simple class name.
     */
    private static String errorText(Throwable t) {
        String name = t.getClass().getSimpleName();
        String msg = t.getMessage();
        if (msg == null || msg.isBlank()) {
            return name;
        }
        return name + ": " + msg;
    }
}
