// Stand-in for Minecraft's API: dynamic ops over NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        // Gives an empty compound; Minecraft's NbtOps gives the end tag here.
        return new CompoundTag();
    }

    @Override
    public Tag createNumeric(Number value) {
        // Keeps the number's own type, and turns other whole values below 2^53 in size into int or
        // long tags (a BigDecimal 5 gives an int tag); Minecraft's NbtOps makes a double tag from
        // every number.
        if (value instanceof Integer i) return IntTag.valueOf(i);
        if (value instanceof Long l) return LongTag.valueOf(l);
        if (value instanceof Double d) return DoubleTag.valueOf(d);
        if (value instanceof Byte b) return ByteTag.valueOf(b);
        // Other numbers (e.g. parsed from JSON): whole numbers stay whole.
        double d = value.doubleValue();
        if (d == Math.rint(d) && Math.abs(d) < 0x1p53) {
            long l = (long) d;
            return l == (int) l ? IntTag.valueOf((int) l) : LongTag.valueOf(l);
        }
        return DoubleTag.valueOf(d);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    /** A non-empty list of ints becomes an int array, like stored UUIDs. */
    @Override
    public Tag createList(List<Tag> values) {
        if (!values.isEmpty() && values.stream().allMatch(t -> t instanceof IntTag)) {
            return new IntArrayTag(values.stream().mapToInt(t -> ((IntTag) t).getAsInt()).toArray());
        }
        ListTag list = new ListTag();
        list.addAll(values);
        return list;
    }

    @Override
    public Tag createMap(Map<String, Tag> values) {
        CompoundTag tag = new CompoundTag();
        values.forEach(tag::put);
        return tag;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        if (input instanceof NumericTag n) return DataResult.success(n.getAsNumber());
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        if (input instanceof StringTag s) return DataResult.success(s.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(Tag input) {
        if (input instanceof NumericTag n) return DataResult.success(n.getAsByte() != 0);
        return DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public DataResult<List<Tag>> getList(Tag input) {
        if (input instanceof ListTag list) return DataResult.success(new ArrayList<>(list));
        if (input instanceof IntArrayTag array) {
            List<Tag> out = new ArrayList<>();
            for (int v : array.getAsIntArray()) out.add(IntTag.valueOf(v));
            return DataResult.success(out);
        }
        if (input instanceof ByteArrayTag array) {
            List<Tag> out = new ArrayList<>();
            for (byte v : array.getAsByteArray()) out.add(ByteTag.valueOf(v));
            return DataResult.success(out);
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (input instanceof CompoundTag compound) {
            Map<String, Tag> out = new LinkedHashMap<>();
            for (String key : compound.getAllKeys()) out.put(key, compound.get(key));
            return DataResult.success(out);
        }
        return DataResult.error(() -> "Not a map: " + input);
    }
}
