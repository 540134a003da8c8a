/*
 * Turns a JSON string of hex digits into bytes for Gson, two digits per byte: "0aff" gives {0x0a,
 * (byte) 0xff}.
 */
package pl.dortanex.mpos.tms.api.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class ByteArrayDeserializer implements JsonDeserializer<byte[]> {
    
    @Override
    public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        try {
            // Odd length or non-hex characters raise DecoderException, which is rethrown as
            // JsonParseException.
            return Hex.decodeHex(json.getAsJsonPrimitive().getAsString().toCharArray());
        } catch (DecoderException e) {
            throw new JsonParseException(e);
        }
    }
}
