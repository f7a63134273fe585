/*
 * Runs as a background thread that repeatedly checks heap space and, when a registry manager is
 * given, a hardware key. On each pass it logs free memory, requests garbage collection when free
 * space falls below about 10 MB, and below about 1 MB saves and clears the cache before warning
 * the user. A failed key ping counts up; the first failure warns and the second ends the program.
 * stopIt sets a volatile flag that is checked only between passes.
 */
package lordano.utils;

import org.apache.log4j.Category;

import lordano.utils.registry.RegistryManager;

public class MemoryMonitor extends Thread {
	private static Category log = Category
			.getInstance("lordano.utils.MemoryMonitor");

	private int sleepInterval;

	private volatile boolean stopRequested = false;

	private int keyFailures;

	private RegistryManager registryManager;

	private final int fixedOne = 1;

	public MemoryMonitor(int sleepInterval,
			RegistryManager registryManager) {
		this.sleepInterval = sleepInterval;
		this.registryManager = registryManager;
		keyFailures = 0;
	}

	public void stopIt() {
		stopRequested = true;
	}

	public void run() {
		while (!stopRequested) {
			Runtime runtime = Runtime.getRuntime();
			// freeMemory reports free space within the currently allocated heap, in bytes.
			long freeMem = runtime.freeMemory();
			log.info("MemoryMonitor::freeMemory= "
					+ String.valueOf(freeMem / 1000000) + " MB");
			if (freeMem < 10000000l) {
				runtime.gc();
			}
			freeMem = runtime.freeMemory();
			if (freeMem < 1000000l) {
				// Saving under "cache" before clearing keeps the cached records recoverable while
				// their memory is released.
				if (!CacheMgr.instance().isEmpty()) {
					CacheMgr.instance().saveCache("cache");
					CacheMgr.instance().clearCache();
					runtime.gc();
					freeMem = runtime.freeMemory();
				}
				if (freeMem < 1000000l) {
					Handler
							.instance()
							.popMessage(
									new String[] {
											"Free Memory available for TFCompanion",
											"Is Dangerously Low. Current Memory= "
													+ freeMem / 1000 + " KB",
											"Please Save Your Results",
											"If The Problem Persists Please Contact ExampleSoft" },
									"Low Memory", "warning");
				}
			}
			if (registryManager != null){
				if (registryManager.isHdwDongle()){
					if (!registryManager.pingHdwKey()){
						// keyFailures is never reset on a successful ping, so any two failures
						// during the run end the program, consecutive or not.
						keyFailures++;

						if (keyFailures == fixedOne)
							Handler
									.instance()
									.popMessage(
											new String[] {
													"Problem accessing and/or reading Hardware key",
													"Please make sure the Hardware key is properly connected",
													"IMPORTANT. If the problem persist - program will terminate",
													"Please Save all your data" },
											"Hardware key problem", "warning");
						if (keyFailures == fixedOne + 1){
							Handler
							.instance()
							.popMessage(
									new String[] {
											"Problem accessing and/or reading Hardware key",
											"PROGRAM WILL TERMINATE NOW",
											"If the hardware key is properly connected to the port",
											"And you still encounter this problem- please contact ExampleSoft" },
									"Hardware key problem", "error");
							// Exits with status 0 immediately after the error dialog is shown.
							System.exit(0);
						}
					}
					System.out.println("count= "+keyFailures);
				}
				
			}
			try {
				// sleepInterval is in milliseconds; an interrupt is swallowed and the loop goes on
				// until stopIt is called.
				sleep(sleepInterval);
			} catch (InterruptedException e) {
			}
		}
	}
}
