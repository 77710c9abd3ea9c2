/*
 * Carries one order line as a Parcelable with the same scheme as Order. Its fields become Gson
 * JSON, which is GZIP-compressed and written as the length followed by the bytes; CREATOR reads
 * them back the same way and returns null on any failure. The unit price is a Long of cents, while
 * the quantity is a Float, so quantities such as 1.5 fit. Fields left null are omitted from the
 * JSON, and enum fields travel as their constant names.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import co.belvino.model.Utils;

import java.io.IOException;

/**
 * One line of an order or of the second screen. Prices are in cents. Crosses a Parcel as one
 * compressed JSON blob, like the Discovered* classes.
 */
public class OrderItem implements Parcelable {
    protected String name;
    protected Long unitPrice;
    protected Float quantity;
    protected UnitOfMeasure unitOfMeasure;
    protected OrderItemStatus status;

    public static final Creator<OrderItem> CREATOR = new Creator<OrderItem>() {
        @Override
        public OrderItem[] newArray(int size) {
            return new OrderItem[size];
        }

        @Override
        public OrderItem createFromParcel(Parcel in) {
            int size = in.readInt();
            byte[] data = new byte[size];
            in.readByteArray(data);
            try {
                return Utils.getGsonObject().fromJson(Utils.decompress(data), OrderItem.class);
            } catch (Exception e) {
                e.printStackTrace();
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
            // The blob is compressed on its own, so an item parcelled alone is encoded differently
            // from one inside an Order's JSON.
            byte[] data = Utils.compress(Utils.getGsonObject().toJson(this));
            dest.writeInt(data.length);
            dest.writeByteArray(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUnitPrice(Long unitPrice) {
        this.unitPrice = unitPrice;
    }

    public void setQuantity(Float quantity) {
        this.quantity = quantity;
    }

    public void setUnitOfMeasure(UnitOfMeasure unitOfMeasure) {
        this.unitOfMeasure = unitOfMeasure;
    }

    public void setStatus(OrderItemStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "OrderItem [name=" + name + ", unitPrice=" + unitPrice + ", quantity=" + quantity
                + ", unitOfMeasure=" + unitOfMeasure + ", status=" + status + "]";
    }
}
