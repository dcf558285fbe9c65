/*
 * Keeps a small key-value store in a file encrypted through CryptoAES. The cipher key is the MD5
 * digest of the device key prefixed to the given key, and the IV is supplied by the caller. Each
 * get and set first reloads the file, and set writes the whole store back, so the file holds the
 * current state between calls. A missing file is replaced by an empty store that is written at
 * once, and a file that fails to decrypt raises the distinct KeyStorageDecryptoException.
 */
package jp.co.evrevan.framework;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import jp.co.evrevan.framework.keystorage.KeyStorageDecryptoException;
import jp.co.evrevan.framework.util.FrameworkUtility;

/**
 * 設定ファイルを管理する
 *
 */
class KeyStorage {

	private String cryptoKey;
	private String filename;
	private byte[] iv;
	private byte[] hash;
	private Context context;
	private boolean is_external;
	private PackSF2 storage;
	
	/**
	 * 設定ファイルの管理クラス
	 *
	 * @param lib
	 * @param filename 設定ファイル名
	 * @param key 暗号化キー
	 * @param iv
	 * @throws KeyStorageException 
	 */
	public KeyStorage(MobaFrameworkLib lib, String filename, String key, byte[] iv) throws KeyStorageException{
		// Falls back to the library's own device key as the prefix of the encryption key.
		this(lib, filename, key, iv, lib.DeviceKey());
	}
	
	/**
	 * 設定ファイルの管理クラス
	 *
	 * @param lib
	 * @param filename 設定ファイル名
	 * @param key 暗号化キー
	 * @param iv
	 * @param deviceKey
	 * @throws KeyStorageException
	 */
	public KeyStorage(MobaFrameworkLib lib, String filename, String key, byte[] iv,String deviceKey) throws KeyStorageException {
		DLog.debug("filename: " + filename);
		// With deviceKey "D" and key "K" the combined string is "DK", and its 16-byte MD5 digest
		// becomes the cipher key kept in hash.
		key=deviceKey+key;
		byte[] hash = FrameworkUtility.digestMD5(key.getBytes());
		boolean is_external = FrameworkUtility.isExternalFilepath(filename);
		this.filename = filename;
		// The combined string is also given to every PackSF2 built in refresh.
		this.cryptoKey = key;
		this.iv = iv;
		this.hash = hash;
		this.context = lib.getContext();
		this.is_external = is_external;
		// Loading or creating the file here means a successfully built instance always has a
		// non-null storage.
		refresh();
	}
	
	/**
	 * 設定ファイルを消去する
	 * @throws KeyStorageException
	 */
	public void clean() throws KeyStorageException {
		// A missing file is not an error, and the in-memory store is kept; the next get or set
		// finds no file and starts from an empty store.
		File file = FrameworkUtility.getFile(context, this.filename);
		if (file.isFile()) {
			if (!file.delete()) {
				throw new KeyStorageException("can't delete file "+filename);
			}
		}
	}
	
	/**
	 * 設定ファイルを再読み込みする
	 *
	 * @throws KeyStorageException
	 */
	public void refresh() throws KeyStorageException{
		File file = FrameworkUtility.getFile(context, this.filename);
		if (file.isFile()) {
			DLog.debug("load file: "+filename);
			byte[] data = null;
			try {
				data = FrameworkUtility.readFiledata(file);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			// A read IOException is only printed and leaves data null, so every read failure ends
			// in this one exception.
			if (data == null) throw new KeyStorageException("refresh error: can't read "+file.getAbsolutePath());

			byte[] rawData = CryptoAES.decryptoData(data, this.hash, this.iv);
			// The separate subclass lets callers tell an undecryptable file apart;
			// KeyStorageManager rotates the file when it sees it.
			if (rawData == null) throw new KeyStorageDecryptoException("refresh error: decrypto data failed "+file.getAbsolutePath());
			PackSF2 newStore = new PackSF2(cryptoKey);
			if (!newStore.parsePackdata(rawData)) throw new KeyStorageException("refresh error: pack data loading failed "+file.getAbsolutePath());
			// The field is replaced only after a successful parse, so a failed reload keeps the
			// previous contents.
			storage = newStore;
		}else {
			// With no file, an empty store is written at once so the file exists from now on.
			storage = new PackSF2(cryptoKey);
			write();
		}
	}
	
	/**
	 * 設定ファイルを書き込む
	 */
	public void write() throws KeyStorageException{
		if (storage == null) return;
		DLog.debug("write store to " + this.filename);
		try {
			boolean res = false;
			// Both branches encrypt the same serialised store; external paths are written by full
			// path, internal ones through the context.
			if (is_external) {
				byte[] enc = CryptoAES.encryptoData(storage.PutFiles(), this.hash, this.iv);
				res = FrameworkUtility.writeExtralFiledata(filename, enc);
			}else {
				
				byte[] enc = CryptoAES.encryptoData(storage.PutFiles(), this.hash, this.iv);
				
				res = FrameworkUtility.writeInnerFiledata(context, filename, enc);
			}
			DLog.debug("is_external: " + is_external + " write file: "+res);
			// A true result alone is not enough; the file must also exist afterwards.
			if (!res || !FrameworkUtility.getFile(context, filename).isFile()) {
				throw new KeyStorageException("write error: no create file "+this.filename);
			}
			
		}catch (IOException ex) {
			ex.printStackTrace();
			throw new KeyStorageException("write error: IOException",ex);
		}catch (ThreadSleepException ex) {
			ex.printStackTrace();
			throw new KeyStorageException("write error: ThreadSleepException",ex);
		}
	}
	
	/**
	 * 設定にデータを保存する
	 *
	 * @param key
	 * @param value
	 * @throws KeyStorageException
	 */
	public void set(String key, String value) throws KeyStorageException {
		// Reload, change and write under the instance lock, so concurrent set calls on this
		// instance don't overwrite each other's entries.
		synchronized (this) {
			refresh();
			DLog.debug("set "+key);
			storage.addFile(key, value);
			write();
		}
	}
	
	/**
	 * 設定からデータを取得する
	 *
	 * @param key
	 * @return
	 * @throws KeyStorageException
	 */
	public String get(String key) throws KeyStorageException{
		synchronized (this) {
			// Reading the file again on every get shows changes written by other instances on the
			// same file.
			refresh();
			return storage.getPackDataString(key);
		}
	}

	public String getFilename() {
		return filename;
	}

	/**
	 * 設定のデータをコピーする
	 *
	 * @param store
	 * @throws KeyStorageException
	 */
	public void copyTo(KeyStorage store) throws KeyStorageException {
		// The target is written and then reloaded, so its memory matches what actually reached its
		// file.
		this.storage.copyTo(store.storage);
		store.write();
		store.refresh();
	}
	

}
