/*
 * Carries a catalog service's endpoint and sync frequency and sends them through a Parcel as one
 * compressed JSON blob. On write, the Gson object from Utils turns the whole object, nested
 * endpoint included, into JSON. Utils.compress shrinks that JSON, and the Parcel gets the
 * compressed length and then the bytes. CREATOR follows the same order: it reads the length, sizes
 * a buffer, fills it, and rebuilds the object through Utils.decompress and Gson.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;

public class DiscoveredCatalogService implements Parcelable {
    protected DiscoveredEndpoint endPoint;
    /**
     * Boxed, so a missing JSON key gives null rather than 0. No range is enforced here.
     */
    protected Integer syncFrequency;


    public static final Creator<DiscoveredCatalogService> CREATOR = new Creator<DiscoveredCatalogService>() {
        @Override
        public DiscoveredCatalogService[] newArray(int size) {
            return new DiscoveredCatalogService[size];
        }

        @Override
        public DiscoveredCatalogService createFromParcel(Parcel in) {
            long start = System.currentTimeMillis();
            // The int must be read before the array, matching writeToParcel. For example, a stored
            // 80 yields byte[80], and readByteArray then checks that 80 against its own recorded
            // length.
            int size = in.readInt();
            byte[] data = new byte[size];
            in.readByteArray(data);

            try {
                String discoveredCatalogServiceJsonString = Utils.decompress(data);
                Log.d(TAG, " MEASURE_TIME Received bytes " + data.length + " json size:" + discoveredCatalogServiceJsonString.length());
                DiscoveredCatalogService returnObj =
                        Utils.getGsonObject().fromJson(discoveredCatalogServiceJsonString, DiscoveredCatalogService.class);
                Log.d(TAG, " Gson Json string size:" + discoveredCatalogServiceJsonString.length());
                Log.d(TAG, " MEASURE_TIME Total read time " + (System.currentTimeMillis() - start));
                return returnObj;
            } catch (Exception e) {
                // Failed decompression or parsing is swallowed and returns null. The caller has to
                // expect a null catalog service.
                e.printStackTrace();
                return null;
            }
        }
    };

    /**
     * Stores both references unchecked. A null endpoint or a null frequency is allowed and is
     * carried through parcelling.
     */
    public DiscoveredCatalogService(DiscoveredEndpoint endPoint, Integer syncFrequency) {
        this();
        this.endPoint = endPoint;
        this.syncFrequency = syncFrequency;
    }

    public DiscoveredCatalogService() {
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
        return "DiscoveredCatalogService [endPoint=" + endPoint + ", syncFrequency=" + syncFrequency
                + "]";
    }

    private static final String TAG = "DiscoveredCatalogService";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        long start = System.currentTimeMillis();
        try {
            // Gson reads the fields directly, so the nested endpoint travels inside this JSON
            // rather than through its own Parcelable code.
            String json = Utils.getGsonObject().toJson(this);
            byte[] data = Utils.compress(json);
            dest.writeInt(data.length);
            dest.writeByteArray(data);
            Log.d(TAG, " MEASURE_TIME Total write time " + (System.currentTimeMillis() - start)
                    + " size:" + json.length() + " compressedSize:" + data.length);
        } catch (IOException e) {
            // The error is only printed, and since compress threw before any write, the Parcel
            // holds nothing for this object.
            e.printStackTrace();
        }
    }
}
