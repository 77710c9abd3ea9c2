package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;
import java.util.UUID;

/**
 * Flat per-product view that joins stock figures with product identity. It crosses processes as
 * compressed JSON, and unlike Inventory it carries no timestamps.
 */
public class InventorySummary implements Parcelable {

    private static final String TAG = "InventorySummary";

    /**
     * Counts are boxed Float and may be null or fractional.
     */
    protected Float stockCount;
    protected Float availableCount;
    protected Float reOrderPoint;
    protected Float reOrderLevel;
    protected String productId;
    protected String productName;
    protected String productShortCode;
    protected String sku;
    /**
     * storeId is a UUID object, not a string; its JSON form comes from the shared Gson instance.
     */
    protected UUID storeId;

    public InventorySummary(Float stockCount, Float availableCount, Float reOrderPoint, Float reOrderLevel,
                            String productId, String productName, String productShortCode, String sku, UUID storeId) {
        this();
        this.stockCount = stockCount;
        this.availableCount = availableCount;
        this.reOrderPoint = reOrderPoint;
        this.reOrderLevel = reOrderLevel;
        this.productId = productId;
        this.productName = productName;
        this.productShortCode = productShortCode;
        this.sku = sku;
        this.storeId = storeId;
    }

    /**
     * No-arg constructor used by Gson in createFromParcel; every field starts null.
     */
    public InventorySummary() {

    }

    /**
     * Gets the stockCount value for this InventorySummary.
     *
     * @return stockCount
     */
    public Float getStockCount() {
        return stockCount;
    }


    /**
     * Sets the stockCount value for this InventorySummary.
     *
     * @param stockCount
     */
    public void setStockCount(Float stockCount) {
        this.stockCount = stockCount;
    }

    /**
     * Gets the availableCount value for this InventorySummary.
     *
     * @return availableCount
     */
    public Float getAvailableCount() {
        return availableCount;
    }


    /**
     * Sets the availableCount value for this InventorySummary.
     *
     * @param availableCount
     */
    public void setAvailableCount(Float availableCount) {
        this.availableCount = availableCount;
    }

    /**
     * Gets the reOrderPoint value for this InventorySummary.
     *
     * @return reOrderPoint
     */
    public Float getReOrderPoint() {
        return reOrderPoint;
    }


    /**
     * Sets the reOrderPoint value for this InventorySummary.
     *
     * @param reOrderPoint
     */
    public void setReOrderPoint(Float reOrderPoint) {
        this.reOrderPoint = reOrderPoint;
    }

    /**
     * Gets the reOrderLevel value for this InventorySummary.
     *
     * @return reOrderLevel
     */
    public Float getReOrderLevel() {
        return reOrderLevel;
    }


    /**
     * Sets the reOrderLevel value for this InventorySummary.
     *
     * @param reOrderLevel
     */
    public void setReOrderLevel(Float reOrderLevel) {
        this.reOrderLevel = reOrderLevel;
    }

    /**
     * Gets the productId value for this InventorySummary.
     *
     * @return productId
     */
    public String getProductId() {
        return productId;
    }


    /**
     * Sets the productId value for this InventorySummary.
     *
     * @param productId
     */
    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * Gets the productName value for this InventorySummary.
     *
     * @return productName
     */
    public String getProductName() {
        return productName;
    }


    /**
     * Sets the productName value for this InventorySummary.
     *
     * @param productName
     */
    public void setProductName(String productName) {
        this.productName = productName;
    }

    /**
     * Gets the productShortCode value for this InventorySummary.
     *
     * @return productShortCode
     */
    public String getProductShortCode() {
        return productShortCode;
    }


    /**
     * Sets the productShortCode value for this InventorySummary.
     *
     * @param productShortCode
     */
    public void setProductShortCode(String productShortCode) {
        this.productShortCode = productShortCode;
    }

    /**
     * Gets the sku value for this InventorySummary.
     *
     * @return sku
     */
    public String getSku() {
        return sku;
    }


    /**
     * Sets the sku value for this InventorySummary.
     *
     * @param sku
     */
    public void setSku(String sku) {
        this.sku = sku;
    }

    /**
     * Gets the storeId value for this InventorySummary.
     *
     * @return storeId
     */
    public UUID getStoreId() {
        return storeId;
    }


    /**
     * Sets the storeId value for this InventorySummary.
     *
     * @param storeId
     */
    public void setStoreId(UUID storeId) {
        this.storeId = storeId;
    }

    @Override
    public String toString() {
        // No dates here, so no formatter is needed. StringBuilder prints a null Float, String or
        // UUID as "null" without throwing.
        StringBuilder builder = new StringBuilder();
        builder.append("InventorySummary [")
                .append("stockCount=")
                .append(stockCount)

                .append(", availableCount=")
                .append(availableCount)

                .append(", reOrderPoint=")
                .append(reOrderPoint)

                .append(", reOrderLevel=")
                .append(reOrderLevel)

                .append(", productId=")
                .append(productId)

                .append(", productName=")
                .append(productName)

                .append(", productShortCode=")
                .append(productShortCode)

                .append(", sku=")
                .append(sku)

                .append(", storeId=")
                .append(storeId)

                .append("]");
        return builder.toString();
    }

    public static final Creator<InventorySummary> CREATOR = new Creator<InventorySummary>() {

        @Override
        public InventorySummary[] newArray(int size) {
            return new InventorySummary[size];
        }

        @Override
        public InventorySummary createFromParcel(Parcel source) {
            long start = System.currentTimeMillis();
            // Length first, then bytes, mirroring writeToParcel. A length that does not match the
            // stored array makes readByteArray throw, and because these reads precede the try,
            // that is not converted to null.
            int bytesSize = source.readInt();
            byte[] compressedBytes = new byte[bytesSize];

            source.readByteArray(compressedBytes);
            try {
                // Decompression or parse failures are printed, and the caller gets null.
                String json = Utils.decompress(compressedBytes);
                Log.d(TAG, " MEASURE_TIME Received bytes " + compressedBytes.length + " json size:" + json.length());
                InventorySummary inventorySummary = Utils.getGsonObject().fromJson(json, InventorySummary.class);
                Log.d(TAG, " Gson Json string size:" + json.length());
                Log.d(TAG, " MEASURE_TIME Total read time " + (System.currentTimeMillis() - start));
                return inventorySummary;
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
            // The whole object becomes one JSON string before compression, so the parcel size
            // depends on the compressed JSON, not on the field count.
            json = Utils.getGsonObject().toJson(this);
            compressedBytes = Utils.compress(json);
            // This int lets the reader allocate an array of exactly the stored size before
            // readByteArray.
            dest.writeInt(compressedBytes.length);
            dest.writeByteArray(compressedBytes);
            Log.d(TAG, " MEASURE_TIME Total write time " + (System.currentTimeMillis() - start) + " size:" + json.length() +
                    " compressedSize:" + compressedBytes.length);
        } catch (IOException e) {
            // Printed and swallowed; nothing is written for this object then.
            e.printStackTrace();
        }
    }
}
