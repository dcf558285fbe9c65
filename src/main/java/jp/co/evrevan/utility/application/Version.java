package jp.co.evrevan.utility.application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * アプリケーションのバージョンに関するユーティリティクラス
 */
public class Version {
	/** バージョンのセパレーター */
	public static final String VERSION_SEPARATOR = "\\.";
	/** コンペア結果 */
	public enum COMPARE {
		/** version1 の方が新しい */
		GREATER,
		/** version2 の方が新しい */
		LESS,
		/** 同じ */
		EQUAL,
	};
	/**
	 * ２つのアプリケーションバージョンを比べる<br>
	 * (version1 と version2 の項目数は 3 とする)
	 *
	 * @param version1 比較対象のバージョン文字列
	 * @param version2 上の version1 と比較する文字列
	 * @return version1 の方が新しいなら GREATER, version2 の方が新しいなら LESS, 同じなら EQUAL
	 * @see #compare(String, String, int)
	 */
	public static COMPARE compare(String version1, String version2) {
		return compare(version1, version2, 3);
	}

	/**
	 * ２つのアプリケーションバージョンを比べる<br>
	 *
	 * @param version1 比較対象のバージョン文字列
	 * @param version2 上の version1 と比較する文字列
	 * @param numOfDigitItem version1 と version2 の項目数
	 * @return version1 の方が新しいなら GREATER, version2 の方が新しいなら LESS, 同じなら EQUAL
	 */
	public static COMPARE compare(String version1, String version2, int numOfDigitItem) {
		// 2つの文字列をドットで分離する
		List<String> targetVersionList = new ArrayList<String>();
		// split takes a regex, so the separator is the escaped dot.
		targetVersionList.addAll(Arrays.asList(version1.split(VERSION_SEPARATOR)));
		int originalSize = targetVersionList.size();
		// 足りない要素を埋める
		if (targetVersionList.size() < numOfDigitItem) {
			// The loop bound uses the size saved before padding, because the list grows inside the
			// loop. Example: "1.2" becomes [1, 2, 0] with numOfDigitItem 3.
			for (int i = 0; i < numOfDigitItem - originalSize; i++) {
				targetVersionList.add("0");
			}
		}

		List<String> originalVersionList = new ArrayList<String>();
		originalVersionList.addAll(Arrays.asList(version2.split(VERSION_SEPARATOR)));
		originalSize = originalVersionList.size();
		// 足りない要素を埋める
		if (originalVersionList.size() < numOfDigitItem) {
			for (int i = 0; i < numOfDigitItem - originalSize; i++) {
				originalVersionList.add("0");
			}
		}

		for (int i = 0; i < numOfDigitItem; i++) {
			//数値化
			int targetVersionNumber = Integer.valueOf(targetVersionList.get(i));
			int originalVersionNumber = Integer.valueOf(originalVersionList.get(i));

			if (targetVersionNumber != originalVersionNumber) {
				return targetVersionNumber > originalVersionNumber ?
						COMPARE.GREATER : COMPARE.LESS;
			}
		}
		return COMPARE.EQUAL;
	}
}
