package jp.co.evrevan.kemokare;

import jp.co.evrevan.utility.ore_library.DownloadReceiverBase;

/**
 * Moves a saved image into Downloads/kemokare with its type's extension.
 */
public class DownloadReceiver extends DownloadReceiverBase {
	@Override
	protected int R_drawable_ic_status() {
		return R.drawable.ic_status;
	}

	@Override
	protected int NOTIFICATION_ID_FOR_IMAGE_DOWNLOAD() {
		return new KemokareConstData().NOTIFICATION_ID_FOR_IMAGE_DOWNLOAD();
	}

	@Override
	protected String DirectoryName() {
		return "kemokare";
	}
}
