package jp.co.evrevan.framework;

import android.app.Application;

/**
 * Application base of an app that uses the framework. The one MobaFrameworkLib of the process is
 * made by createFrameworkInstance() on first use (MobaFrameworkLib.getInstance), so a subclass
 * may set up what that method needs in its own onCreate before calling super.onCreate().
 */
public abstract class MobaFrameworkLibApplication extends Application {

	private MobaFrameworkLib frameworkInstance = null;
	private boolean frameworkCreated = false;

	/**
	 * Called once; null or an exception leaves the application without a framework instance.
	 */
	public abstract MobaFrameworkLib createFrameworkInstance() throws MobaFrameworkException;

	@Override
	public void onCreate() {
		super.onCreate();
		DLog.init(this);
	}

	public synchronized MobaFrameworkLib getFrameworkInstance() {
		if(!frameworkCreated) {
			frameworkCreated = true;
			try {
				frameworkInstance = createFrameworkInstance();
			} catch (MobaFrameworkException e) {
				e.printStackTrace();
			}
		}
		return frameworkInstance;
	}
}
