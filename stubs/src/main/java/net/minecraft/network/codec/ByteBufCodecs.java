// Stand-in of the host's API for this project: not the real host.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Codecs for plain values. Variable-length numbers take 7 bits a byte, low bits first. A tag is
 * its kind as a byte, then its value; lists and compounds give their size first.
 */
public final class ByteBufCodecs {
    private ByteBufCodecs() {
    }

    public static final StreamCodec<ByteBuf, Boolean> BOOL = new StreamCodec<>() {
        @Override
        public Boolean decode(ByteBuf buffer) {
            return buffer.readBoolean();
        }

        @Override
        public void encode(ByteBuf buffer, Boolean value) {
            buffer.writeBoolean(value);
        }
    };

    public static final StreamCodec<ByteBuf, Float> FLOAT = new StreamCodec<>() {
        @Override
        public Float decode(ByteBuf buffer) {
            return buffer.readFloat();
        }

        @Override
        public void encode(ByteBuf buffer, Float value) {
            buffer.writeFloat(value);
        }
    };

    public static final StreamCodec<ByteBuf, Double> DOUBLE = new StreamCodec<>() {
        @Override
        public Double decode(ByteBuf buffer) {
            return buffer.readDouble();
        }

        @Override
        public void encode(ByteBuf buffer, Double value) {
            buffer.writeDouble(value);
        }
    };

    public static final StreamCodec<ByteBuf, Long> VAR_LONG = new StreamCodec<>() {
        @Override
        public Long decode(ByteBuf buffer) {
            long value = 0;
            int shift = 0;
            byte b;
            do {
                if (shift >= 70) {
                    throw new IllegalArgumentException("variable-length number too long");
                }
                b = buffer.readByte();
                value |= (long) (b & 0x7F) << shift;
                shift += 7;
            } while ((b & 0x80) != 0);
            return value;
        }

        @Override
        public void encode(ByteBuf buffer, Long value) {
            long v = value;
            while ((v & ~0x7FL) != 0) {
                buffer.writeByte((int) (v & 0x7F) | 0x80);
                v >>>= 7;
            }
            buffer.writeByte((int) v);
        }
    };

    /**
     * Unlike the real VAR_INT, which throws once a number runs past five bytes, this one reads up
     * to ten bytes and keeps the low 32 bits; writing goes through the unsigned long, so a
     * negative int still takes five bytes, as in the real one.
     */
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = VAR_LONG.map(Long::intValue, Integer::toUnsignedLong);

    /** A byte count as a VAR_INT, then the UTF-8 bytes. */
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = new StreamCodec<>() {
        @Override
        public String decode(ByteBuf buffer) {
            // No length limit is checked here, while the real STRING_UTF8 rejects a string of more
            // than 32767 characters.
            int length = VAR_INT.decode(buffer);
            return buffer.readCharSequence(length, StandardCharsets.UTF_8).toString();
        }

        @Override
        public void encode(ByteBuf buffer, String value) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            VAR_INT.encode(buffer, bytes.length);
            buffer.writeBytes(bytes);
        }
    };

    /**
     * The layout written here is not the real binary NBT: list and compound sizes are VAR_INTs,
     * lists carry no element kind, compounds have no end marker, strings are plain UTF-8 and no
     * size quota is applied, so only this stub can read these bytes back.
     */
    public static final StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = new StreamCodec<>() {
        @Override
        public CompoundTag decode(ByteBuf buffer) {
            return (CompoundTag) readTag(buffer);
        }

        @Override
        public void encode(ByteBuf buffer, CompoundTag value) {
            writeTag(buffer, value);
        }
    };

    private static void writeTag(ByteBuf buffer, Tag tag) {
        switch (tag) {
            case ByteTag t -> buffer.writeByte(1).writeByte(t.value());
            case IntTag t -> buffer.writeByte(3).writeInt(t.value());
            case LongTag t -> buffer.writeByte(4).writeLong(t.value());
            case FloatTag t -> buffer.writeByte(5).writeFloat(t.value());
            case DoubleTag t -> buffer.writeByte(6).writeDouble(t.value());
            case StringTag t -> {
                buffer.writeByte(8);
                STRING_UTF8.encode(buffer, t.value());
            }
            case ListTag t -> {
                buffer.writeByte(9);
                VAR_INT.encode(buffer, t.size());
                t.forEach(element -> writeTag(buffer, element));
            }
            case CompoundTag t -> {
                buffer.writeByte(10);
                VAR_INT.encode(buffer, t.keySet().size());
                for (String key : t.keySet()) {
                    STRING_UTF8.encode(buffer, key);
                    writeTag(buffer, t.get(key));
                }
            }
            case IntArrayTag t -> {
                buffer.writeByte(11);
                VAR_INT.encode(buffer, t.getAsIntArray().length);
                for (int v : t.getAsIntArray()) {
                    buffer.writeInt(v);
                }
            }
            case LongArrayTag t -> {
                buffer.writeByte(12);
                VAR_INT.encode(buffer, t.getAsLongArray().length);
                for (long v : t.getAsLongArray()) {
                    buffer.writeLong(v);
                }
            }
            default -> throw new IllegalArgumentException("Unknown tag: " + tag);
        }
    }

    private static Tag readTag(ByteBuf buffer) {
        byte kind = buffer.readByte();
        return switch (kind) {
            case 1 -> ByteTag.valueOf(buffer.readByte());
            case 3 -> IntTag.valueOf(buffer.readInt());
            case 4 -> LongTag.valueOf(buffer.readLong());
            case 5 -> FloatTag.valueOf(buffer.readFloat());
            case 6 -> DoubleTag.valueOf(buffer.readDouble());
            case 8 -> StringTag.valueOf(STRING_UTF8.decode(buffer));
            case 9 -> {
                ListTag list = new ListTag();
                for (int i = VAR_INT.decode(buffer); i > 0; i--) {
                    list.add(readTag(buffer));
                }
                yield list;
            }
            case 10 -> {
                CompoundTag compound = new CompoundTag();
                for (int i = VAR_INT.decode(buffer); i > 0; i--) {
                    String key = STRING_UTF8.decode(buffer);
                    compound.put(key, readTag(buffer));
                }
                yield compound;
            }
            case 11 -> {
                int[] data = new int[VAR_INT.decode(buffer)];
                for (int i = 0; i < data.length; i++) {
                    data[i] = buffer.readInt();
                }
                yield new IntArrayTag(data);
            }
            case 12 -> {
                long[] data = new long[VAR_INT.decode(buffer)];
                for (int i = 0; i < data.length; i++) {
                    data[i] = buffer.readLong();
                }
                yield new LongArrayTag(data);
            }
            default -> throw new IllegalArgumentException("Unknown tag kind " + kind);
        };
    }
}
