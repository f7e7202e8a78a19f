/*
 * Stand-in for the GeneralPlus ComAir5 ultrasonic decoder (generalplus.com.GPComAir5Lib), a
 * native library for a device that cannot be had here. It keeps the properties that are set. While a decode
 * process runs, each command that the probe sends (sendCommand, the device's part) reaches the
 * helper's getCommand on the decoding thread; commands sent while none runs are not heard.
 */
package generalplus.com.GPComAir5Lib;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class ComAir5Wrapper {

	public interface DisplayCommandValueHelper {
		void getCommand(int count, int cmd);
	}

	public enum eComAir5PropertyTarget {
		eComAir5PropertyTarget_Decode, eComAir5PropertyTarget_Encode
	}

	public enum eComAir5Property {
		eComAir5Property_CentralFreq, eComAir5Property_iDfValue
	}

	private static final List<ComAir5Wrapper> running = new CopyOnWriteArrayList<ComAir5Wrapper>();

	private final Map<String, Integer> properties = new HashMap<String, Integer>();
	private final LinkedBlockingQueue<Integer> received = new LinkedBlockingQueue<Integer>();
	private DisplayCommandValueHelper helper;
	private Thread decoder;

	/** The probe sends a command: every running decode process hears it. */
	public static void sendCommand(int cmd) {
		for (ComAir5Wrapper wrapper : running) {
			wrapper.received.offer(cmd);
		}
	}

	public int SetComAir5Property(int target, int property, int value) {
		properties.put(target + ":" + property, value);
		return 0;
	}

	public void SetDisplayCommandValueHelper(DisplayCommandValueHelper helper) {
		this.helper = helper;
	}

	public synchronized void StartComAir5DecodeProcess() {
		if (decoder != null) {
			return;
		}
		received.clear();
		decoder = new Thread(new Runnable() {
			@Override
			public void run() {
				int count = 0;
				try {
					while (true) {
						int cmd = received.take();
						if (helper != null) {
							helper.getCommand(++count, cmd);
						}
					}
				} catch (InterruptedException e) {
					// stopped
				}
			}
		}, "ComAir5Decode");
		decoder.setDaemon(true);
		running.add(this);
		decoder.start();
	}

	public synchronized void StopComAir5DecodeProcess() {
		running.remove(this);
		if (decoder != null) {
			decoder.interrupt();
			decoder = null;
		}
	}
}
