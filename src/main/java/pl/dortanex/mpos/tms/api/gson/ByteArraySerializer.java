/*
 * Writes a byte array as a JSON string of lowercase hex, two digits per byte, so {0x0a, (byte)
 * 0xff} becomes "0aff", the form ByteArrayDeserializer reads back.
 */
package pl.dortanex.mpos.tms.api.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.apache.commons.codec.binary.Hex;

public class ByteArraySerializer implements JsonSerializer<byte[]> {

    @Override
    public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(new String(Hex.encodeHex(src)));
    }
}
