// Stand-in for Minecraft 1.20.1's Language: en_us translations read from every assets/*/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public final class Language {
    private static Map<String, String> table;

    private Language() {
    }

    public static synchronized Map<String, String> table() {
        if (table == null) {
            table = new HashMap<>();
            // Only the en_us files of these three namespaces are read. Minecraft loads the
            // selected language for every namespace.
            for (String ns : new String[] {"auto_recipes", "minecolonies", "minecraft"}) {
                try {
                    Enumeration<URL> urls = Language.class.getClassLoader().getResources("assets/" + ns + "/lang/en_us.json");
                    while (urls.hasMoreElements()) {
                        try (InputStreamReader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                            JsonObject json = new JsonParser().parse(reader).getAsJsonObject();
                            json.entrySet().forEach(entry -> table.put(entry.getKey(), entry.getValue().getAsString()));
                        }
                    }
                } catch (Exception e) {
                    throw new IllegalStateException("lang file of " + ns, e);
                }
            }
        }
        return table;
    }

    public static boolean has(String key) { return table().containsKey(key); }

    /** The translation of key with its %s / %1$s placeholders filled, or the key itself. */
    public static String format(String key, Object... args) {
        String pattern = table().getOrDefault(key, key);
        try {
            return String.format(pattern, args);
        } catch (java.util.IllegalFormatException e) {
            return pattern;
        }
    }
}
