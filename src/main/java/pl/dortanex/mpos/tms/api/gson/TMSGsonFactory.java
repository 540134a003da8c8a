/*
 * Builds the Gson instance that uses this package's adapters: hex strings for byte arrays,
 * EntryMode by name or legacy code, and dates in one fixed pattern.
 */
package pl.dortanex.mpos.tms.api.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import pl.dortanex.mpos.tms.api.EntryMode;

@Deprecated
public class TMSGsonFactory {

	public static Gson newGson() {
		
		Class< ? > byteArrayClazz = byte[].class;
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(byteArrayClazz, new ByteArrayDeserializer());
		builder.registerTypeAdapter(byteArrayClazz, new ByteArraySerializer());
		builder.registerTypeAdapter(EntryMode.class, new EntryModeTypeAdapter().nullSafe());
		// hh is the 12-hour clock, so the a marker is needed to tell morning from afternoon.
		builder.setDateFormat("MMM dd, yyyy hh:mm:ss a");
				
		
		return builder.create();
	}
	
}
