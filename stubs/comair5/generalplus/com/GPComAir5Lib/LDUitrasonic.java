/*
 * Stand-in for the GeneralPlus ComAir5 ultrasonic decoder (generalplus.com.GPComAir5Lib), a
 * native library for a device that cannot be had here. The probe's fixed channel settings.
 */
package generalplus.com.GPComAir5Lib;

public class LDUitrasonic {
	/** The probe's central frequency in Hz. */
	public int getUitrasonicFreq() {
		return 20000;
	}

	/** The decoder's frequency-difference sensitivity. */
	public int getUitrasonicIDF() {
		return 4;
	}
}
