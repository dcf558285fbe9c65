package jp.co.evrevan.framework.auth;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.UUID;

import jp.co.evrevan.framework.CryptoAES;
import jp.co.evrevan.framework.DLog;

/**
 * The UUID of this app on this device, made here and kept on external storage so that it outlives
 * the app's own data: {storage}/{package}/{prefix}uuid. The shared UUID of the apps of one access
 * group is kept sealed with the shared key (AES, IV in front) in {storage}/{service}/{prefix}{group}.
 * "" means the UUID could not be kept (storage not mounted or not writable).
 */
public class UuidManager {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final File uuidFile;
	private final File sharedUuidFile;
	private final String sharedKey;

	/**
	 * @param prefix put in front of the file names ("" for none)
	 * @param storageRoot where the folders are made; null for the external storage root
	 */
	public UuidManager(Context context, String prefix, File storageRoot, String service, String accessGroup, String sharedKey) {
		File root = storageRoot != null ? storageRoot : Environment.getExternalStorageDirectory();
		this.uuidFile = new File(new File(root, context.getPackageName()), prefix + "uuid");
		this.sharedUuidFile = new File(new File(root, service), prefix + accessGroup);
		this.sharedKey = sharedKey;
	}

	public synchronized String getUUID() {
		byte[] kept = read(uuidFile);
		if(kept != null && kept.length > 0) {
			return new String(kept, UTF8);
		}
		return resetUUID();
	}

	/**
	 * Issues a new UUID and keeps it in place of the old one.
	 */
	public synchronized String resetUUID() {
		String uuid = UUID.randomUUID().toString();
		return write(uuidFile, uuid.getBytes(UTF8)) ? uuid : "";
	}

	public synchronized String getSharedUUID() {
		byte[] kept = read(sharedUuidFile);
		if(kept != null && kept.length > 16) {
			byte[] plain = CryptoAES.decryptoData(Arrays.copyOfRange(kept, 16, kept.length), sharedKey.getBytes(UTF8), Arrays.copyOf(kept, 16));
			return plain == null ? "" : new String(plain, UTF8);
		}
		String uuid = UUID.randomUUID().toString();
		byte[] iv = CryptoAES.generateIV();
		byte[] sealed = CryptoAES.encryptoData(uuid.getBytes(UTF8), sharedKey, iv);
		if(sealed == null) {
			return "";
		}
		byte[] data = new byte[iv.length + sealed.length];
		System.arraycopy(iv, 0, data, 0, iv.length);
		System.arraycopy(sealed, 0, data, iv.length, sealed.length);
		return write(sharedUuidFile, data) ? uuid : "";
	}

	private static boolean mounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static byte[] read(File file) {
		if(!mounted() || !file.isFile()) {
			return null;
		}
		try (FileInputStream in = new FileInputStream(file)) {
			byte[] data = new byte[(int) file.length()];
			int n = 0;
			while(n < data.length) {
				int r = in.read(data, n, data.length - n);
				if(r < 0) break;
				n += r;
			}
			return Arrays.copyOf(data, n);
		} catch (IOException e) {
			DLog.error("uuid read failed: " + e);
			return null;
		}
	}

	private static boolean write(File file, byte[] data) {
		if(!mounted()) {
			return false;
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
			return true;
		} catch (IOException e) {
			DLog.error("uuid write failed: " + e);
			return false;
		}
	}
}
