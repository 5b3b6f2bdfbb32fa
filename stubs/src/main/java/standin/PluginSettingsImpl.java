/* Stand-in for the Jira host (stubs/): global plug-in settings kept in <home>/plugin-settings.json, read and written on each call. */
package standin;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class PluginSettingsImpl implements PluginSettingsFactory, PluginSettings {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
    private final File file;

    public PluginSettingsImpl(File home) {
        this.file = new File(home, "plugin-settings.json");
    }

    public PluginSettings createGlobalSettings() {
        return this;
    }

    public synchronized Object get(String key) {
        return read().get(key);
    }

    public synchronized Object put(String key, Object value) {
        Map<String, Object> settings = read();
        Object old = value == null ? settings.remove(key) : settings.put(key, value);
        write(settings);
        return old;
    }

    private Map<String, Object> read() {
        if (!file.isFile()) {
            return new LinkedHashMap<>();
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            // Values come back as Gson rebuilds them from JSON (strings, lists, maps), so a
            // Properties that was put returns as a map, unlike SAL, which returns a Properties.
            Map<String, Object> settings = GSON.fromJson(reader, new TypeToken<LinkedHashMap<String, Object>>() { }.getType());
            return settings == null ? new LinkedHashMap<>() : settings;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void write(Map<String, Object> settings) {
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            GSON.toJson(settings, writer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
