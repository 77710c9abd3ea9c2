/*
 * Describes one discovered virtual terminal service by its endpoint and lets it travel in a Parcel
 * as compressed JSON. writeToParcel produces a length-prefixed compressed JSON blob through Utils
 * and Gson. CREATOR.createFromParcel reads the length and the blob, decompresses and parses it
 * into a new instance, and returns null on a bad length or any decoding error.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;

public class DiscoveredVirtualTerminalService implements Parcelable {
	private static final String TAG = DiscoveredVirtualTerminalService.class.getSimpleName();

	protected DiscoveredEndpoint endPoint;

	public DiscoveredVirtualTerminalService() {
	}

	public DiscoveredVirtualTerminalService(DiscoveredEndpoint endPoint) {
		this();
		this.endPoint = endPoint;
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

	@Override
	public String toString() {
		return "DiscoveredVirtualTerminalService [endPoint=" + endPoint + "]";
	}

	/**
	 * newArray only allocates; every entry of the returned array starts as null.
	 */
	public static final Creator<DiscoveredVirtualTerminalService> CREATOR    = new Creator<DiscoveredVirtualTerminalService>() {
		@Override
		public DiscoveredVirtualTerminalService[] newArray(int size) {
			return new DiscoveredVirtualTerminalService[size];
		}

		@Override
		public DiscoveredVirtualTerminalService createFromParcel(Parcel source) {
			long start=System.currentTimeMillis();
			int compressedValueSize=source.readInt();
			if (compressedValueSize < 0 || compressedValueSize > source.dataAvail()) {
				Log.e(TAG, "Invalid compressed size " + compressedValueSize);
				return null;
			}
			byte[] bytes=new byte[compressedValueSize];
			// The length prefix that readByteArray finds must equal this array's size, which holds
			// when the parcel came from writeToParcel.
			source.readByteArray(bytes);
			try {
				String jsonString=Utils.decompress(bytes);
				Log.d(TAG, " MEASURE_TIME Received bytes " + bytes.length + " json size:" + jsonString.length());
				DiscoveredVirtualTerminalService valueObject = Utils.getGsonObject().fromJson(jsonString, DiscoveredVirtualTerminalService.class);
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
			// Serializes this object with Gson, so the endpoint is nested inside the JSON rather
			// than parceled on its own.
			String jsonString=Utils.getGsonObject().toJson(this);
			byte[] compressed=Utils.compress(jsonString);
			dest.writeInt(compressed.length);
			dest.writeByteArray(compressed);
			Log.d(TAG, " MEASURE_TIME Total write time " + (System.currentTimeMillis() - start) + " size:" + jsonString.length() + " compressedSize:" + compressed.length);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 because the parcel carries only bytes and no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
}
