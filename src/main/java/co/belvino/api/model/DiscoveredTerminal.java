/*
 * Carries two lists, activations and potential businesses, across an Android Parcel as a
 * compressed JSON string instead of writing each list element. Serialization goes from Gson to
 * text, then from text to compressed bytes, then to a length int plus the bytes. CREATOR reverses
 * those steps in the same order and returns null when the size is invalid or decoding fails.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;
import java.util.List;

public class DiscoveredTerminal implements Parcelable {
	private static final String TAG = DiscoveredTerminal.class.getSimpleName();

	/**
	 * Gson reads the declared generic type of each list field, so parsing into
	 * DiscoveredTerminal.class rebuilds the elements as DiscoveredActivation and
	 * DiscoveredBusiness objects.
	 */
	protected List<DiscoveredActivation>  activations;
	protected List<DiscoveredBusiness>    potentialBusinesses;

	public DiscoveredTerminal() {
	}

	/**
	 * Stores the caller's list references as given, so later changes to those lists show through
	 * this object.
	 */
	public DiscoveredTerminal(List<DiscoveredActivation> activations, List<DiscoveredBusiness> potentialBusinesses) {
		this();
		this.activations = activations;
		this.potentialBusinesses = potentialBusinesses;
	}

	/**
	 * @return the activations
	 */
	public List<DiscoveredActivation> getActivations() {
		return activations;
	}

	/**
	 * @param activations the activations to set
	 */
	public void setActivations(List<DiscoveredActivation> activations) {
		this.activations = activations;
	}

	/**
	 * @return the potentialBusinesses
	 */
	public List<DiscoveredBusiness> getPotentialBusinesses() {
		return potentialBusinesses;
	}

	/**
	 * @param potentialBusinesses the potentialBusinesses to set
	 */
	public void setPotentialBusinesses(List<DiscoveredBusiness> potentialBusinesses) {
		this.potentialBusinesses = potentialBusinesses;
	}

	@Override
	public String toString() {
		return "DiscoveredTerminal [activations=" + activations + ", potentialBusinesses=" + potentialBusinesses + "]";
	}

	public static final Creator<DiscoveredTerminal> CREATOR    = new Creator<DiscoveredTerminal>() {
		@Override
		public DiscoveredTerminal[] newArray(int size) {
			return new DiscoveredTerminal[size];
		}

		@Override
		public DiscoveredTerminal createFromParcel(Parcel source) {
			long start=System.currentTimeMillis();
			int compressedValueSize=source.readInt();
			// Guards the allocation below: a count under zero or above the bytes still available,
			// such as 900 with 120 left, is logged and yields null.
			if (compressedValueSize < 0 || compressedValueSize > source.dataAvail()) {
				Log.e(TAG, "Invalid compressed size " + compressedValueSize);
				return null;
			}
			byte[] bytes=new byte[compressedValueSize];
			source.readByteArray(bytes);
			try {
				String jsonString=Utils.decompress(bytes);
				// Logs the compressed byte count beside the decompressed character count, which
				// shows how much the JSON shrank.
				Log.d(TAG, " MEASURE_TIME Received bytes " + bytes.length + " json size:" + jsonString.length());
				DiscoveredTerminal valueObject = Utils.getGsonObject().fromJson(jsonString, DiscoveredTerminal.class);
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
