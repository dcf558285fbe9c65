package jp.co.evrevan.kemokare;

import jp.co.evrevan.utility.ore_library.ConstData;
import jp.co.evrevan.utility.ore_library.OreApplicationBase;

/**
 * The app's Application: the framework and the config JSON come from OreApplicationBase.
 */
public class KemokareApplication extends OreApplicationBase {
	@Override
	protected ConstData getConstData() {
		return new KemokareConstData();
	}
}
