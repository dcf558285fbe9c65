/*
 * One tracking request: target URL, track type and remaining attempts, which start at 20.
 */
package jp.ixteza.sdk.android;

/**
 * トラッキング毎のログ
 *
 */
public class UPDTrackLog {
	/** トラッキング先のURI */
	public String url;
	/** 試行回数残数 */
	public int retry = 20;
	/** トラッキングモード */
	public Updata.TrackType type;
	
	public UPDTrackLog(String url, Updata.TrackType type) {
		this.url = url;
		this.type = type;
	}
}
