/*
 * Fills in the GCM base service with this app's sender ID, status-bar icon resource and
 * image-download notification ID 1000.
 */
package jp.co.evrevan.kemokare;

import jp.co.evrevan.utility.ore_library.google.GCMIntentServiceBase;

public class GCMIntentService extends GCMIntentServiceBase {
	
	//GCMの送信者ID
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}
 
	@Override
	protected int R_drawable_ic_status() {
		return R.drawable.ic_status;
	}

	@Override
	protected int NOTIFICATION_ID_FOR_IMAGE_DOWNLOAD() {
		return 1000;
	}

}
