/*
 * Wraps a single endpoint for a discovered service and makes it Parcelable by round-tripping it
 * through compressed JSON. writeToParcel writes the compressed length and then the compressed
 * bytes. createFromParcel reads them in that order, decompresses the text, and hands it to Gson to
 * build a new instance.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;

public class DiscoveredStatsService implements Parcelable {
	private static final String TAG = DiscoveredStatsService.class.getSimpleName();

	protected DiscoveredEndpoint endPoint;

	/**
	 * Gson can use this no-argument constructor when createFromParcel rebuilds an instance from
	 * JSON.
	 */
	public DiscoveredStatsService() {
	}

	public DiscoveredStatsService(DiscoveredEndpoint endPoint) {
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
		return "DiscoveredStatsService [endPoint=" + endPoint + "]";
	}

	public static final Creator<DiscoveredStatsService> CREATOR    = new Creator<DiscoveredStatsService>() {
		@Override
		public DiscoveredStatsService[] newArray(int size) {
			return new DiscoveredStatsService[size];
		}

		@Override
		public DiscoveredStatsService createFromParcel(Parcel source) {
			long start=System.currentTimeMillis();
			int compressedValueSize=source.readInt();
			// Negative counts and counts past the remaining data are refused with a logged error
			// and a null result; for example, 1000 with only 64 bytes available returns null.
			if (compressedValueSize < 0 || compressedValueSize > source.dataAvail()) {
				Log.e(TAG, "Invalid compressed size " + compressedValueSize);
				return null;
			}
			byte[] bytes=new byte[compressedValueSize];
			source.readByteArray(bytes);
			try {
				String jsonString=Utils.decompress(bytes);
				Log.d(TAG, " MEASURE_TIME Received bytes " + bytes.length + " json size:" + jsonString.length());
				DiscoveredStatsService valueObject = Utils.getGsonObject().fromJson(jsonString, DiscoveredStatsService.class);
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
