/*
 * Creates and caches the shared, private and private-external KeyStorage instances. The shared one
 * must be set up with setSharedKeychain first, or getSharedKeystorage throws
 * IllegalStateException. The private ones are created lazily and named by the hex MD5 of the
 * package name plus the device key. A file under the older name is copied into the new one, and an
 * undecryptable file is rotated away and rebuilt.
 */
package jp.co.evrevan.framework;

import jp.co.evrevan.framework.keystorage.KeyStorageDecryptoException;
import jp.co.evrevan.framework.util.FrameworkUtility;

class KeyStorageManager {

	/**
	 * The locks are static while the cached instances are per object, so every manager shares the
	 * same three locks.
	 */
	private final static Object sync_sharedKeyStorage = new Object();
	private final static Object sync_privateKeyStorage = new Object();
	private final static Object sync_privateExternalKeyStorage = new Object();
	private KeyStorage sharedKeyStorage;
	private KeyStorage privateKeyStorage;
	private KeyStorage privateExternalKeyStorage;

	public void setSharedKeychain(MobaFrameworkLib lib,
			final String nsgroup, final String key, final String device) throws KeyStorageException {
		
		synchronized (sync_sharedKeyStorage) {
			// The first successful call wins, and later calls with other arguments are ignored.
			if (sharedKeyStorage != null) return;
			try {
				// nsgroup changes the file name but not the IV, and it also becomes the storage's
				// encryption key.
				String stored_filename = lib.getExternalSharedStoragePath() 
						+ "/" + FrameworkUtility.hexString_old(FrameworkUtility.digestMD5(nsgroup + key + device + lib.DeviceKey())); 
				byte[] stored_ivhash = FrameworkUtility.digestMD5(key + device + lib.DeviceKey());
				
				
				
				DLog.debug("load shared key storage: " + stored_filename);
				sharedKeyStorage = new KeyStorage(lib, stored_filename, nsgroup, stored_ivhash );
			} catch (KeyStorageException ex) {
				ex.printStackTrace();
				// Left null so that a later call can try again.
				sharedKeyStorage = null;
				throw ex;
			}
		}
	}

	public KeyStorage getSharedKeystorage(MobaFrameworkLib lib) {
		if (sharedKeyStorage == null)
			throw new IllegalStateException("shared key not set");
		return sharedKeyStorage;
	}

	public KeyStorage getPrivateKeystorage(MobaFrameworkLib lib) {
		synchronized (sync_privateKeyStorage) {
			if (privateKeyStorage != null) return privateKeyStorage;
			// createPrivateKeyStorage returns null on failure, so a failed attempt caches nothing
			// and the next call retries.
			privateKeyStorage = createPrivateKeyStorage(lib, "");
		}
		return privateKeyStorage;
	}
	
	public KeyStorage getPrivateExternalKeystorage(MobaFrameworkLib lib) {
		synchronized (sync_privateExternalKeyStorage) {
			if (privateExternalKeyStorage != null) return privateExternalKeyStorage;
			resetPrivateExternalKeystorage(lib);
		}
		return privateExternalKeyStorage;
	}
	
	public void resetPrivateExternalKeystorage(MobaFrameworkLib lib) {
		// Replaces the cached instance unconditionally; callers already holding the old one keep
		// it.
		privateExternalKeyStorage = createPrivateKeyStorage(lib, lib.getExternalStoragePath()+"/");
	}
	
	private KeyStorage createPrivateKeyStorage(MobaFrameworkLib lib, String path) {

		try {
			String packageName = lib.getContext().getPackageName();
			// One digest gives both the file name and the IV.
			byte[] datahash = FrameworkUtility.digestMD5((packageName + lib.DeviceKey()) .getBytes());
			String file_path = path + FrameworkUtility.hexString_old(datahash);
			
			// If the new-name file is missing but the old one, named from the package name alone,
			// exists, its entries are copied across; the old file is not removed here.
			if (!FrameworkUtility.getFile(lib.getContext(), file_path).isFile()) {
				// old
				byte[] old_datahash = FrameworkUtility.digestMD5(packageName.getBytes());
				String old_file_path = path + FrameworkUtility.hexString_old(old_datahash);
				
				if (FrameworkUtility.getFile(lib.getContext(), old_file_path).isFile()) {
					DLog.debug("old file: " + old_file_path);
					// old -> new
					KeyStorage old = createKeyStorage(lib, old_file_path, lib.getContext().getPackageName(), old_datahash);
					KeyStorage key = createKeyStorage(lib, file_path, lib.getContext().getPackageName(), datahash);
					old.copyTo(key);
					return key;
				}
			}
			return createKeyStorage(lib, file_path, lib.getContext().getPackageName(), datahash);
		}catch (KeyStorageException ex ) {
			ex.printStackTrace();
		}
		// Failures are printed and reported as null.
		return null;
	}

	private KeyStorage createKeyStorage(MobaFrameworkLib lib, String filename, String nsgroup, byte[] ivhash) throws KeyStorageException {
		try {
			// The cipher key comes from the package name.
			return new KeyStorage(lib, filename, lib.getContext().getPackageName(), ivhash);
		} catch (KeyStorageDecryptoException ex) {
			ex.printStackTrace();
		};
		DLog.debug("rotate filename: " + filename);
		// The unreadable file is rotated out of the way, and construction is tried again by
		// recursion.
		FrameworkUtility.rotateStorageFile(lib.getContext(), filename);
		return createKeyStorage(lib, filename, lib.getContext().getPackageName(), ivhash);
	}

}
