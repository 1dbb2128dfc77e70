/*
 * Readout variant whose isDisplayAllowed answer is false, the opposite of the fullscreen variant.
 */
package hu.zenveza.notifications.pro;

public class NoscreenActivity extends ReadoutActivity {

	@Override
	protected Boolean isDisplayAllowed() {
		return false;
	}
}
