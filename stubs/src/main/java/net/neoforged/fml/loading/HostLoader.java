// Stand-in for NeoForge's loader: finds the mods, constructs them and fires the loading events.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import net.minecraft.server.packs.DataPacks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

/**
 * Host-internal. A mod is a class-path root holding {@code META-INF/neoforge.mods.toml}; its
 * classes annotated with {@code @Mod} or {@code @EventBusSubscriber} are found by scanning the
 * root's class files. The host is a physical client with its own server, so it loads what is
 * meant for {@link Dist#CLIENT}.
 */
public final class HostLoader {
    /** The physical side of this host. */
    public static final Dist DIST = Dist.CLIENT;
    private static final String MOD_DESC = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER_DESC = "Lnet/neoforged/fml/common/EventBusSubscriber;";

    private static List<ModContainer> loaded;

    /** Runs the whole loading sequence once per JVM; returns the loaded mods. */
    public static synchronized List<ModContainer> load() {
        if (loaded == null) loaded = loadMods();
        return loaded;
    }

    private static List<ModContainer> loadMods() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // One bus serves every mod here, so each mod's listeners see the events of all the others;
        // NeoForge gives each mod container a mod event bus of its own.
        IEventBus modBus = BusBuilder.builder().build();
        Map<String, ModContainer> containers = new LinkedHashMap<>();
        List<Class<?>> modClasses = new ArrayList<>();
        List<Class<?>> subscribers = new ArrayList<>();
        try {
            for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
                try (InputStream in = url.openStream()) {
                    Config toml = TomlFormat.instance().createParser().parse(in);
                    List<Config> mods = toml.get("mods");
                    for (Config mod : mods) {
                        String id = mod.get("modId");
                        containers.put(id, new ModContainer(id, mod.getOrElse("displayName", id)));
                    }
                }
                for (String name : classNames(url)) {
                    byte[] bytes;
                    try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
                        bytes = in.readAllBytes();
                    }
                    // Annotated classes are found by searching the raw class bytes, read as
                    // Latin-1 so each byte maps to one char, for the annotation descriptor,
                    // whereas FML parses each class file. A class that only mentions the
                    // descriptor elsewhere is still picked up here, and the annotation checks
                    // below drop it.
                    String text = new String(bytes, StandardCharsets.ISO_8859_1);
                    if (text.contains(MOD_DESC)) modClasses.add(Class.forName(name, false, loader));
                    if (text.contains(SUBSCRIBER_DESC)) subscribers.add(Class.forName(name, false, loader));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        containers.values().forEach(ModList.get()::add);

        // Classes for both sides first, then the client-only ones.
        modClasses.removeIf(c -> !c.isAnnotationPresent(Mod.class) || !onThisSide(c.getAnnotation(Mod.class).dist()));
        modClasses.sort(Comparator.comparing((Class<?> c) -> c.getAnnotation(Mod.class).dist().length == 1)
                .thenComparing(Class::getName));
        for (Class<?> modClass : modClasses) {
            ModContainer container = containers.get(modClass.getAnnotation(Mod.class).value());
            if (container == null) {
                throw new IllegalStateException("@Mod " + modClass.getName() + " names a mod id no neoforge.mods.toml declares");
            }
            construct(modClass, container, modBus);
        }
        for (Class<?> subscriber : subscribers) {
            EventBusSubscriber annotation = subscriber.getAnnotation(EventBusSubscriber.class);
            if (annotation == null || !onThisSide(annotation.value())) continue;
            if (!annotation.modid().isEmpty() && !containers.containsKey(annotation.modid())) continue;
            registerSubscriber(subscriber, modBus);
        }

        RegisterEvent.postAll(modBus);
        modBus.post(new RegisterDataMapTypesEvent());
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        Path configDir = FMLPaths.GAMEDIR.get().resolve("config");
        for (ModContainer container : containers.values()) {
            for (ModConfig config : container.getConfigs()) {
                // Server configs are loaded here at startup from the game's config folder along
                // with the others, whereas NeoForge loads them per world from that world's
                // serverconfig folder when a server starts.
                config.getSpec().load(configDir.resolve(config.getFileName()));
            }
        }
        // Setup events are posted to listeners one after another on this thread, whereas NeoForge
        // dispatches them to mods in parallel.
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new FMLClientSetupEvent());
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        DataPacks.load();
        return List.copyOf(containers.values());
    }

    private static boolean onThisSide(Dist[] dists) {
        return Arrays.asList(dists).contains(DIST);
    }

    /** Binary names of the class files under the class-path root that holds the mods file. */
    private static List<String> classNames(URL modsToml) throws IOException {
        if (modsToml.getProtocol().equals("jar")) {
            JarURLConnection connection = (JarURLConnection) modsToml.openConnection();
            connection.setUseCaches(false);
            try (JarFile jar = connection.getJarFile()) {
                return jar.stream().map(JarEntry::getName).filter(HostLoader::isClassFile)
                        .map(n -> n.substring(0, n.length() - 6).replace('/', '.')).toList();
            }
        }
        Path root;
        try {
            root = Path.of(modsToml.toURI()).getParent().getParent();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        try (Stream<Path> files = Files.walk(root)) {
            return files.map(root::relativize).map(Path::toString)
                    .filter(HostLoader::isClassFile)
                    .map(n -> n.substring(0, n.length() - 6).replace(root.getFileSystem().getSeparator(), "."))
                    .toList();
        }
    }

    /** Class files, leaving out module-info, package-info and multi-release versions. */
    private static boolean isClassFile(String path) {
        return path.endsWith(".class") && !path.contains("-");
    }

    private static void construct(Class<?> modClass, ModContainer container, IEventBus modBus) {
        // The first public constructor is taken without counting them, whereas NeoForge requires a
        // mod class to have exactly one; a class with none fails here with an index error.
        Constructor<?> constructor = modClass.getConstructors()[0];
        Object[] args = Arrays.stream(constructor.getParameterTypes()).map(type -> {
            if (type == IEventBus.class) return modBus;
            if (type == ModContainer.class) return container;
            if (type == Dist.class) return DIST;
            throw new IllegalStateException("@Mod " + modClass.getName() + " takes an unknown argument " + type.getName());
        }).toArray();
        try {
            constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each static {@code @SubscribeEvent} method listens on the mod bus when its event is an
     * {@link IModBusEvent}, else on {@link NeoForge#EVENT_BUS}.
     */
    @SuppressWarnings("unchecked")
    private static void registerSubscriber(Class<?> subscriber, IEventBus modBus) {
        for (Method method : subscriber.getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null) continue;
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalStateException("@SubscribeEvent " + method + " in an @EventBusSubscriber must be static and take one event");
            }
            Class<Event> eventType = (Class<Event>) method.getParameterTypes()[0];
            IEventBus bus = IModBusEvent.class.isAssignableFrom(eventType) ? modBus : NeoForge.EVENT_BUS;
            method.setAccessible(true);
            Consumer<Event> listener = event -> {
                try {
                    method.invoke(null, event);
                } catch (InvocationTargetException e) {
                    throw rethrow(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            };
            bus.addListener(subscribe.priority(), subscribe.receiveCanceled(), eventType, listener);
        }
    }

    private static RuntimeException rethrow(Throwable cause) {
        if (cause instanceof RuntimeException runtime) return runtime;
        if (cause instanceof Error error) throw error;
        return new IllegalStateException(cause);
    }
}
