// Stand-in for NeoForge's API: fired on the mod bus so mods register their data map types.
package net.neoforged.neoforge.registries.datamaps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterDataMapTypesEvent extends Event implements IModBusEvent {
    private static final List<DataMapType<?, ?>> TYPES = new ArrayList<>();

    public RegisterDataMapTypesEvent() {
    }

    public <T, R> void register(DataMapType<R, T> type) {
        if (!TYPES.contains(type)) TYPES.add(type);
    }

    /** Host-internal: every registered type, for data-pack loading. */
    public static List<DataMapType<?, ?>> types() {
        return Collections.unmodifiableList(TYPES);
    }
}
