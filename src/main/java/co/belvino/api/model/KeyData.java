/*
 * Carries a Key id, a string value, a version string and an encrypted flag, and passes them
 * through a Parcel as one compressed JSON blob. writeToParcel writes an int byte count and the
 * byte array; CREATOR reads the count, fills an array of that size, decompresses it and rebuilds
 * the object with fromJson, returning null if that fails.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;

public class KeyData implements Parcelable {
    private static final String TAG = "KeyData";

    /**
     * Boxed, so it can be null when not set; isEncrypted returns it unchanged, and using the
     * result directly in a condition throws NullPointerException in that case.
     */
    protected Boolean encrypted;
    protected Key id;
    protected String value;
    protected String version;

    /**
     * Stores each argument as given; this class does nothing with the encrypted flag besides
     * storing, printing and serializing it, and value is kept exactly as passed.
     */
    public KeyData(Boolean encrypted, Key id, String value, String version) {
        this();

        this.encrypted = encrypted;
        this.id = id;
        this.value = value;
        this.version = version;
    }

    public KeyData() {

    }

    /**
     * Gets the encrypted value for this KeyData.
     *
     * @return encrypted
     */
    public Boolean isEncrypted() {
        return encrypted;
    }


    /**
     * Sets the encrypted value for this KeyData.
     *
     * @param encrypted
     */
    public void setEncrypted(Boolean encrypted) {
        this.encrypted = encrypted;
    }

    /**
     * Gets the id value for this KeyData.
     *
     * @return id
     */
    public Key getId() {
        return id;
    }


    /**
     * Sets the id value for this KeyData.
     *
     * @param id
     */
    public void setId(Key id) {
        this.id = id;
    }

    /**
     * Gets the value value for this KeyData.
     *
     * @return value
     */
    public String getValue() {
        return value;
    }


    /**
     * Sets the value value for this KeyData.
     *
     * @param value
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the version value for this KeyData.
     *
     * @return version
     */
    public String getVersion() {
        return version;
    }


    /**
     * Sets the version value for this KeyData.
     *
     * @param version
     */
    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Every field is printed as stored, including value; null fields print "null".
        builder.append("KeyData [")
                .append("encrypted=")
                .append(encrypted)

                .append(", id=")
                .append(id)

                .append(", value=")
                .append(value)

                .append(", version=")
                .append(version)

                .append("]");
        return builder.toString();
    }

    /**
     * Android finds this field by the name CREATOR when reading a KeyData from a Parcel.
     */
    public static final Creator<KeyData> CREATOR = new Creator<KeyData>() {

        @Override
        public KeyData[] newArray(int size) {
            return new KeyData[size];
        }

        @Override
        public KeyData createFromParcel(Parcel source) {
            long start = System.currentTimeMillis();
            int bytesSize = source.readInt();
            // Sized from the int written first by writeToParcel; the following read must match
            // that count.
            byte[] compressedBytes = new byte[bytesSize];

            source.readByteArray(compressedBytes);
            try {
                String json = Utils.decompress(compressedBytes);
                Log.d(TAG, " MEASURE_TIME Received bytes " + compressedBytes.length + " json size:" + json.length());
                // Rebuilds a new KeyData from the JSON, so id, value, version and encrypted come
                // back with whatever the writer serialized.
                KeyData keyData = Utils.getGsonObject().fromJson(json, KeyData.class);
                Log.d(TAG, " Gson Json string size:" + json.length());
                Log.d(TAG, " MEASURE_TIME Total read time " + (System.currentTimeMillis() - start));
                return keyData;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached after any exception from decompress or fromJson, so the caller receives
            // null.
            return null;

        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        byte[] compressedBytes;
        String json;
        long start = System.currentTimeMillis();
        try {
            // Serializes this object's fields; the flags argument is ignored.
            json = Utils.getGsonObject().toJson(this);
            compressedBytes = Utils.compress(json);
            dest.writeInt(compressedBytes.length);
            dest.writeByteArray(compressedBytes);
            Log.d(TAG, " MEASURE_TIME Total write time " + (System.currentTimeMillis() - start) + " size:" + json.length() +
                    " compressedSize:" + compressedBytes.length);
        } catch (IOException e) {
            // When compress throws IOException nothing for this object is written to dest and the
            // timing log line is skipped.
            e.printStackTrace();
        }
    }
}
