package jp.co.evrevan.kemokare;

import jp.co.evrevan.framework.MobaFrameworkException;
import jp.co.evrevan.framework.MobaFrameworkLib;
import jp.co.evrevan.framework.TestFramework;

/**
 * The app's Application with the framework built behind the signature check (TestFramework).
 * (Not named Test + the app's class name: Robolectric would take that for every test.)
 */
public class BehindCheckApplication extends KemokareApplication {
    @Override
    public MobaFrameworkLib createFrameworkInstance() throws MobaFrameworkException {
        return TestFramework.create(this);
    }

    @Override
    public boolean isSuccessInitialization() {
        return getFrameworkInstance() != null;
    }
}
