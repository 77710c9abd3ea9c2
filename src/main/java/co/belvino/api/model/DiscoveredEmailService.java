/*
 * Wraps the single endpoint of an email service and moves it across Parcels as compressed JSON.
 * Writing goes through the Gson object from Utils, then Utils.compress, and puts the length and
 * then the bytes into the Parcel. CREATOR undoes this in the same order and returns null when
 * decompressing or parsing fails.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;

public class DiscoveredEmailService implements Parcelable {
    /**
     * Sole field, serialised as nested JSON. Neither constructor nor the setter blocks a null
     * value.
     */
    protected DiscoveredEndpoint endPoint;

    public static final Creator<DiscoveredEmailService> CREATOR = new Creator<DiscoveredEmailService>() {
        @Override
        public DiscoveredEmailService[] newArray(int size) {
            return new DiscoveredEmailService[size];
        }

        @Override
        public DiscoveredEmailService createFromParcel(Parcel in) {
            long start = System.currentTimeMillis();
            // Reads the length before the array, as written. A stored 52, for example, makes
            // byte[52], and readByteArray throws if its own stored length differs.
            int size = in.readInt();
            byte[] data = new byte[size];
            in.readByteArray(data);

            try {
                String discoveredEmailServiceJsonString = Utils.decompress(data);
                Log.d(TAG, " MEASURE_TIME Received bytes " + data.length + " json size:" + discoveredEmailServiceJsonString.length());
                DiscoveredEmailService returnObj =
                        Utils.getGsonObject().fromJson(discoveredEmailServiceJsonString, DiscoveredEmailService.class);
                Log.d(TAG, " Gson Json string size:" + discoveredEmailServiceJsonString.length());
                Log.d(TAG, " MEASURE_TIME Total read time " + (System.currentTimeMillis() - start));
                return returnObj;
            } catch (Exception e) {
                e.printStackTrace();
                // The stack trace is printed and null is returned. Callers get no exception for a
                // corrupt payload.
                return null;
            }
        }
    };

    /**
     * Keeps the caller's endpoint reference, without copying it.
     */
    public DiscoveredEmailService(DiscoveredEndpoint endPoint) {
        this();
        this.endPoint = endPoint;
    }

    public DiscoveredEmailService() {
    }

    public DiscoveredEndpoint getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(DiscoveredEndpoint endPoint) {
        this.endPoint = endPoint;
    }

    @Override
    public String toString() {
        return "DiscoveredEmailService [endPoint=" + endPoint + "]";
    }

    private static final String TAG = "DiscoveredEmailService";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        long start = System.currentTimeMillis();
        try {
            // Gson walks the fields, so the endpoint's address and timeouts end up inside this
            // single JSON string.
            String json = Utils.getGsonObject().toJson(this);
            byte[] data = Utils.compress(json);
            dest.writeInt(data.length);
            dest.writeByteArray(data);
            Log.d(TAG, " MEASURE_TIME Total write time " + (System.currentTimeMillis() - start)
                    + " size:" + json.length() + " compressedSize:" + data.length);
        } catch (IOException e) {
            // Compression failure leaves dest untouched, because the length and bytes are written
            // only after compress succeeds.
            e.printStackTrace();
        }
    }

}
