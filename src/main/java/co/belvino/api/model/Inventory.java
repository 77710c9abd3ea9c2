package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

/**
 * Inventory record that crosses process boundaries as compressed JSON instead of field by field.
 * The parcel bytes are whatever Gson makes of these fields, so renaming or retyping a field
 * changes the format that sender and receiver must share.
 */
public class Inventory implements Parcelable {

    private static final String TAG = "Inventory";

    protected Calendar createdAt;
    protected Calendar updatedAt;
    /**
     * Counts are boxed Float, so fractional quantities survive the round trip, and any count may
     * be null.
     */
    protected Float stockCount;
    protected Float availableCount;
    protected Float reOrderPoint;
    protected Float reOrderLevel;

    protected UUID storeId;

    public Inventory(Calendar createdAt, Calendar updatedAt, Float stockCount, Float availableCount, Float reOrderPoint, Float reOrderLevel, UUID storeId) {
        this();

        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.stockCount = stockCount;
        this.availableCount = availableCount;
        this.reOrderPoint = reOrderPoint;
        this.reOrderLevel = reOrderLevel;
        this.storeId = storeId;
    }

    /**
     * Gson uses this no-arg constructor when createFromParcel builds an instance; it leaves every
     * field null.
     */
    public Inventory() {

    }

    /**
     * Gets the createdAt value for this Inventory.
     *
     * @return createdAt
     */
    public Calendar getCreatedAt() {
        return createdAt;
    }


    /**
     * Sets the createdAt value for this Inventory.
     *
     * @param createdAt
     */
    public void setCreatedAt(Calendar createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Gets the updatedAt value for this Inventory.
     *
     * @return updatedAt
     */
    public Calendar getUpdatedAt() {
        return updatedAt;
    }


    /**
     * Sets the updatedAt value for this Inventory.
     *
     * @param updatedAt
     */
    public void setUpdatedAt(Calendar updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Gets the stockCount value for this Inventory.
     *
     * @return stockCount
     */
    public Float getStockCount() {
        return stockCount;
    }


    /**
     * Sets the stockCount value for this Inventory.
     *
     * @param stockCount
     */
    public void setStockCount(Float stockCount) {
        this.stockCount = stockCount;
    }

    /**
     * Gets the availableCount value for this Inventory.
     *
     * @return availableCount
     */
    public Float getAvailableCount() {
        return availableCount;
    }


    /**
     * Sets the availableCount value for this Inventory.
     *
     * @param availableCount
     */
    public void setAvailableCount(Float availableCount) {
        this.availableCount = availableCount;
    }

    /**
     * Gets the reOrderPoint value for this Inventory.
     *
     * @return reOrderPoint
     */
    public Float getReOrderPoint() {
        return reOrderPoint;
    }


    /**
     * Sets the reOrderPoint value for this Inventory.
     *
     * @param reOrderPoint
     */
    public void setReOrderPoint(Float reOrderPoint) {
        this.reOrderPoint = reOrderPoint;
    }

    /**
     * Gets the reOrderLevel value for this Inventory.
     *
     * @return reOrderLevel
     */
    public Float getReOrderLevel() {
        return reOrderLevel;
    }


    /**
     * Sets the reOrderLevel value for this Inventory.
     *
     * @param reOrderLevel
     */
    public void setReOrderLevel(Float reOrderLevel) {
        this.reOrderLevel = reOrderLevel;
    }

    /**
     * Gets the storeId value for this Inventory.
     *
     * @return storeId
     */
    public UUID getStoreId() {
        return storeId;
    }


    /**
     * Sets the storeId value for this Inventory.
     *
     * @param storeId
     */
    public void setStoreId(UUID storeId) {
        this.storeId = storeId;
    }

    @Override
    public String toString() {
        // A fresh formatter per call, because SimpleDateFormat is not thread-safe. It uses a
        // 12-hour clock with an AM/PM marker and no seconds, in the device default time zone
        // rather than the Calendar's own. 14:05 prints as 02:05 PM.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
        StringBuilder builder = new StringBuilder();
        builder.append("Inventory [")
                .append("createdAt=")
                .append(createdAt == null ? "null" : sdf.format(createdAt.getTime()))

                .append(", updatedAt=")
                .append(updatedAt == null ? "null" : sdf.format(updatedAt.getTime()))

                .append(", stockCount=")
                .append(stockCount)

                .append(", availableCount=")
                .append(availableCount)

                .append(", reOrderPoint=")
                .append(reOrderPoint)

                .append(", reOrderLevel=")
                .append(reOrderLevel)

                .append(", storeId=")
                .append(storeId)

                .append("]");
        return builder.toString();
    }

    public static final Creator<Inventory> CREATOR = new Creator<Inventory>() {

        @Override
        public Inventory[] newArray(int size) {
            return new Inventory[size];
        }

        @Override
        public Inventory createFromParcel(Parcel source) {
            long start = System.currentTimeMillis();
            // Read the length first, in the order writeToParcel wrote it, because readByteArray
            // fills a preallocated array and throws if the stored length differs. These reads sit
            // outside the try, so a bad length propagates instead of giving null.
            int bytesSize = source.readInt();
            byte[] compressedBytes = new byte[bytesSize];

            source.readByteArray(compressedBytes);
            try {
                // Any failure while decompressing or parsing is printed, and the method returns
                // null.
                String json = Utils.decompress(compressedBytes);
                Log.d(TAG, " MEASURE_TIME Received bytes " + compressedBytes.length + " json size:" + json.length());
                Inventory inventory = Utils.getGsonObject().fromJson(json, Inventory.class);
                Log.d(TAG, " Gson Json string size:" + json.length());
                Log.d(TAG, " MEASURE_TIME Total read time " + (System.currentTimeMillis() - start));
                return inventory;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }

    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        byte[] compressedBytes;
        String json;
        long start = System.currentTimeMillis();
        try {
            // Layout is an int holding the compressed length, then the byte array.
            // createFromParcel reads them back in this order.
            json = Utils.getGsonObject().toJson(this);
            compressedBytes = Utils.compress(json);
            dest.writeInt(compressedBytes.length);
            dest.writeByteArray(compressedBytes);
            Log.d(TAG, " MEASURE_TIME Total write time " + (System.currentTimeMillis() - start) + " size:" + json.length() +
                    " compressedSize:" + compressedBytes.length);
        } catch (IOException e) {
            // The IOException is printed, not rethrown, and then nothing is written for this
            // object.
            e.printStackTrace();
        }
    }
}
