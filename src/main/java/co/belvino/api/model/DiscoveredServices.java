/*
 * Groups the optional descriptions of eleven discovered services into one object and carries the
 * whole set across an Android Parcel as one compressed JSON string. Each service slot is a plain
 * field with a getter and setter. writeToParcel serializes the object with the Utils Gson
 * instance, compresses the text, and writes the compressed length followed by the bytes; CREATOR
 * reads the same two items back in the same order before decompressing and parsing. Gson writes
 * the nested services as part of this JSON, not through their own Parcelable code, so one size
 * header covers all of them. A failed read returns null.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;

public class DiscoveredServices implements Parcelable {
	private static final String TAG = DiscoveredServices.class.getSimpleName();

	/**
	 * Every service field may be null; the no-argument constructor leaves all of them unset, and
	 * Gson fills in only those present in the JSON.
	 */
	protected DiscoveredAppUpdateService        appUpdateService;
	protected DiscoveredBillingService          billingService;
	protected DiscoveredBusinessService         businessService;
	protected DiscoveredCatalogService          catalogService;
	protected DiscoveredCloudMessageService     cloudMessageService;
	protected DiscoveredEmailService            emailService;
	protected DiscoveredMothershipService       mothershipService;
	protected DiscoveredNotificationService     notificationService;
	protected DiscoveredPaymentService          paymentService;
	protected DiscoveredStatsService            statsService;
	protected DiscoveredVirtualTerminalService vtService;

	public DiscoveredServices() {
	}

	/**
	 * Argument order matches the field order above; since no two of the eleven parameters share a
	 * type, the compiler rejects two swapped arguments.
	 */
	public DiscoveredServices(DiscoveredAppUpdateService appUpdateService, DiscoveredBillingService billingService, DiscoveredBusinessService businessService,
			DiscoveredCatalogService catalogService, DiscoveredCloudMessageService cloudMessageService, DiscoveredEmailService emailService,
			DiscoveredMothershipService mothershipService, DiscoveredNotificationService notificationService, DiscoveredPaymentService paymentService,
			DiscoveredStatsService statsService, DiscoveredVirtualTerminalService vtService) {
		this();
		this.appUpdateService = appUpdateService;
		this.billingService = billingService;
		this.businessService = businessService;
		this.catalogService = catalogService;
		this.cloudMessageService = cloudMessageService;
		this.emailService = emailService;
		this.mothershipService = mothershipService;
		this.notificationService = notificationService;
		this.paymentService = paymentService;
		this.statsService = statsService;
		this.vtService = vtService;
	}

	public DiscoveredAppUpdateService getAppUpdateService() {
		return appUpdateService;
	}

	public void setAppUpdateService(DiscoveredAppUpdateService appUpdateService) {
		this.appUpdateService = appUpdateService;
	}

	public DiscoveredBillingService getBillingService() {
		return billingService;
	}

	public void setBillingService(DiscoveredBillingService billingService) {
		this.billingService = billingService;
	}

	public DiscoveredBusinessService getBusinessService() {
		return businessService;
	}

	public void setBusinessService(DiscoveredBusinessService businessService) {
		this.businessService = businessService;
	}

	public DiscoveredCatalogService getCatalogService() {
		return catalogService;
	}

	public void setCatalogService(DiscoveredCatalogService catalogService) {
		this.catalogService = catalogService;
	}

	public DiscoveredCloudMessageService getCloudMessageService() {
		return cloudMessageService;
	}

	public void setCloudMessageService(DiscoveredCloudMessageService cloudMessageService) {
		this.cloudMessageService = cloudMessageService;
	}

	public DiscoveredEmailService getEmailService() {
		return emailService;
	}

	public void setEmailService(DiscoveredEmailService emailService) {
		this.emailService = emailService;
	}

	public DiscoveredMothershipService getMothershipService() {
		return mothershipService;
	}

	public void setMothershipService(DiscoveredMothershipService mothershipService) {
		this.mothershipService = mothershipService;
	}

	public DiscoveredNotificationService getNotificationService() {
		return notificationService;
	}

	public void setNotificationService(DiscoveredNotificationService notificationService) {
		this.notificationService = notificationService;
	}

	public DiscoveredPaymentService getPaymentService() {
		return paymentService;
	}

	public void setPaymentService(DiscoveredPaymentService paymentService) {
		this.paymentService = paymentService;
	}

	public DiscoveredStatsService getStatsService() {
		return statsService;
	}

	public void setStatsService(DiscoveredStatsService statsService) {
		this.statsService = statsService;
	}

	public DiscoveredVirtualTerminalService getVtService() {
		return vtService;
	}

	public void setVtService(DiscoveredVirtualTerminalService vtService) {
		this.vtService = vtService;
	}

	@Override
	public String toString() {
		// Builds the text from each nested service's own toString, so an unset slot prints as
		// null.
		return "DiscoveredServices [appUpdateService=" + appUpdateService + ", billingService=" + billingService + ", businessService=" + businessService + ", catalogService="
				+ catalogService + ", cloudMessageService=" + cloudMessageService + ", emailService=" + emailService + ", mothershipService=" + mothershipService
				+ ", notificationService=" + notificationService + ", paymentService=" + paymentService + ", statsService=" + statsService + ", vtService=" + vtService
				+ "]";
	}

	/**
	 * Required by Parcelable: Android looks up this static field by name to rebuild instances and
	 * arrays from a Parcel.
	 */
	public static final Creator<DiscoveredServices> CREATOR    = new Creator<DiscoveredServices>() {
		@Override
		public DiscoveredServices[] newArray(int size) {
			return new DiscoveredServices[size];
		}

		@Override
		public DiscoveredServices createFromParcel(Parcel source) {
			long start=System.currentTimeMillis();
			int compressedValueSize=source.readInt();
			// A negative count or one past the remaining data is logged and turned into a null
			// result; for example, a count of 5000 with 200 bytes available returns null before
			// any array is allocated.
			if (compressedValueSize < 0 || compressedValueSize > source.dataAvail()) {
				Log.e(TAG, "Invalid compressed size " + compressedValueSize);
				return null;
			}
			byte[] bytes=new byte[compressedValueSize];
			// readByteArray expects the length prefix written by writeByteArray to match this
			// array's length, so the int read above must come from the matching writeInt.
			source.readByteArray(bytes);
			try {
				String jsonString=Utils.decompress(bytes);
				Log.d(TAG, " MEASURE_TIME Received bytes " + bytes.length + " json size:" + jsonString.length());
				DiscoveredServices valueObject = Utils.getGsonObject().fromJson(jsonString, DiscoveredServices.class);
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
			// The explicit length goes first because createFromParcel needs it to size its buffer
			// before calling readByteArray.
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
