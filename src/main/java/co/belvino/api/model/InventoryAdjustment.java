package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Adjustment header parcelled as compressed JSON of these six fields. Both ends must share this
 * class shape, because the Gson form of the fields is the parcel format.
 */
public class InventoryAdjustment implements Parcelable {
    private static final String TAG = "InventoryAdjustment";

    protected Calendar createdAt;
    protected Calendar updatedAt;
    protected InventoryAdjustmentStatus status;
    protected StockAdjustmentType type;
    protected String id;
    protected String name;

    public InventoryAdjustment(Calendar createdAt, Calendar updatedAt, InventoryAdjustmentStatus status, StockAdjustmentType type, String id, String name) {
        this();

        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.status = status;
        this.type = type;
        this.id = id;
        this.name = name;
    }

    /**
     * Gson uses this no-arg constructor on the read side; every field starts null.
     */
    public InventoryAdjustment() {

    }

    /**
     * Gets the createdAt value for this InventoryAdjustment.
     *
     * @return createdAt
     */
    public Calendar getCreatedAt() {
        return createdAt;
    }


    /**
     * Sets the createdAt value for this InventoryAdjustment.
     *
     * @param createdAt
     */
    public void setCreatedAt(Calendar createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Gets the updatedAt value for this InventoryAdjustment.
     *
     * @return updatedAt
     */
    public Calendar getUpdatedAt() {
        return updatedAt;
    }


    /**
     * Sets the updatedAt value for this InventoryAdjustment.
     *
     * @param updatedAt
     */
    public void setUpdatedAt(Calendar updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Gets the status value for this InventoryAdjustment.
     *
     * @return status
     */
    public InventoryAdjustmentStatus getStatus() {
        return status;
    }


    /**
     * Sets the status value for this InventoryAdjustment.
     *
     * @param status
     */
    public void setStatus(InventoryAdjustmentStatus status) {
        this.status = status;
    }

    /**
     * Gets the type value for this InventoryAdjustment.
     *
     * @return type
     */
    public StockAdjustmentType getType() {
        return type;
    }


    /**
     * Sets the type value for this InventoryAdjustment.
     *
     * @param type
     */
    public void setType(StockAdjustmentType type) {
        this.type = type;
    }

    /**
     * Gets the id value for this InventoryAdjustment.
     *
     * @return id
     */
    public String getId() {
        return id;
    }


    /**
     * Sets the id value for this InventoryAdjustment.
     *
     * @param id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Gets the name value for this InventoryAdjustment.
     *
     * @return name
     */
    public String getName() {
        return name;
    }


    /**
     * Sets the name value for this InventoryAdjustment.
     *
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // A new formatter per call, since SimpleDateFormat is not thread-safe. It uses a 12-hour
        // clock with AM/PM and no seconds, in the device default zone: 09:30 at night prints as
        // 09:30 PM.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
        StringBuilder builder = new StringBuilder();
        builder.append("InventoryAdjustment [")
                .append("createdAt=")
                .append(createdAt == null ? "null" : sdf.format(createdAt.getTime()))

                .append(", updatedAt=")
                .append(updatedAt == null ? "null" : sdf.format(updatedAt.getTime()))

                .append(", status=")
                .append(status)

                .append(", type=")
                .append(type)

                .append(", id=")
                .append(id)

                .append(", name=")
                .append(name)

                .append("]");
        return builder.toString();
    }

    public static final Creator<InventoryAdjustment> CREATOR = new Creator<InventoryAdjustment>() {

        @Override
        public InventoryAdjustment[] newArray(int size) {
            return new InventoryAdjustment[size];
        }

        @Override
        public InventoryAdjustment createFromParcel(Parcel source) {
            long start = System.currentTimeMillis();
            // The length int comes first and must match what readByteArray finds, or that call
            // throws. These reads run before the try, so such errors are not turned into null.
            int bytesSize = source.readInt();
            byte[] compressedBytes = new byte[bytesSize];

            source.readByteArray(compressedBytes);
            try {
                // Decompression or Gson errors are printed, and null is returned.
                String json = Utils.decompress(compressedBytes);
                Log.d(TAG, " MEASURE_TIME Received bytes " + compressedBytes.length + " json size:" + json.length());
                InventoryAdjustment inventoryAdjustment = Utils.getGsonObject().fromJson(json, InventoryAdjustment.class);
                Log.d(TAG, " Gson Json string size:" + json.length());
                Log.d(TAG, " MEASURE_TIME Total read time " + (System.currentTimeMillis() - start));
                return inventoryAdjustment;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }

    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        byte[] compressedBytes;
        String json;
        long start = System.currentTimeMillis();
        try {
            // Writes the compressed length as an int, then the bytes, in the order
            // createFromParcel expects.
            json = Utils.getGsonObject().toJson(this);
            compressedBytes = Utils.compress(json);
            dest.writeInt(compressedBytes.length);
            dest.writeByteArray(compressedBytes);
            Log.d(TAG, " MEASURE_TIME Total write time " + (System.currentTimeMillis() - start) + " size:" + json.length() +
                    " compressedSize:" + compressedBytes.length);
        } catch (IOException e) {
            // Printed and swallowed; in that case the parcel gets neither length nor bytes for
            // this object.
            e.printStackTrace();
        }
    }
}
