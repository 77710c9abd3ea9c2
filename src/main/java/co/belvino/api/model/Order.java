/*
 * Carries an order as a Parcelable built like Business: the shared Gson turns its fields into
 * JSON, Utils GZIP-compresses it, and the parcel holds the compressed length followed by the
 * bytes, which CREATOR reads back in that order. The items, amounts and statuses travel inside
 * that single JSON, so an OrderItem here is written as a plain JSON object and not through its own
 * writeToParcel. The setters are the only way to fill an order, and toString prints each part
 * through its own toString.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import co.belvino.model.Utils;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * An order sent to the device's order service. Crosses a Parcel as one compressed JSON blob, like
 * the Discovered* classes.
 */
public class Order implements Parcelable {
    protected UUID id;
    protected List<OrderItem> items;
    protected OrderAmounts amounts;
    protected OrderStatuses statuses;

    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }

        @Override
        public Order createFromParcel(Parcel in) {
            int size = in.readInt();
            byte[] data = new byte[size];
            in.readByteArray(data);
            try {
                return Utils.getGsonObject().fromJson(Utils.decompress(data), Order.class);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while decompressing or parsing returns null instead of an Order.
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

    public void setId(UUID id) {
        this.id = id;
    }

    public void setItems(List<OrderItem> items) {
        this.items = items;
    }

    public void setAmounts(OrderAmounts amounts) {
        this.amounts = amounts;
    }

    public void setStatuses(OrderStatuses statuses) {
        this.statuses = statuses;
    }

    @Override
    public String toString() {
        return "Order [id=" + id + ", items=" + items + ", amounts=" + amounts + ", statuses=" + statuses + "]";
    }
}
