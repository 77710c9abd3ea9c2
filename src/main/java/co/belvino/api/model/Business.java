/*
 * Carries the business record as a Parcelable whose whole content is its fields, turned into JSON
 * by the shared Gson and GZIP-compressed by Utils. writeToParcel writes the blob's length and then
 * the blob, and CREATOR reads them back in the same order and rebuilds the object from the JSON,
 * including the nested stores and address. Gson keys the JSON by field name, so renaming a field
 * changes what both sides read.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import co.belvino.model.Utils;

import java.io.IOException;
import java.util.List;

/**
 * The business record the device's business service hands the app. Crosses a Parcel as one
 * compressed JSON blob, like the Discovered* classes.
 */
public class Business implements Parcelable {
    protected String emailAddress;
    protected String legalName;
    protected List<Store> stores;
    protected Address address;

    public static final Creator<Business> CREATOR = new Creator<Business>() {
        @Override
        public Business[] newArray(int size) {
            return new Business[size];
        }

        @Override
        public Business createFromParcel(Parcel in) {
            int size = in.readInt();
            byte[] data = new byte[size];
            in.readByteArray(data);
            try {
                return Utils.getGsonObject().fromJson(Utils.decompress(data), Business.class);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, such as bytes that are not GZIP, yields a null Business.
                return null;
            }
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            byte[] data = Utils.compress(Utils.getGsonObject().toJson(this));
            dest.writeInt(data.length);
            dest.writeByteArray(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getLegalName() {
        return legalName;
    }

    public List<Store> getStores() {
        return stores;
    }

    public Address getAddress() {
        return address;
    }
}
