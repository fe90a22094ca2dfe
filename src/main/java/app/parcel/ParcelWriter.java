/*
 * Writes fields into an Android Parcel in a tagged layout. Each field opens with an int whose low
 * 16 bits hold the field id. Its high 16 bits hold the payload size, or the marker 0xFFFF followed
 * by a separate length int. Fixed-size values go through writeTypeHeader with a known size.
 * Variable-size values reserve a length slot with writeHeader, write their payload, and then
 * writeSectionSize back-patches the slot. beginHeader and finishSection wrap a whole object the
 * same way: the position returned by beginHeader must be passed to finishSection after all fields
 * are written. Nullable writers emit a zero-size header for null only when writeNull is true;
 * otherwise the field is omitted.
 */
package app.parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ParcelWriter {

    // Back-patches the length placeholder written by writeHeader
    private static void writeSectionSize(Parcel parcel, int start) {
        // Example: writeHeader starting at 100 writes two ints, so start is 108. A 12-byte payload
        // ends at 120. The code seeks to 104, writes 12, and restores the position to 120 so later
        // writes append.
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    /**
     * Opens the enclosing object section, and its return value must reach finishSection. Nested
     * sections are allowed because each back-patch uses its own start.
     */
    public static int beginHeader(Parcel parcel) {
        return writeHeader(parcel, 20293);
    }

    public static void finishSection(Parcel parcel, int start) {
        writeSectionSize(parcel, start);
    }

    public static void writeBoolean(Parcel parcel, int id, boolean value) {
        // Booleans take a full 4-byte int, 1 or 0, so the header declares size 4.
        writeTypeHeader(parcel, id, 4);
        int i;
        if (value) {
            i = 1;
        } else {
            i = 0;
        }
        parcel.writeInt(i);
    }

    public static void writeBundle(Parcel parcel, int id, Bundle bundle, boolean writeNull) {
        if (bundle == null) {
            if (writeNull) {
                writeTypeHeader(parcel, id, 0);
            }
            return;
        }
        int start = writeHeader(parcel, id);
        parcel.writeBundle(bundle);
        writeSectionSize(parcel, start);
    }

    public static void writeByte(Parcel parcel, int id, byte value) {
        writeTypeHeader(parcel, id, 4);
        // The byte is widened to an int, so it occupies 4 bytes, matching the declared size.
        parcel.writeInt(value);
    }

    public static void writeByteArray(Parcel parcel, int id, byte[] bytes, boolean writeNull) {
        if (bytes == null) {
            if (writeNull) {
                writeTypeHeader(parcel, id, 0);
            }
            return;
        }
        int start = writeHeader(parcel, id);
        parcel.writeByteArray(bytes);
        writeSectionSize(parcel, start);
    }

    public static void writeDouble(Parcel parcel, int id, double value) {
        // Doubles and longs declare 8 bytes; the other primitives declare 4.
        writeTypeHeader(parcel, id, 8);
        parcel.writeDouble(value);
    }

    public static void writeFloat(Parcel parcel, int id, float value) {
        writeTypeHeader(parcel, id, 4);
        parcel.writeFloat(value);
    }

    public static void writeFloatObject(Parcel parcel, int id, Float value, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                writeTypeHeader(parcel, id, 0);
            }
            return;
        }
        // Non-null boxed values use exactly the same layout as their primitive writers.
        writeTypeHeader(parcel, id, 4);
        parcel.writeFloat(value.floatValue());
    }

    public static void writeBinder(Parcel parcel, int id, IBinder binder, boolean writeNull) {
        if (binder == null) {
            if (writeNull) {
                writeTypeHeader(parcel, id, 0);
            }
            return;
        }
        int start = writeHeader(parcel, id);
        parcel.writeStrongBinder(binder);
        writeSectionSize(parcel, start);
    }

    public static void writeInt(Parcel parcel, int id, int value) {
        writeTypeHeader(parcel, id, 4);
        parcel.writeInt(value);
    }

    public static void writeIntList(Parcel parcel, int id, List<Integer> list, boolean writeNull) {
        if (list == null) {
            if (writeNull) {
                writeTypeHeader(parcel, id, 0);
            }
            return;
        }
        int start = writeHeader(parcel, id);
        int size = list.size();
        // The count comes first, then each element as an int, all inside one back-patched section.
        parcel.writeInt(size);
        for (int k = 0; k < size; k++) {
            parcel.writeInt(list.get(k).intValue());
        }
        writeSectionSize(parcel, start);
    }

    public static void writeIntegerObject(Parcel parcel, int id, Integer value, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                writeTypeHeader(parcel, id, 0);
            }
            return;
        }
        writeTypeHeader(parcel, id, 4);
        parcel.writeInt(value.intValue());
    }

    public static void writeList(Parcel parcel, int id, List list, boolean writeNull) {
        if (list == null) {
            if (writeNull) {
                writeTypeHeader(parcel, id, 0);
            }
            return;
        }
        int start = writeHeader(parcel, id);
        parcel.writeList(list);
        writeSectionSize(parcel, start);
    }

    public static void writeLong(Parcel parcel, int id, long value) {
        writeTypeHeader(parcel, id, 8);
        parcel.writeLong(value);
    }

    public static void writeLongObject(Parcel parcel, int id, Long value, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                writeTypeHeader(parcel, id, 0);
            }
            return;
        }
        writeTypeHeader(parcel, id, 8);
        parcel.writeLong(value.longValue());
    }

    public static void writeParcel(Parcel parcel, int id, Parcel value, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                writeTypeHeader(parcel, id, 0);
            }
            return;
        }
        int start = writeHeader(parcel, id);
        // The entire data of the source parcel, from 0 to dataSize, is copied in as the payload.
        parcel.appendFrom(value, 0, value.dataSize());
        writeSectionSize(parcel, start);
    }

    public static void writeParcelable(Parcel parcel, int id, Parcelable parcelable, int flags, boolean writeNull) {
        if (parcelable == null) {
            if (writeNull) {
                writeTypeHeader(parcel, id, 0);
            }
            return;
        }
        int start = writeHeader(parcel, id);
        parcelable.writeToParcel(parcel, flags);
        writeSectionSize(parcel, start);
    }

    public static void writeString(Parcel parcel, int id, String value, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                writeTypeHeader(parcel, id, 0);
            }
            return;
        }
        int start = writeHeader(parcel, id);
        parcel.writeString(value);
        writeSectionSize(parcel, start);
    }

    public static void writeStringArray(Parcel parcel, int id, String[] values, boolean writeNull) {
        if (values == null) {
            if (writeNull) {
                writeTypeHeader(parcel, id, 0);
            }
            return;
        }
        int start = writeHeader(parcel, id);
        parcel.writeStringArray(values);
        writeSectionSize(parcel, start);
    }

    public static void writeStringList(Parcel parcel, int id, List<String> list, boolean writeNull) {
        if (list == null) {
            if (writeNull) {
                writeTypeHeader(parcel, id, 0);
            }
            return;
        }
        int start = writeHeader(parcel, id);
        parcel.writeStringList(list);
        writeSectionSize(parcel, start);
    }

    public static <T extends Parcelable> void writeParcelableArray(Parcel parcel, int id, T[] values, int flags, boolean writeNull) {
        if (values == null) {
            if (writeNull) {
                writeTypeHeader(parcel, id, 0);
            }
            return;
        }
        int start = writeHeader(parcel, id);
        int size = values.length;
        parcel.writeInt(size);
        for (int k = 0; k < size; k++) {
            // A null entry is written as a single 0 int. A non-null entry gets a length int
            // followed by its data.
            Parcelable parcelable = values[k];
            if (parcelable == null) {
                parcel.writeInt(0);
            } else {
                writeNestedParcelable(parcel, parcelable, flags);
            }
        }
        writeSectionSize(parcel, start);
    }

    public static <T extends Parcelable> void writeParcelableList(Parcel parcel, int id, List<T> list, boolean writeNull) {
        if (list == null) {
            if (writeNull) {
                writeTypeHeader(parcel, id, 0);
            }
            return;
        }
        int start = writeHeader(parcel, id);
        int size = list.size();
        parcel.writeInt(size);
        for (int k = 0; k < size; k++) {
            Parcelable parcelable = list.get(k);
            if (parcelable == null) {
                parcel.writeInt(0);
            } else {
                // List entries are always written with flags 0, unlike the array version, which
                // passes flags through.
                writeNestedParcelable(parcel, parcelable, 0);
            }
        }
        writeSectionSize(parcel, start);
    }

    // Writes the id with a 0xFFFF marker and a length placeholder; returns the start of the section
    private static int writeHeader(Parcel parcel, int id) {
        // The id is OR'd into the low 16 bits, so it must fit in 16 bits or it would merge with
        // the marker. Example: id 2 gives 0xFFFF0002. The zero that follows is the placeholder
        // writeSectionSize later overwrites.
        parcel.writeInt(0xFFFF0000 | id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    // Packs the size into the high 16 bits unless it needs a separate int
    private static void writeTypeHeader(Parcel parcel, int id, int size) {
        // 0xFFFF in the high half is the marker, so sizes of 65535 or more cannot be packed and go
        // in their own int.
        if (size >= 65535) {
            parcel.writeInt(id | 0xFFFF0000);
            parcel.writeInt(size);
            return;
        }
        // Shift binds tighter than OR, so this is id | (size << 16). Example: id 3 with size 4
        // packs to 0x00040003.
        parcel.writeInt(id | size << 16);
    }

    // Reserves an int, writes the parcelable, then stores its length in the reserved int
    private static <T extends Parcelable> void writeNestedParcelable(Parcel parcel, T parcelable, int flags) {
        int sizePosition = parcel.dataPosition();
        // Placeholder only; it is overwritten below with the byte length of the written
        // parcelable.
        parcel.writeInt(1);
        int start = parcel.dataPosition();
        parcelable.writeToParcel(parcel, flags);
        int end = parcel.dataPosition();
        // The code seeks back to the reserved int, stores end minus start, and then returns to end
        // so the next entry follows.
        parcel.setDataPosition(sizePosition);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }
}
