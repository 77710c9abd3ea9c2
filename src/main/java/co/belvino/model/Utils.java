/*
 * Supplies the one Gson that all the models share and the GZIP step around it. A model's JSON goes
 * through compress into the bytes written to a Parcel, and decompress turns those bytes back into
 * the JSON that Gson parses. Text is encoded as UTF-8 both ways, so the two calls are inverses.
 */
package co.belvino.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The shared Gson and the GZIP step the models use to cross a Parcel as compressed JSON.
 */
public class Utils {

    /**
     * A Calendar is written as its instant and zone id, so both survive a round trip.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeHierarchyAdapter(Calendar.class, new TypeAdapter<Calendar>() {
                @Override
                public void write(JsonWriter out, Calendar calendar) throws IOException {
                    out.beginObject();
                    out.name("time").value(calendar.getTimeInMillis());
                    out.name("zone").value(calendar.getTimeZone().getID());
                    out.endObject();
                }

                @Override
                public Calendar read(JsonReader in) throws IOException {
                    // Names are skipped, not checked: the first value must be the millis and the
                    // second the zone id, which is the order write produces.
                    in.beginObject();
                    in.nextName();
                    long time = in.nextLong();
                    in.nextName();
                    // The zone is set before the instant. An unknown id gives GMT, as
                    // TimeZone.getTimeZone does.
                    Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone(in.nextString()));
                    in.endObject();
                    calendar.setTimeInMillis(time);
                    return calendar;
                }
            }.nullSafe())
            .create();

    public static Gson getGsonObject() {
        return GSON;
    }

    public static byte[] compress(String json) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the GZIP stream at the end of the try writes its trailer, and this must happen
        // before toByteArray or the data is cut short.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    public static String decompress(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Bytes that are not GZIP make the stream's constructor throw an IOException.
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = gzip.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
