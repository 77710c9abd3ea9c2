/*
 * Carries a business service's endpoint and sync frequency and moves them across Parcels as
 * compressed JSON. writeToParcel serialises the whole object, the nested DiscoveredEndpoint
 * included, with the Gson object from Utils. It compresses the result and writes the byte count
 * followed by the bytes. CREATOR reads the count, fills a buffer of that size, decompresses it and
 * parses it back into an instance. Reading and writing must keep this length-then-bytes order.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;

public class DiscoveredBusinessService implements Parcelable {
    protected DiscoveredEndpoint endPoint;
    /**
     * A boxed Integer, so JSON without this key leaves the field null instead of 0. Callers of
     * getSyncFrequency must handle null.
     */
    protected Integer syncFrequency;

    public static final Creator<DiscoveredBusinessService> CREATOR = new Creator<DiscoveredBusinessService>() {
        @Override
        public DiscoveredBusinessService[] newArray(int size) {
            return new DiscoveredBusinessService[size];
        }

        @Override
        public DiscoveredBusinessService createFromParcel(Parcel in) {
            long start = System.currentTimeMillis();
            // For a 64-byte payload this reads 64, allocates byte[64], and readByteArray fills it.
            // If the length Parcel stored with the array does not match, readByteArray throws
            // before the try below.
            int size = in.readInt();
            byte[] data = new byte[size];
            in.readByteArray(data);

            try {
                String discoveredBusinessServiceJsonString = Utils.decompress(data);
                Log.d(TAG, " MEASURE_TIME Received bytes " + data.length + " json size:" + discoveredBusinessServiceJsonString.length());
                DiscoveredBusinessService returnObj =
                        Utils.getGsonObject().fromJson(discoveredBusinessServiceJsonString, DiscoveredBusinessService.class);
                Log.d(TAG, " Gson Json string size:" + discoveredBusinessServiceJsonString.length());
                Log.d(TAG, " MEASURE_TIME Total read time " + (System.currentTimeMillis() - start));
                return returnObj;
            } catch (Exception e) {
                // Decompression or JSON errors end as a printed stack trace and a null return, not
                // an exception.
                e.printStackTrace();
                return null;
            }
        }
    };

    /**
     * Takes the endpoint reference as it is, without copying it. The endpoint is embedded in this
     * object's JSON when the object is parcelled.
     */
    public DiscoveredBusinessService(DiscoveredEndpoint endPoint, Integer syncFrequency) {
        this();
        this.endPoint = endPoint;
        this.syncFrequency = syncFrequency;
    }

    public DiscoveredBusinessService() {
    }

    public DiscoveredEndpoint getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(DiscoveredEndpoint endPoint) {
        this.endPoint = endPoint;
    }

    public Integer getSyncFrequency() {
        return syncFrequency;
    }

    public void setSyncFrequency(Integer syncFrequency) {
        this.syncFrequency = syncFrequency;
    }

    @Override
    public String toString() {
        return "DiscoveredBusinessService [endPoint=" + endPoint + ", syncFrequency="
                + syncFrequency + "]";
    }

    private static final String TAG = "DiscoveredBusinessService";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        long start = System.currentTimeMillis();
        try {
            // The endpoint is written as nested JSON inside this one string.
            // DiscoveredEndpoint.writeToParcel is not called.
            String json = Utils.getGsonObject().toJson(this);
            byte[] data = Utils.compress(json);
            dest.writeInt(data.length);
            dest.writeByteArray(data);
            Log.d(TAG, " MEASURE_TIME Total write time " + (System.currentTimeMillis() - start)
                    + " size:" + json.length() + " compressedSize:" + data.length);
        } catch (IOException e) {
            // When compression fails, dest receives nothing, because the length and the bytes are
            // written only after compress returns.
            e.printStackTrace();
        }
    }
}
