/*
 * Holds an endpoint and a sync frequency for one service, and moves them across an Android Parcel
 * as compressed JSON rather than field by field. writeToParcel turns the whole object into a JSON
 * string with the shared Gson instance from Utils, compresses it, and writes the byte count
 * followed by the bytes. CREATOR.createFromParcel reads those two items back in the same order,
 * decompresses them, and rebuilds a fresh object with Gson. A failed read yields null instead of
 * an object.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;

public class DiscoveredPaymentService implements Parcelable {
	private static final String TAG = DiscoveredPaymentService.class.getSimpleName();

	protected DiscoveredEndpoint	endPoint;
	/**
	 * Boxed Integer, so it stays null when the parsed JSON carries no value for it.
	 */
	protected Integer				syncFrequency;

	public DiscoveredPaymentService() {
	}

	public DiscoveredPaymentService(DiscoveredEndpoint endPoint, Integer syncFrequency) {
		this();
		this.endPoint = endPoint;
		this.syncFrequency = syncFrequency;
	}

	/**
	 * @return the endPoint
	 */
	public DiscoveredEndpoint getEndPoint() {
		return endPoint;
	}

	/**
	 * @param endPoint the endPoint to set
	 */
	public void setEndPoint(DiscoveredEndpoint endPoint) {
		this.endPoint = endPoint;
	}

	/**
	 * @return the syncFrequency
	 */
	public Integer getSyncFrequency() {
		return syncFrequency;
	}

	/**
	 * @param syncFrequency the syncFrequency to set
	 */
	public void setSyncFrequency(Integer syncFrequency) {
		this.syncFrequency = syncFrequency;
	}

	@Override
	public String toString() {
		return "DiscoveredPaymentService [endPoint=" + endPoint + ", syncFrequency=" + syncFrequency + "]";
	}

	public static final Creator<DiscoveredPaymentService> CREATOR    = new Creator<DiscoveredPaymentService>() {
		@Override
		public DiscoveredPaymentService[] newArray(int size) {
			return new DiscoveredPaymentService[size];
		}

		@Override
		public DiscoveredPaymentService createFromParcel(Parcel source) {
			long start=System.currentTimeMillis();
			int compressedValueSize=source.readInt();
			// Rejects a negative count or one larger than the bytes left in the parcel, so the
			// array below is never bigger than what remains; with 40 bytes left and a count of
			// 300, the method logs and returns null.
			if (compressedValueSize < 0 || compressedValueSize > source.dataAvail()) {
				Log.e(TAG, "Invalid compressed size " + compressedValueSize);
				return null;
			}
			byte[] bytes=new byte[compressedValueSize];
			source.readByteArray(bytes);
			try {
				String jsonString=Utils.decompress(bytes);
				Log.d(TAG, " MEASURE_TIME Received bytes " + bytes.length + " json size:" + jsonString.length());
				DiscoveredPaymentService valueObject = Utils.getGsonObject().fromJson(jsonString, DiscoveredPaymentService.class);
				Log.d(TAG, " Gson Json string size:" + jsonString.length());
				Log.d(TAG, " MEASURE_TIME Total read time " + (System.currentTimeMillis() - start));
				return valueObject;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		long start=System.currentTimeMillis();
		try {
			// Gson walks the fields itself, so endPoint is written as nested JSON and its own
			// parcel code is not used.
			String jsonString=Utils.getGsonObject().toJson(this);
			byte[] compressed=Utils.compress(jsonString);
			dest.writeInt(compressed.length);
			dest.writeByteArray(compressed);
			Log.d(TAG, " MEASURE_TIME Total write time " + (System.currentTimeMillis() - start) + " size:" + jsonString.length() + " compressedSize:" + compressed.length);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
