// Stand-in for Minecraft's API: data-pack loading of every data/<ns>/... JSON on the class path (tags, data maps, recipes).
package net.minecraft.server.packs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DataPacks {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataPacks.class);
    private static RecipeManager recipes = new RecipeManager(List.of());

    /** The recipes of the last load (none before it). */
    public static RecipeManager recipeManager() {
        return recipes;
    }

    /** Reads every data/... JSON on the class path: tags, then data maps, then recipes. */
    public static void load() {
        // The vanilla recipe type and serializers register when their classes initialise.
        List.of(RecipeType.CRAFTING, RecipeSerializer.SHAPED_RECIPE, RecipeSerializer.SHAPELESS_RECIPE);
        Map<String, JsonElement> files = readFiles();
        for (Registry<?> registry : BuiltInRegistries.ALL) registry.clearPackData();
        for (Registry<?> registry : BuiltInRegistries.ALL) loadTags(registry, files);
        for (DataMapType<?, ?> type : RegisterDataMapTypesEvent.types()) loadDataMap(type, files);
        recipes = new RecipeManager(loadRecipes(files));
        LOGGER.info("Loaded {} data files, {} recipes", files.size(), recipes.getRecipes().size());
    }

    /** "data/<ns>/<rest>.json" -> parsed JSON, for every such file in class path directories and jars. */
    private static Map<String, JsonElement> readFiles() {
        // Files with the same path in two class path roots do not merge here as Minecraft merges
        // tags from several packs: the one read later replaces the earlier one.
        Map<String, JsonElement> files = new TreeMap<>();
        try {
            Enumeration<URL> roots = DataPacks.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("file")) {
                    Path dir = Paths.get(root.toURI());
                    try (Stream<Path> walk = Files.walk(dir)) {
                        for (Path file : walk.filter(p -> p.toString().endsWith(".json")).toList()) {
                            String name = "data/" + dir.relativize(file).toString().replace('\\', '/');
                            try (InputStream in = Files.newInputStream(file)) {
                                files.put(name, parse(in));
                            }
                        }
                    }
                } else if (root.getProtocol().equals("jar")) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry entry = entries.nextElement();
                        if (entry.getName().startsWith("data/") && entry.getName().endsWith(".json")) {
                            try (InputStream in = jar.getInputStream(entry)) {
                                files.put(entry.getName(), parse(in));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return files;
    }

    private static JsonElement parse(InputStream in) {
        return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /** Files "data/<ns>/<folder>/<path>.json" keyed by the id ns:path. */
    private static Map<ResourceLocation, JsonElement> under(Map<String, JsonElement> files, String folder) {
        Map<ResourceLocation, JsonElement> out = new LinkedHashMap<>();
        files.forEach((name, json) -> {
            String[] parts = name.split("/", 3);
            if (parts.length == 3 && parts[2].startsWith(folder + "/")) {
                String path = parts[2].substring(folder.length() + 1, parts[2].length() - ".json".length());
                out.put(ResourceLocation.fromNamespaceAndPath(parts[1], path), json);
            }
        });
        return out;
    }

    // Tags: data/<ns>/tags/<registry>/<name>.json, "values": ["id", "#tag", {"id": ..., "required": false}].

    private static <T> void loadTags(Registry<T> registry, Map<String, JsonElement> files) {
        Map<ResourceLocation, JsonElement> raw = under(files, "tags/" + registry.key().location().getPath());
        Map<ResourceLocation, List<Holder<T>>> resolved = new LinkedHashMap<>();
        for (ResourceLocation id : raw.keySet()) resolveTag(registry, id, raw, resolved, new HashSet<>());
        resolved.forEach((id, members) -> registry.bindTag(TagKey.create(registry.key(), id), members));
    }

    private static <T> List<Holder<T>> resolveTag(Registry<T> registry, ResourceLocation id, Map<ResourceLocation, JsonElement> raw,
                                                  Map<ResourceLocation, List<Holder<T>>> resolved, Set<ResourceLocation> visiting) {
        List<Holder<T>> done = resolved.get(id);
        if (done != null) return done;
        Set<Holder<T>> members = new LinkedHashSet<>();
        JsonElement json = raw.get(id);
        if (json != null && visiting.add(id)) {
            // A "replace" flag in the tag file is never read in this stub, unlike Minecraft, which
            // honours it.
            for (JsonElement value : json.getAsJsonObject().getAsJsonArray("values")) {
                String entry = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                if (entry.startsWith("#")) {
                    members.addAll(resolveTag(registry, ResourceLocation.parse(entry.substring(1)), raw, resolved, visiting));
                } else {
                    // Unlike Minecraft, where an unknown required entry makes the tag fail to
                    // load, this stub only logs the entry at debug level and leaves it out,
                    // whatever its "required" flag says.
                    registry.getHolder(ResourceLocation.parse(entry)).ifPresentOrElse(members::add,
                            () -> LOGGER.debug("Tag {} names unknown entry {}", id, entry));
                }
            }
        }
        List<Holder<T>> list = List.copyOf(members);
        resolved.put(id, list);
        return list;
    }

    // Data maps: data/<ns>/data_maps/<registry>/<name>.json, "values": {"id" or "#tag": value}.

    private static <R, T> void loadDataMap(DataMapType<R, T> type, Map<String, JsonElement> files) {
        Registry<R> registry = BuiltInRegistries.byKey(type.registryKey());
        String name = "data/" + type.id().getNamespace() + "/data_maps/" + registry.key().location().getPath()
                + "/" + type.id().getPath() + ".json";
        JsonElement json = files.get(name);
        if (json == null) return;
        // Only the "values" object is read; NeoForge's "replace" and "remove" keys have no effect
        // in this stub.
        JsonObject values = json.getAsJsonObject().getAsJsonObject("values");
        if (values == null) return;
        for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
            T value = type.codec().parse(JsonOps.INSTANCE, entry.getValue()).getOrThrow();
            String key = entry.getKey();
            if (key.startsWith("#")) {
                TagKey<R> tag = TagKey.create(type.registryKey(), ResourceLocation.parse(key.substring(1)));
                for (Holder<R> holder : registry.getTagOrEmpty(tag)) registry.bindData(type, (Holder.Reference<R>) holder, value);
            } else {
                registry.getHolder(ResourceLocation.parse(key)).ifPresentOrElse(holder -> registry.bindData(type, holder, value),
                        () -> LOGGER.debug("Data map {} names unknown entry {}", type.id(), key));
            }
        }
    }

    // Recipes: data/<ns>/recipe/<path>.json, decoded by the serializer its "type" names.

    private static List<RecipeHolder<?>> loadRecipes(Map<String, JsonElement> files) {
        RegistryOps<JsonElement> ops = RegistryAccess.EMPTY.createSerializationContext(JsonOps.INSTANCE);
        List<RecipeHolder<?>> out = new ArrayList<>();
        under(files, "recipe").forEach((id, json) -> {
            try {
                ResourceLocation type = ResourceLocation.parse(json.getAsJsonObject().get("type").getAsString());
                RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(type);
                if (serializer == null) {
                    LOGGER.warn("Recipe {} has unknown type {}", id, type);
                    return;
                }
                Recipe<?> recipe = serializer.codec().codec().parse(ops, json).getOrThrow();
                out.add(new RecipeHolder<>(id, recipe));
            } catch (RuntimeException e) {
                LOGGER.warn("Skipping recipe {}: {}", id, e.toString());
            }
        });
        return out;
    }
}
