/*
 * Wraps the single endpoint of a cloud-message service and parcels it as compressed JSON.
 * writeToParcel runs the object through the Gson object from Utils and then Utils.compress, and
 * writes the byte count followed by the bytes. CREATOR reads the count, fills a buffer of exactly
 * that size, and turns it back into an object with Utils.decompress and Gson. It returns null if
 * either step fails.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;

public class DiscoveredCloudMessageService implements Parcelable {
    /**
     * The only state in the class. It may be null, because neither constructor nor the setter
     * rejects null.
     */
    protected DiscoveredEndpoint endPoint;

    public static final Creator<DiscoveredCloudMessageService> CREATOR = new Creator<DiscoveredCloudMessageService>() {
        @Override
        public DiscoveredCloudMessageService[] newArray(int size) {
            return new DiscoveredCloudMessageService[size];
        }

        @Override
        public DiscoveredCloudMessageService createFromParcel(Parcel in) {
            long start = System.currentTimeMillis();
            // The length written first by writeToParcel sizes the buffer. For example, 40 gives
            // byte[40], and readByteArray fills it or throws on a length mismatch.
            int size = in.readInt();
            byte[] data = new byte[size];
            in.readByteArray(data);

            try {
                String discoveredCloudMessageServiceJsonString = Utils.decompress(data);
                Log.d(TAG, " MEASURE_TIME Received bytes " + data.length + " json size:" + discoveredCloudMessageServiceJsonString.length());
                DiscoveredCloudMessageService returnObj =
                        Utils.getGsonObject().fromJson(discoveredCloudMessageServiceJsonString, DiscoveredCloudMessageService.class);
                Log.d(TAG, " Gson Json string size:" + discoveredCloudMessageServiceJsonString.length());
                Log.d(TAG, " MEASURE_TIME Total read time " + (System.currentTimeMillis() - start));
                return returnObj;
            } catch (Exception e) {
                // Any exception from decompression or parsing becomes a null return.
                e.printStackTrace();
                return null;
            }
        }
    };

    public DiscoveredCloudMessageService(DiscoveredEndpoint endPoint) {
        this();
        this.endPoint = endPoint;
    }

    public DiscoveredCloudMessageService() {
    }

    public DiscoveredEndpoint getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(DiscoveredEndpoint endPoint) {
        this.endPoint = endPoint;
    }

    @Override
    public String toString() {
        return "DiscoveredCloudMessageService [endPoint=" + endPoint + "]";
    }

    private static final String TAG = "DiscoveredCloudMessageService";

    @Override
    public int describeContents() {
        // The payload is an int and a byte array with no file descriptors, so this returns 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        long start = System.currentTimeMillis();
        try {
            // The endpoint is serialised as nested JSON within this string.
            String json = Utils.getGsonObject().toJson(this);
            byte[] data = Utils.compress(json);
            dest.writeInt(data.length);
            dest.writeByteArray(data);
            Log.d(TAG, " MEASURE_TIME Total write time " + (System.currentTimeMillis() - start)
                    + " size:" + json.length() + " compressedSize:" + data.length);
        } catch (IOException e) {
            // Nothing reaches dest when compression throws, because both writes come after
            // compress.
            e.printStackTrace();
        }
    }

}
