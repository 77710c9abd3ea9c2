/*
 * Holds an adjustment item's two timestamps, a unit cost, a count and two string ids, and carries
 * it between Android components as a Parcelable. writeToParcel turns the whole object into JSON,
 * compresses it with Utils, and writes an int byte count followed by the byte array.
 * CREATOR.createFromParcel reverses those steps in the same order, so the two methods must change
 * together. toString gives a readable dump with the dates on a 12-hour clock.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class InventoryAdjustmentItem implements Parcelable {
    /**
     * Tag for the Log.d lines that report JSON and compressed sizes and elapsed milliseconds in
     * both parcel directions.
     */
    private static final String TAG = "InventoryAdjustmentItem";

    protected Calendar createdAt;
    protected Calendar updatedAt;
    /**
     * Printed through CurrencyAmount's own toString and serialized as a nested JSON object along
     * with the other fields.
     */
    protected CurrencyAmount unitCost;
    /**
     * Boxed, so it may be null; unboxing a null result of getAdjustCount into a long throws
     * NullPointerException.
     */
    protected Long adjustCount;
    protected String investmentAdjustmentId;
    protected String inventoryId;

    /**
     * Each argument is stored as given, so Calendar and CurrencyAmount objects are shared with the
     * caller rather than copied.
     */
    public InventoryAdjustmentItem(Calendar createdAt, Calendar updatedAt, CurrencyAmount unitCost, Long adjustCount, String investmentAdjustmentId, String inventoryId) {
        this();

        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.unitCost = unitCost;
        this.adjustCount = adjustCount;
        this.investmentAdjustmentId = investmentAdjustmentId;
        this.inventoryId = inventoryId;
    }

    /**
     * Leaves every field null until a setter or the JSON reader fills it.
     */
    public InventoryAdjustmentItem() {

    }

    /**
     * Gets the createdAt value for this InventoryAdjustmentItem.
     *
     * @return createdAt
     */
    public Calendar getCreatedAt() {
        return createdAt;
    }


    /**
     * Sets the createdAt value for this InventoryAdjustmentItem.
     *
     * @param createdAt
     */
    public void setCreatedAt(Calendar createdAt) {
        // Keeps the caller's Calendar itself, so later changes the caller makes to it show through
        // here.
        this.createdAt = createdAt;
    }

    /**
     * Gets the updatedAt value for this InventoryAdjustmentItem.
     *
     * @return updatedAt
     */
    public Calendar getUpdatedAt() {
        return updatedAt;
    }


    /**
     * Sets the updatedAt value for this InventoryAdjustmentItem.
     *
     * @param updatedAt
     */
    public void setUpdatedAt(Calendar updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Gets the unitCost value for this InventoryAdjustmentItem.
     *
     * @return unitCost
     */
    public CurrencyAmount getUnitCost() {
        return unitCost;
    }


    /**
     * Sets the unitCost value for this InventoryAdjustmentItem.
     *
     * @param unitCost
     */
    public void setUnitCost(CurrencyAmount unitCost) {
        this.unitCost = unitCost;
    }

    /**
     * Gets the adjustCount value for this InventoryAdjustmentItem.
     *
     * @return adjustCount
     */
    public Long getAdjustCount() {
        return adjustCount;
    }


    /**
     * Sets the adjustCount value for this InventoryAdjustmentItem.
     *
     * @param adjustCount
     */
    public void setAdjustCount(Long adjustCount) {
        this.adjustCount = adjustCount;
    }

    /**
     * Gets the investmentAdjustmentId value for this InventoryAdjustmentItem.
     *
     * @return investmentAdjustmentId
     */
    public String getInvestmentAdjustmentId() {
        return investmentAdjustmentId;
    }


    /**
     * Sets the investmentAdjustmentId value for this InventoryAdjustmentItem.
     *
     * @param investmentAdjustmentId
     */
    public void setInvestmentAdjustmentId(String investmentAdjustmentId) {
        this.investmentAdjustmentId = investmentAdjustmentId;
    }

    /**
     * Gets the inventoryId value for this InventoryAdjustmentItem.
     *
     * @return inventoryId
     */
    public String getInventoryId() {
        return inventoryId;
    }


    /**
     * Sets the inventoryId value for this InventoryAdjustmentItem.
     *
     * @param inventoryId
     */
    public void setInventoryId(String inventoryId) {
        this.inventoryId = inventoryId;
    }

    @Override
    public String toString() {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe; the
        // pattern uses the default time zone and locale, so a time of 14:05 prints as "02:05 PM".
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
        StringBuilder builder = new StringBuilder();
        // A null Calendar prints "null"; the other fields go through StringBuilder.append, which
        // also prints "null" for null.
        builder.append("InventoryAdjustmentItem [")
                .append("createdAt=")
                .append(createdAt == null ? "null" : sdf.format(createdAt.getTime()))

                .append(", updatedAt=")
                .append(updatedAt == null ? "null" : sdf.format(updatedAt.getTime()))

                .append(", unitCost=")
                .append(unitCost)

                .append(", adjustCount=")
                .append(adjustCount)

                .append(", investmentAdjustmentId=")
                .append(investmentAdjustmentId)

                .append(", inventoryId=")
                .append(inventoryId)

                .append("]");
        return builder.toString();
    }

    /**
     * Android finds this field by the name CREATOR when unparceling, so it must stay public,
     * static and named exactly so.
     */
    public static final Creator<InventoryAdjustmentItem> CREATOR = new Creator<InventoryAdjustmentItem>() {

        @Override
        public InventoryAdjustmentItem[] newArray(int size) {
            // The array holds only nulls; the Parcel fills its slots.
            return new InventoryAdjustmentItem[size];
        }

        @Override
        public InventoryAdjustmentItem createFromParcel(Parcel source) {
            long start = System.currentTimeMillis();
            // The length written first by writeToParcel; it sizes the buffer before the bytes can
            // be read.
            int bytesSize = source.readInt();
            byte[] compressedBytes = new byte[bytesSize];

            // Parcel.readByteArray also checks the length that writeByteArray stored against this
            // array's size and throws if they differ, which happens outside the try below.
            source.readByteArray(compressedBytes);
            try {
                // Any exception from decompress or fromJson is caught below, and the method then
                // returns null instead of an item.
                String json = Utils.decompress(compressedBytes);
                Log.d(TAG, " MEASURE_TIME Received bytes " + compressedBytes.length + " json size:" + json.length());
                // Rebuilds a fresh instance from the JSON fields, so a new field travels through
                // the parcel without a hand-written read step, provided the JSON helper can handle
                // its type.
                InventoryAdjustmentItem inventoryAdjustmentItem = Utils.getGsonObject().fromJson(json, InventoryAdjustmentItem.class);
                Log.d(TAG, " Gson Json string size:" + json.length());
                Log.d(TAG, " MEASURE_TIME Total read time " + (System.currentTimeMillis() - start));
                return inventoryAdjustmentItem;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }

    };

    @Override
    public int describeContents() {
        // Zero means the flattened content holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        byte[] compressedBytes;
        String json;
        long start = System.currentTimeMillis();
        try {
            // The flags argument is not used; the same JSON is written for every call.
            json = Utils.getGsonObject().toJson(this);
            compressedBytes = Utils.compress(json);
            // Count before bytes, mirroring the read order in createFromParcel.
            dest.writeInt(compressedBytes.length);
            dest.writeByteArray(compressedBytes);
            Log.d(TAG, " MEASURE_TIME Total write time " + (System.currentTimeMillis() - start) + " size:" + json.length() +
                    " compressedSize:" + compressedBytes.length);
        } catch (IOException e) {
            // Only IOException is caught; when it happens nothing for this object reaches dest,
            // and exceptions from toJson propagate.
            e.printStackTrace();
        }
    }
}
