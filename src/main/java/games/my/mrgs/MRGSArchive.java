/*
 * Wraps either an object to serialize or bytes to deserialize, depending on which factory built
 * it. encodeObject uses only the object and decodeObject uses only the bytes, so calling the wrong
 * one for the factory used gets null.
 */
package games.my.mrgs;

import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns a Serializable object into bytes and back.
 */
public final class MRGSArchive {
    @Nullable
    private final Object object;
    @Nullable
    private final byte[] data;

    /**
     * The private constructor forces the factories, each of which leaves the other field null.
     */
    private MRGSArchive(@Nullable Object object, @Nullable byte[] data) {
        this.object = object;
        this.data = data;
    }

    public static MRGSArchive archiveWithObject(Object object) {
        return new MRGSArchive(object, null);
    }

    public static MRGSArchive archiveWithData(byte[] data) {
        return new MRGSArchive(null, data);
    }

    /**
     * @return the object's bytes, or null if it isn't Serializable.
     */
    @Nullable
    public byte[] encodeObject() {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                // The cast throws ClassCastException for an object that is not Serializable; it is
                // caught below, and the method returns null.
                out.writeObject((Serializable) object);
            }
            // The bytes are read only after try-with-resources has closed the ObjectOutputStream,
            // and closing it flushes its buffered output into the byte array.
            return bytes.toByteArray();
        } catch (Exception e) {
            MRGSLog.error("MRGSArchive#encodeObject failed", e);
            return null;
        }
    }

    /**
     * @return the object read from the data, or null if the data doesn't hold one.
     */
    @Nullable
    public Object decodeObject() {
        return unarchiveObjectWithData(data);
    }

    @Nullable
    public static Object unarchiveObjectWithData(@Nullable byte[] data) {
        if (data == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            // Any failure while reading is logged and gives null, the same result as a missing
            // array, so a caller cannot tell the two apart.
            return in.readObject();
        } catch (Exception e) {
            MRGSLog.error("MRGSArchive#unarchiveObjectWithData failed", e);
            return null;
        }
    }
}
