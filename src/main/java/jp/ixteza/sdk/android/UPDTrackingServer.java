/*
 * Queues tracking logs and sends each as an HTTP GET from one background thread, requeueing
 * failures until their retries run out. The single instance is built when the class loads, which
 * reads Updata's user agent and starts the worker then. addLog feeds the shared queue, and send
 * calls addLog again on failure; INSTALL logs also open Updata's install URL once final.
 */
package jp.ixteza.sdk.android;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * トラッキング送信とリトライの管理
 *
 */
public class UPDTrackingServer {
	public static final String TAG = UPDTrackingServer.class.getName();
	
	// インスタンス
	private static UPDTrackingServer instance = new UPDTrackingServer();
	// キュー、ここに入れても通信可能とは限らない
	private UPDTrackingQueue tracks = new UPDTrackingQueue();
	// オフライン時の待機時間[ms]
	private static final long WAIT_MILLIS = 15 * 1000;
	// ユーザーエージェント
	private String userAgent;
	
	private UPDTrackingServer() {
		userAgent = Updata.getInstance().getUserAgent();
		Runnable service = new Runnable() {
			@Override
			public void run() {
				// The loop never exits; when Updata reports no connection it waits 15 seconds and
				// then sends anyway, so a still-offline send fails and spends one retry.
				while (true) {
					try {
						// オフラインの可能性があるときは待機してから送信する
						if (!Updata.getInstance().isConnected()) {
							try {
								Thread.sleep(WAIT_MILLIS);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						send(tracks.poll());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		new Thread(service).start();
	}
	
	/**
	 * インスタンスの取得
	 * 
	 * @return 唯一のインスタンス
	 */
	public static UPDTrackingServer getInstance() {
		return instance;
	}

	/**
	 * ログの追加<br>
	 * 試行回数残数がない場合はログの追加は行われない
	 * 
	 * @param log トラッキングログ
	 */
	public void addLog(UPDTrackLog log) {
		// With the default of 20, a log gets at most 20 attempts: each failure lowers retry before
		// re-adding, and the re-add after the twentieth failure sees 0 and drops it.
		if (log.retry > 0) {
			tracks.add(log);
		}
	}
	
	/**
	 * トラッキングの送信<br>
	 * 失敗時は試行回数残数を減らして再度キューに追加する
	 * 
	 * @param log トラッキングログ
	 */
	private void send(UPDTrackLog log) {
		HttpGet getRequest = new HttpGet(log.url);

		// A new client per request, with a 5 s connect and 10 s read timeout, shut down in the
		// finally block on every path.
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 10000);
		params.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);

		try {
			HttpResponse res = client.execute(getRequest);
			Boolean isError = res.getStatusLine().getStatusCode() != HttpStatus.SC_OK;
			// トラッキング失敗時
			if(isError){
				log.retry--;
				addLog(log);
			}
			if (log.type == Updata.TrackType.INSTALL && (!isError || log.retry <= 0)) {
				if (isError) {
					Log.i("Updata", "Install:NG");
				} else {
					Log.i("Updata", "Install:OK");
				}
				// The browser is launched once: after a 200, or after the last non-200 response,
				// but not when execute throws.
				Updata.getInstance().launchBrowser(Updata.getInstance().installUrl());
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.retry--;
			addLog(log);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
