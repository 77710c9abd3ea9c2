/*
 * Wraps a list of InventorySummary items and a list of Link entries and passes both through a
 * Parcel as one compressed JSON blob. writeToParcel writes an int byte count then the array, and
 * CREATOR reads them back in that order before rebuilding the whole list in one fromJson call.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;
import java.util.List;

public class InventorySummaryList implements Parcelable {

    private static final String TAG = "InventorySummaryList";

    /**
     * Held by reference: getItems returns this same list, so a caller's changes to it change this
     * object.
     */
    protected List<InventorySummary> items;
    protected List<Link> links;

    public InventorySummaryList(List<InventorySummary> items, List<Link> links) {
        this();
        this.items = items;
        this.links = links;
    }

    public InventorySummaryList() {

    }

    /**
     * Gets the items value for this InventorySummaryList.
     *
     * @return items
     */
    public List<InventorySummary> getItems() {
        return items;
    }


    /**
     * Sets the items value for this InventorySummaryList.
     *
     * @param items
     */
    public void setItems(List<InventorySummary> items) {
        this.items = items;
    }

    /**
     * Gets the links value for this InventorySummaryList.
     *
     * @return links
     */
    public List<Link> getLinks() {
        return links;
    }


    /**
     * Sets the links value for this InventorySummaryList.
     *
     * @param links
     */
    public void setLinks(List<Link> links) {
        this.links = links;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // List.toString nests each element's own toString, so every InventorySummary appears in
        // full; a null list prints "null".
        builder.append("InventorySummaryList [")
                .append("items=")
                .append(items)

                .append(", links=")
                .append(links)

                .append("]");
        return builder.toString();
    }

    /**
     * Looked up by name when unparceling; it must stay public, static and called CREATOR.
     */
    public static final Creator<InventorySummaryList> CREATOR = new Creator<InventorySummaryList>() {

        @Override
        public InventorySummaryList[] newArray(int size) {
            return new InventorySummaryList[size];
        }

        @Override
        public InventorySummaryList createFromParcel(Parcel source) {
            long start = System.currentTimeMillis();
            int bytesSize = source.readInt();
            // Sized from the count written by writeToParcel; readByteArray below throws if the
            // stored array length differs.
            byte[] compressedBytes = new byte[bytesSize];

            source.readByteArray(compressedBytes);
            try {
                String json = Utils.decompress(compressedBytes);
                Log.d(TAG, " MEASURE_TIME Received bytes " + compressedBytes.length + " json size:" + json.length());
                // The element types come from the declared field types, so items return as
                // InventorySummary objects and links as Link objects.
                InventorySummaryList inventorySummaryList = Utils.getGsonObject().fromJson(json, InventorySummaryList.class);
                Log.d(TAG, " Gson Json string size:" + json.length());
                Log.d(TAG, " MEASURE_TIME Total read time " + (System.currentTimeMillis() - start));
                return inventorySummaryList;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached after any caught exception, so callers can receive null.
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
            // The entire list, with every summary, becomes a single JSON string and a single byte
            // array in the parcel.
            json = Utils.getGsonObject().toJson(this);
            compressedBytes = Utils.compress(json);
            dest.writeInt(compressedBytes.length);
            dest.writeByteArray(compressedBytes);
            Log.d(TAG, " MEASURE_TIME Total write time " + (System.currentTimeMillis() - start) + " size:" + json.length() +
                    " compressedSize:" + compressedBytes.length);
        } catch (IOException e) {
            // On IOException nothing for this object is written to dest.
            e.printStackTrace();
        }
    }
}
