package app.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java-serializes objects into text that uses only the letters a to p, two characters per byte.
 */
public abstract class SerializationUtil
{
    /**
     * Serializes an object to hex format
     */
    public static String serialize(Object o)
    {
        // null maps to "", and deserialize maps "" back to null, so null round-trips. Any other
        // failure returns null.
        if(o == null) return "";

        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);

            oos.writeObject(o);
            oos.close(); // important, must come before baos.toByteArray() to flush

            byte[] bytes = baos.toByteArray();
            return bytesToHex(bytes);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Deserializes from a hex format
     */
    public static Object deserialize(String hex)
    {
        if(hex == null || hex.length() == 0) return null;

        try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(hexToBytes(hex));
            ObjectInputStream ois = new ObjectInputStream(bais);

            return ois.readObject();
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Converts bytes to hex characters. Hex chars are a-p scale i.e. 'a' = 0
     */
    public static String bytesToHex(byte[] bytes)
    {
        StringBuffer buffer = new StringBuffer();

        // Each nibble becomes 'a' plus its value. Byte 0x3F gives "dp", and -1 (0xFF) gives "pp".
        // The & 0x0F drops the sign bits that >> carries into the high nibble.
        for (byte b : bytes)
        {
            buffer.append((char) (97 + ((b >> 4) & 0x0F)));
            buffer.append((char) (97 + (b & 0x0F)));
        }

        return buffer.toString();
    }

    /**
     * Converts hex characters to bytes. Hex characters are letters a-p
     * where 'a' denotes 0 and 'p' denotes 15
     */
    public static byte[] hexToBytes(String hex)
    {
        byte[] bytes = new byte[hex.length() / 2];

        for(int i=0; i<hex.length(); i+=2)
        {
            char c = hex.charAt(i);
            // Reverses bytesToHex: "pp" gives 15 << 4 = 240, cast to -16, then adding 15 gives -1.
            bytes[i/2] = (byte) ((c - 97) << 4);

            c = hex.charAt(i + 1);
            bytes[i/2] += (byte) (c - 97);
        }

        return bytes;
    }
}
