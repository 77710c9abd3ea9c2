/*
 * Wraps the single endpoint of a mothership service and parcels it as compressed JSON.
 * writeToParcel serialises the object with the Gson object from Utils, compresses the text, and
 * writes the compressed length and then the bytes. CREATOR reads that length, fills a matching
 * buffer, decompresses it and parses it back. It returns null on any failure in those last two
 * steps.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;

public class DiscoveredMothershipService implements Parcelable {
    /**
     * Only field. It is written as nested JSON, and nothing here prevents it from being null.
     */
    protected DiscoveredEndpoint endPoint;

    public static final Creator<DiscoveredMothershipService> CREATOR = new Creator<DiscoveredMothershipService>() {
        @Override
        public DiscoveredMothershipService[] newArray(int size) {
            return new DiscoveredMothershipService[size];
        }

        @Override
        public DiscoveredMothershipService createFromParcel(Parcel in) {
            long start = System.currentTimeMillis();
            // The order mirrors writeToParcel: length first, then bytes. A length of 90, for
            // example, gives byte[90], which readByteArray fills or rejects on a length mismatch.
            int size = in.readInt();
            byte[] data = new byte[size];
            in.readByteArray(data);

            try {
                String discoveredMothershipServiceJsonString = Utils.decompress(data);
                Log.d(TAG, " MEASURE_TIME Received bytes " + data.length + " json size:" + discoveredMothershipServiceJsonString.length());
                DiscoveredMothershipService returnObj =
                        Utils.getGsonObject().fromJson(discoveredMothershipServiceJsonString, DiscoveredMothershipService.class);
                Log.d(TAG, " Gson Json string size:" + discoveredMothershipServiceJsonString.length());
                Log.d(TAG, " MEASURE_TIME Total read time " + (System.currentTimeMillis() - start));
                return returnObj;
            } catch (Exception e) {
                e.printStackTrace();
                // Corrupt or unreadable data yields null instead of an exception, so callers must
                // check for null.
                return null;
            }
        }
    };

    /**
     * Stores the endpoint reference directly, without copying it.
     */
    public DiscoveredMothershipService(DiscoveredEndpoint endPoint) {
        this();
        this.endPoint = endPoint;
    }

    public DiscoveredMothershipService() {
    }

    public DiscoveredEndpoint getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(DiscoveredEndpoint endPoint) {
        this.endPoint = endPoint;
    }

    @Override
    public String toString() {
        return "DiscoveredMothershipService [endPoint=" + endPoint + "]";
    }

    private static final String TAG = "DiscoveredMothershipService";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        long start = System.currentTimeMillis();
        try {
            // The nested endpoint is serialised as part of this JSON rather than through its own
            // Parcelable methods.
            String json = Utils.getGsonObject().toJson(this);
            byte[] data = Utils.compress(json);
            dest.writeInt(data.length);
            dest.writeByteArray(data);
            Log.d(TAG, " MEASURE_TIME Total write time " + (System.currentTimeMillis() - start)
                    + " size:" + json.length() + " compressedSize:" + data.length);
        } catch (IOException e) {
            // On a compression error only the stack trace is printed, and no bytes are written to
            // dest.
            e.printStackTrace();
        }
    }
}
