/*
 * Holds one discovered business record (a map of challenge questions, an activation token, a
 * business name, a store name and a store address) and passes it between Android components as a
 * Parcelable. writeToParcel does not write the fields to the Parcel one by one. It turns the whole
 * object into JSON with the Gson object from Utils, compresses that string with Utils.compress,
 * and writes the compressed length followed by the bytes. CREATOR reads them back in the same
 * order, decompresses them and parses the JSON into a new instance. Both directions log elapsed
 * milliseconds and sizes under TAG.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;
import java.util.Map;

public class DiscoveredBusiness implements Parcelable {
    /**
     * Both the constructor and the setter store the caller's map reference directly. Later changes
     * to that map show up here and in any later parcelling.
     */
    protected Map<String, String> challengeQuestions;
    protected String activationToken;
    protected String businessName;
    protected String storeName;
    protected String storeAddress;

    public static final Creator<DiscoveredBusiness> CREATOR = new Creator<DiscoveredBusiness>() {
        @Override
        public DiscoveredBusiness[] newArray(int size) {
            return new DiscoveredBusiness[size];
        }

        @Override
        public DiscoveredBusiness createFromParcel(Parcel in) {
            // Reads exactly what writeToParcel wrote, in the same order: the int length, then the
            // array. For a 120-byte payload, size is 120, data becomes byte[120], and
            // readByteArray fills it. Parcel's readByteArray throws if the length it recorded with
            // the array differs from the array's length.
            long start = System.currentTimeMillis();
            int size = in.readInt();
            byte[] data = new byte[size];
            in.readByteArray(data);

            // Any failure while decompressing or parsing is caught, so the caller receives null
            // instead of an exception. Failures in readInt or readByteArray above sit outside this
            // try and propagate.
            try {
                String discoveredBusinessJsonString = Utils.decompress(data);
                Log.d(TAG, " MEASURE_TIME Received bytes " + data.length + " json size:" + discoveredBusinessJsonString.length());
                DiscoveredBusiness returnObj =
                        Utils.getGsonObject().fromJson(discoveredBusinessJsonString, DiscoveredBusiness.class);
                Log.d(TAG, " Gson Json string size:" + discoveredBusinessJsonString.length());
                Log.d(TAG, " MEASURE_TIME Total read time " + (System.currentTimeMillis() - start));
                return returnObj;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    /**
     * Stores every argument as given, with no null checks. Each one ends up in the JSON when the
     * object is parcelled.
     */
    public DiscoveredBusiness(Map<String, String> challengeQuestions, String activationToken, String businessName, String storeName, String storeAddress) {
        this();
        this.challengeQuestions = challengeQuestions;
        this.activationToken = activationToken;
        this.businessName = businessName;
        this.storeName = storeName;
        this.storeAddress = storeAddress;
    }

    /**
     * Kept empty because Gson uses a no-argument constructor when one exists. createFromParcel
     * relies on Gson to create instances.
     */
    public DiscoveredBusiness() {
    }

    public Map<String, String> getChallengeQuestions() {
        return challengeQuestions;
    }

    public void setChallengeQuestions(Map<String, String> challengeQuestions) {
        this.challengeQuestions = challengeQuestions;
    }

    public String getActivationToken() {
        return activationToken;
    }

    public void setActivationToken(String activationToken) {
        this.activationToken = activationToken;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getStoreAddress() {
        return storeAddress;
    }

    public void setStoreAddress(String storeAddress) {
        this.storeAddress = storeAddress;
    }

    @Override
    public String toString() {
        return "DiscoveredBusiness [challengeQuestions=" + challengeQuestions
                + ", activationToken=" + activationToken + ", businessName=" + businessName
                + ", storeName=" + storeName + ", storeAddress=" + storeAddress + "]";
    }

    /**
     * Log tag shared by the read and write timing lines.
     */
    private static final String TAG = "DiscoveredBusiness";

    @Override
    public int describeContents() {
        // Only an int and a byte array are written, with no file descriptors, so no content flags
        // are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        long start = System.currentTimeMillis();
        try {
            // Every instance field, including the challenge-question map, goes into one JSON
            // string before compression. The Parcel never sees the individual fields.
            String json = Utils.getGsonObject().toJson(this);
            byte[] data = Utils.compress(json);
            // The length comes first so that createFromParcel can size its buffer before it reads
            // the array.
            dest.writeInt(data.length);
            dest.writeByteArray(data);
            Log.d(TAG, " MEASURE_TIME Total write time " + (System.currentTimeMillis() - start)
                    + " size:" + json.length() + " compressedSize:" + data.length);
        } catch (IOException e) {
            // An IOException can only come from compress, before anything is written. In that case
            // dest receives nothing and the error is only printed.
            e.printStackTrace();
        }
    }
}
