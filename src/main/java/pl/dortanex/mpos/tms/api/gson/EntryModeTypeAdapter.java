/*
 * Converts EntryMode for Gson, writing the enum name and reading either that name or an older
 * numeric code.
 */
package pl.dortanex.mpos.tms.api.gson;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import pl.dortanex.mpos.tms.api.EntryMode;

class EntryModeTypeAdapter extends TypeAdapter<EntryMode> {

    @Override
    public void write(JsonWriter out, EntryMode value) throws IOException {
        // A null value writes nothing here; TMSGsonFactory wraps this adapter with nullSafe(),
        // which writes JSON null instead.
        if(value != null) {
            out.value(value.name());
        }
    }

    @Override
    public EntryMode read(JsonReader in) throws IOException {
        try {
            // legacy format: numeric POS entry mode
            int entryMode = in.nextInt();
            // Codes without a mapping, such as 1, throw IllegalArgumentException, which the catch
            // below does not handle.
            return POSEntryMode.mapToEntryMode(entryMode);
        } catch(NumberFormatException e) {
            // otherwise the value is the enum name
            return EntryMode.valueOf(in.nextString());
        }
    }

}
