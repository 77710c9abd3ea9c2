/*
 * Records identifying and state details about a client device as nine strings, and sends them
 * across an Android Parcel as one compressed JSON string. The constructor and setters only store
 * values. writeToParcel serializes every field through the Gson instance from Utils, compresses
 * the text, and writes the compressed length followed by the bytes. CREATOR.createFromParcel reads
 * those two items in the same order, checks the length against the remaining parcel data, then
 * decompresses and parses. It returns null when the size check fails or when decompression or
 * parsing throws.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;

public class DiscoveryClient implements Parcelable {
	private static final String TAG = DiscoveryClient.class.getSimpleName();

	/**
	 * All nine fields are plain strings with no format checks, so any value, including null, is
	 * kept and serialized as given.
	 */
	protected String	serial;
	protected String	deviceId;
	protected String	build;
	protected String	agent;
	protected String	agentVersion;
	protected String	gpsLocation;
	protected String	buildType;
	protected String	keyState;
	protected String	tamperState;

	public DiscoveryClient() {
	}

	/**
	 * Every parameter is a String, so the compiler cannot catch arguments passed in the wrong
	 * order; the position here, from serial first to tamperState last, is the only thing tying
	 * each argument to its field.
	 */
	public DiscoveryClient(String serial, String deviceId, String build, String agent, String agentVersion, String gpsLocation, String buildType, String keyState, String tamperState) {
		this();
		this.serial = serial;
		this.deviceId = deviceId;
		this.build = build;
		this.agent = agent;
		this.agentVersion = agentVersion;
		this.gpsLocation = gpsLocation;
		this.buildType = buildType;
		this.keyState = keyState;
		this.tamperState = tamperState;
	}

	/**
	 * @return the serial
	 */
	public String getSerial() {
		return serial;
	}

	/**
	 * @param serial the serial to set
	 */
	public void setSerial(String serial) {
		this.serial = serial;
	}

	/**
	 * @return the deviceId
	 */
	public String getDeviceId() {
		return deviceId;
	}

	/**
	 * @param deviceId the deviceId to set
	 */
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * @return the build
	 */
	public String getBuild() {
		return build;
	}

	/**
	 * @param build the build to set
	 */
	public void setBuild(String build) {
		this.build = build;
	}

	/**
	 * @return the agent
	 */
	public String getAgent() {
		return agent;
	}

	/**
	 * @param agent the agent to set
	 */
	public void setAgent(String agent) {
		this.agent = agent;
	}

	/**
	 * @return the agentVersion
	 */
	public String getAgentVersion() {
		return agentVersion;
	}

	/**
	 * @param agentVersion the agentVersion to set
	 */
	public void setAgentVersion(String agentVersion) {
		this.agentVersion = agentVersion;
	}

	/**
	 * @return the gpsLocation
	 */
	public String getGpsLocation() {
		return gpsLocation;
	}

	/**
	 * @param gpsLocation the gpsLocation to set
	 */
	public void setGpsLocation(String gpsLocation) {
		this.gpsLocation = gpsLocation;
	}

	/**
	 * @return the buildType
	 */
	public String getBuildType() {
		return buildType;
	}

	/**
	 * @param buildType the buildType to set
	 */
	public void setBuildType(String buildType) {
		this.buildType = buildType;
	}

	/**
	 * @return the keyState
	 */
	public String getKeyState() {
		return keyState;
	}

	/**
	 * @param keyState the keyState to set
	 */
	public void setKeyState(String keyState) {
		this.keyState = keyState;
	}

	/**
	 * @return the tamperState
	 */
	public String getTamperState() {
		return tamperState;
	}

	/**
	 * @param tamperState the tamperState to set
	 */
	public void setTamperState(String tamperState) {
		this.tamperState = tamperState;
	}

	@Override
	public String toString() {
		// Includes every field, including gpsLocation and the key and tamper states, so anything
		// that logs this string logs those values too.
		return "DiscoveryClient [serial=" + serial + ", deviceId=" + deviceId + ", build=" + build + ", agent=" + agent + ", agentVersion=" + agentVersion + ", gpsLocation="
				+ gpsLocation + ", buildType=" + buildType + ", keyState=" + keyState + ", tamperState=" + tamperState + "]";
	}

	public static final Creator<DiscoveryClient> CREATOR    = new Creator<DiscoveryClient>() {
		@Override
		public DiscoveryClient[] newArray(int size) {
			return new DiscoveryClient[size];
		}

		@Override
		public DiscoveryClient createFromParcel(Parcel source) {
			long start=System.currentTimeMillis();
			int compressedValueSize=source.readInt();
			// A count below zero or above the remaining parcel bytes, such as 2048 with 300 left,
			// is logged and returns null before any buffer is allocated.
			if (compressedValueSize < 0 || compressedValueSize > source.dataAvail()) {
				Log.e(TAG, "Invalid compressed size " + compressedValueSize);
				return null;
			}
			byte[] bytes=new byte[compressedValueSize];
			source.readByteArray(bytes);
			try {
				String jsonString=Utils.decompress(bytes);
				Log.d(TAG, " MEASURE_TIME Received bytes " + bytes.length + " json size:" + jsonString.length());
				// Parsing targets DiscoveryClient.class and gives a new instance with fields set
				// from the JSON; values absent from the JSON stay null.
				DiscoveryClient valueObject = Utils.getGsonObject().fromJson(jsonString, DiscoveryClient.class);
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
			// Reports elapsed milliseconds along with both the uncompressed character count and
			// the compressed byte count.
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
