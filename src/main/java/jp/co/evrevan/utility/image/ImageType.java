package jp.co.evrevan.utility.image;

/**
 * 画像ファイルの種類を決めるクラス。
 *
 */
public class ImageType {
	/** 画像ヘッダとして必要最小のバイト数。 */
	public static final int MIN_IMAGE_HEADER_SIZE = 8;
	
	/**
	 * 受け取ったバイト列が JPEG フォーマットに属するかどうかを判定する。
	 * 全部のバイト列ではなく、あくまで画像のヘッダに対してのみこのメソッドを利用する。
	 * そのため、戻り値は少なくともバイト数が {@link #MIN_IMAGE_HEADER_SIZE} 以上であることに留意する。
	 * 
	 * @param imageHeader 画像のヘッダ部分に相当するバイト列。
	 * @return JPEG フォーマットに属すれば true。
	 */
	public static boolean isJpg(final byte[] imageHeader) {
		// A null array throws NullPointerException here. Arrays shorter than 8 bytes are rejected
		// even though only 2 bytes are compared below.
		if (imageHeader.length < MIN_IMAGE_HEADER_SIZE) {
			// 画像ヘッダとして入っているバイト数が足りていない。
			return false;
		}
		
		// Only the first two bytes are compared; bytes 2 to 7 may hold anything.
		if ((imageHeader[0] != (byte)0xff) || (imageHeader[1] != (byte)0xd8)) {
			return false;
		}
		
		return true;
	}

	/**
	 * 受け取ったバイト列が PNG フォーマットに属するかどうかを判定する。
	 * 全部のバイト列ではなく、あくまで画像のヘッダに対してのみこのメソッドを利用する。
	 * そのため、戻り値は少なくともバイト数が {@link #MIN_IMAGE_HEADER_SIZE} 以上であることに留意する。
	 * 
	 * @param imageHeader 画像のヘッダ部分に相当するバイト列。
	 * @return PNG フォーマットに属すれば true。
	 */
	public static boolean isPng(final byte[] imageHeader) {
		if (imageHeader.length < MIN_IMAGE_HEADER_SIZE) {
			// 画像ヘッダとして入っているバイト数が足りていない。
			return false;
		}
		
		// All eight bytes must match, so this is the only check that uses the whole minimum
		// header.
		if ((imageHeader[0] != (byte)0x89) || (imageHeader[1] != 0x50) ||
			(imageHeader[2] != 0x4e) || (imageHeader[3] != 0x47) ||
			(imageHeader[4] != 0x0d) || (imageHeader[5] != 0x0a) ||
			(imageHeader[6] != 0x1a) || (imageHeader[7] != 0x0a)) {
			return false;
		}
		
		return true;
	}

	/**
	 * 受け取ったバイト列が GIF フォーマットに属するかどうかを判定する。
	 * 全部のバイト列ではなく、あくまで画像のヘッダに対してのみこのメソッドを利用する。
	 * そのため、戻り値は少なくともバイト数が {@link #MIN_IMAGE_HEADER_SIZE} 以上であることに留意する。
	 * 
	 * @param imageHeader 画像のヘッダ部分に相当するバイト列。
	 * @return GIF フォーマットに属すれば true。
	 */
	public static boolean isGif(final byte[] imageHeader) {
		if (imageHeader.length < MIN_IMAGE_HEADER_SIZE) {
			// 画像ヘッダとして入っているバイト数が足りていない。
			return false;
		}
		
		// Only the first three bytes are compared; the rest of the 8 bytes are not checked.
		if ((imageHeader[0] != 0x47) || (imageHeader[1] != 0x49) ||
			(imageHeader[2] != 0x46)) {
			return false;
		}
		
		return true;
	}
}
