/*
 * Describes one network endpoint, an address plus connect and read timeout values, and is the type
 * the service classes in this package point to. It parcels itself the same way they do. The Gson
 * object from Utils produces JSON, Utils.compress compresses it, and the Parcel receives the
 * length followed by the bytes. CREATOR rebuilds the endpoint through Utils.decompress and Gson.
 * When a service object is parcelled, its endpoint rides inside that service's JSON, so this
 * class's Parcelable code runs only when an endpoint is parcelled on its own.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;

public class DiscoveredEndpoint implements Parcelable {
    /**
     * Boxed, so an absent JSON key leaves null rather than 0. No unit or range is checked here,
     * and the same holds for httpReadTimeout.
     */
    protected Integer httpConnectTimeout;
    protected Integer httpReadTimeout;
    protected String address;

    public static final Creator<DiscoveredEndpoint> CREATOR = new Creator<DiscoveredEndpoint>() {
        @Override
        public DiscoveredEndpoint[] newArray(int size) {
            return new DiscoveredEndpoint[size];
        }

        @Override
        public DiscoveredEndpoint createFromParcel(Parcel in) {
            long start = System.currentTimeMillis();
            // Must be read first, matching writeToParcel. A stored 30, for example, allocates
            // byte[30] for readByteArray to fill, and readByteArray throws if its own recorded
            // length is not 30.
            int size = in.readInt();
            byte[] data = new byte[size];
            in.readByteArray(data);

            try {
                String discoveredEndpointJsonString = Utils.decompress(data);
                Log.d(TAG, " MEASURE_TIME Received bytes " + data.length + " json size:" + discoveredEndpointJsonString.length());
                DiscoveredEndpoint returnObj =
                        Utils.getGsonObject().fromJson(discoveredEndpointJsonString, DiscoveredEndpoint.class);
                Log.d(TAG, " Gson Json string size:" + discoveredEndpointJsonString.length());
                Log.d(TAG, " MEASURE_TIME Total read time " + (System.currentTimeMillis() - start));
                return returnObj;
            } catch (Exception e) {
                // Decompression or parsing errors are printed and turned into a null endpoint.
                e.printStackTrace();
                return null;
            }
        }
    };

    /**
     * The values are stored as given. A null or negative timeout and a null address all pass
     * through unchecked.
     */
    public DiscoveredEndpoint(Integer httpConnectTimeout, Integer httpReadTimeout, String address) {
        this();
        this.httpConnectTimeout = httpConnectTimeout;
        this.httpReadTimeout = httpReadTimeout;
        this.address = address;
    }

    public DiscoveredEndpoint() {
    }

    public Integer getHttpConnectTimeout() {
        return httpConnectTimeout;
    }

    public void setHttpConnectTimeout(Integer httpConnectTimeout) {
        this.httpConnectTimeout = httpConnectTimeout;
    }

    public Integer getHttpReadTimeout() {
        return httpReadTimeout;
    }

    public void setHttpReadTimeout(Integer httpReadTimeout) {
        this.httpReadTimeout = httpReadTimeout;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        return "DiscoveredEndpoint [httpConnectTimeout=" + httpConnectTimeout + ", httpReadTimeout="
                + httpReadTimeout + ", address=" + address + "]";
    }

    private static final String TAG = "DiscoveredEndpoint";

    @Override
    public int describeContents() {
        // Only an int and a byte array go into the Parcel, with no file descriptors, hence 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        long start = System.currentTimeMillis();
        try {
            // The JSON holds the two timeouts and the address taken directly from the fields.
            String json = Utils.getGsonObject().toJson(this);
            byte[] data = Utils.compress(json);
            dest.writeInt(data.length);
            dest.writeByteArray(data);
            Log.d(TAG, " MEASURE_TIME Total write time " + (System.currentTimeMillis() - start)
                    + " size:" + json.length() + " compressedSize:" + data.length);
        } catch (IOException e) {
            // compress is the only call here that throws IOException, and it runs before the
            // writes, so dest stays empty on failure.
            e.printStackTrace();
        }
    }
}
