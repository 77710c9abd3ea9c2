/*
 * Wraps the single endpoint of a notification service and sends it through a Parcel as one
 * compressed JSON payload. The object goes to JSON through the Gson object from Utils and is
 * compressed by Utils.compress, and the Parcel gets the byte count followed by the bytes. CREATOR
 * reads the count, fills a buffer of that size, and rebuilds the object via Utils.decompress and
 * Gson. It returns null if rebuilding fails.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;

public class DiscoveredNotificationService implements Parcelable {
    /**
     * The class's only state. A null value is accepted everywhere here.
     */
    protected DiscoveredEndpoint endPoint;

    public static final Creator<DiscoveredNotificationService> CREATOR = new Creator<DiscoveredNotificationService>() {
        @Override
        public DiscoveredNotificationService[] newArray(int size) {
            return new DiscoveredNotificationService[size];
        }

        @Override
        public DiscoveredNotificationService createFromParcel(Parcel in) {
            long start = System.currentTimeMillis();
            // Read before the array because writeToParcel writes it first. For example, 70
            // allocates byte[70], and readByteArray throws if the array length it stored differs.
            int size = in.readInt();
            byte[] data = new byte[size];
            in.readByteArray(data);

            try {
                String discoveredNotificationServiceJsonString = Utils.decompress(data);
                Log.d(TAG, " MEASURE_TIME Received bytes " + data.length + " json size:" + discoveredNotificationServiceJsonString.length());
                DiscoveredNotificationService returnObj =
                        Utils.getGsonObject().fromJson(discoveredNotificationServiceJsonString, DiscoveredNotificationService.class);
                Log.d(TAG, " Gson Json string size:" + discoveredNotificationServiceJsonString.length());
                Log.d(TAG, " MEASURE_TIME Total read time " + (System.currentTimeMillis() - start));
                return returnObj;
            } catch (Exception e) {
                e.printStackTrace();
                // Errors from decompression or JSON parsing end in a printed trace and a null
                // result.
                return null;
            }
        }
    };

    /**
     * Keeps the given endpoint reference as it is.
     */
    public DiscoveredNotificationService(DiscoveredEndpoint endPoint) {
        this();
        this.endPoint = endPoint;
    }

    public DiscoveredNotificationService() {
    }

    public DiscoveredEndpoint getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(DiscoveredEndpoint endPoint) {
        this.endPoint = endPoint;
    }

    @Override
    public String toString() {
        return "DiscoveredNotificationService [endPoint=" + endPoint + "]";
    }

    private static final String TAG = "DiscoveredNotificationService";

    @Override
    public int describeContents() {
        // No file descriptors are in the payload, only an int and bytes, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        long start = System.currentTimeMillis();
        try {
            // Gson serialises the endpoint field as nested JSON inside this string.
            String json = Utils.getGsonObject().toJson(this);
            byte[] data = Utils.compress(json);
            dest.writeInt(data.length);
            dest.writeByteArray(data);
            Log.d(TAG, " MEASURE_TIME Total write time " + (System.currentTimeMillis() - start)
                    + " size:" + json.length() + " compressedSize:" + data.length);
        } catch (IOException e) {
            // Since compress runs before either write, a failure here leaves nothing in dest for
            // this object.
            e.printStackTrace();
        }
    }

}
