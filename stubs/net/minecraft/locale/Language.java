// Stand-in of Minecraft 1.19.2's Language for the Pack AI build: en_us texts from every
// assets/*/lang/en_us.json on the class path, plus names the launcher registers from the world file.
package net.minecraft.locale;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class Language {
    private static volatile Language instance;

    private final Map<String, String> texts = new ConcurrentHashMap<>();

    /** getInstance: loads the class path's en_us files on first use. */
    public static Language m_128107_() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    Language fresh = new Language();
                    fresh.loadClassPath();
                    instance = fresh;
                }
                l = instance;
            }
        }
        return l;
    }

    /** getOrDefault: the text of a key, or the key itself. */
    public String m_6834_(String key) {
        return texts.getOrDefault(key, key);
    }

    /** Stand-in: the launcher adds names (items, blocks, entities, fluids) the world defines. */
    public static void register(String key, String text) {
        m_128107_().texts.put(key, text);
    }

    /**
     * Reads en_us from every namespace on the class path; the game's default language reads only
     * the minecraft namespace file, and resource packs add the rest on the client.
     */
    private void loadClassPath() {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) cl = Language.class.getClassLoader();
            Enumeration<URL> roots = cl.getResources("assets");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    Path dir = Path.of(url.toURI());
                    try (Stream<Path> namespaces = Files.list(dir)) {
                        for (Path ns : (Iterable<Path>) namespaces::iterator) {
                            Path lang = ns.resolve("lang").resolve("en_us.json");
                            if (Files.isRegularFile(lang)) {
                                try (InputStream in = Files.newInputStream(lang)) {
                                    read(in);
                                }
                            }
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    jar.stream()
                            .filter(e -> e.getName().matches("assets/[^/]+/lang/en_us\\.json"))
                            .forEach(e -> {
                                try (InputStream in = jar.getInputStream(e)) {
                                    read(in);
                                } catch (Exception ignored) {
                                    // an unreadable file is skipped, as the game skips a broken pack file
                                }
                            });
                }
            }
        } catch (Exception e) {
            System.err.println("[Language stand-in] lang files not loaded: " + e);
        }
    }

    private void read(InputStream in) {
        JsonElement root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        if (!root.isJsonObject()) return;
        JsonObject obj = root.getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
            // Non-primitive values are skipped and format codes are kept as written; the game
            // rejects such values and rewrites codes such as %d to %s.
            if (e.getValue().isJsonPrimitive()) texts.put(e.getKey(), e.getValue().getAsString());
        }
    }
}
