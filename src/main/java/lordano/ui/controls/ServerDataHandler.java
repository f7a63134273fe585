/*
 * Receives data pushed to DataSourceServer and turns each transmission into a measurement load
 * followed by optional remote commands. The constructor registers a property listener unless the
 * server reports one is already registered. A DATA_RECEIVED event for the main destination queues
 * a ProcessorRunner when the action is LOAD, and shows a toaster or writes a log line when it is
 * NOTIFY. ProcessorRunner calls processData when a companion exists (GUI) and processTransmission
 * when it is null (headless). Both take the next TransmissionData, run a MeasurementLoadRunner,
 * then parse the command to set the film stack, start calculations, clear the cache or report
 * memory, posting results back to the server.
 */
package lordano.ui.controls;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.io.DataSourceServer;
import lordano.io.RemoteCommandDefinition;
import lordano.io.RemoteCommandParser;
import lordano.io.ResultsMessageCreator;
import lordano.io.TransmissionData;
import lordano.ui.dialog.TFCompanion;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Handler;
import lordano.utils.ThreadPool;

/**
 * This class processes data, received from external
 * sources. Function is both used in the UI version
 * and the Headless one.
 */
public class ServerDataHandler {
	private static Category logger = Category.getInstance("lordano.ui.controls.ServerDataHandler");
	/**
	 * Null means headless operation, and ProcessorRunner picks the processing path from this.
	 */
	TFCompanion companion;

	public ServerDataHandler(TFCompanion companion) {
		this.companion = companion;
		// Registration happens in the constructor, so a handler starts listening as soon as it is
		// built.
		registerDataListener();
	}

	/**
	 * Process transmitted data creating
	 * measurement task and mounting
	 * it to the queue
	 */
	private synchronized void processData() {
		//Extract the data
		MeasurementLoadRunner runner = null;
		// Yields the next received item, or null when there is nothing to process. It is cast to
		// TransmissionData; any failure, including a bad cast, is caught by the Throwable handler
		// below.
		Object stream =  DataSourceServer.instance().getData();
		if (stream != null) {
			String fileName = null;
			RemoteCommandParser commandParser = null;
			try {
				fileName = ((TransmissionData)stream).getName();
				String command = ((TransmissionData)stream).getCommand();
				// The payload bytes are wrapped in a fresh stream; the stream constructor forces
				// format auto-detection.
				ByteArrayInputStream streamCopy = new ByteArrayInputStream(((TransmissionData)stream).getData());
				//Create runner and mount to the queue
				if (companion != null) {
					runner = new MeasurementLoadRunner(companion,companion.getProgress(), streamCopy, fileName);
					// hasError is read right after this call, so the command step depends on the
					// load having finished by then.
					ThreadPool.instance().addRequestAndWait(runner);
				} else {
					runner = new MeasurementLoadRunner(companion, null, streamCopy, fileName);
					ThreadPool.instance().addRequestAndWait(runner);
				}
				// The command is processed only when it is not blank and the load raised no
				// FileReadException; a blank command means load only.
				if (StringUtils.isNotBlank(command) && !runner.hasError()) {
					FilmStack lordanoFilmstack = null;
					//create remote command parser
					if (companion != null) {
						lordanoFilmstack = companion.getFilmstack();
					}
					commandParser = new RemoteCommandParser(lordanoFilmstack, fileName);
					// If parsing fails, none of the stack, calculation, cache or memory actions
					// run.
					if (command != null && commandParser.parseCommandString(command)) {
						//Set active stack
						FilmStack filmstack = commandParser.getFilmstack();
						if (companion != null) {
							// The parsed stack becomes the companion's active stack before the
							// calculation runner, which is given the companion, is queued.
							companion.setFilmstack(filmstack);
						}
						//send calculation job if needed
						if (commandParser.isStartCalculation()) {
							if (!commandParser.isLogged()) {
								// The parser's logged flag becomes the runner's second argument,
								// and its cached flag the third.
								ThreadPool.instance().addRequestAndWait(new DirectCalculationRunner(companion, false, commandParser.isCached()));
							} else {
								ThreadPool.instance().addRequestAndWait(new DirectCalculationRunner(companion, true, commandParser.isCached()));
							}
						}
						if (commandParser.isCacheClear()) {
							//Clear the Cache and perform GC
							//to run garbage collection for all resources needed to be reclaimed
							CacheMgr.instance().getCurrentCache().clearCache(Cache.CALCULATION);
							// Clears only the CALCULATION section of the cache, requests a garbage
							// collection, and confirms to the sender.
							Runtime.getRuntime().gc();
							DataSourceServer.instance().addResults(ResultsMessageCreator.createInfoMessage("Cache is cleared"));
						}
						if (commandParser.isMemoryRequest()) {
							DataSourceServer.instance().addResults(ResultsMessageCreator.createMemoryMessage());
						}
					}
				}
			} catch (Throwable e) {
				logger.error("Problem processing transmitted data", e);
				// An error result is sent back only when a parser was created and the command
				// asked for logging; earlier failures are only logged.
				if ((commandParser != null) && commandParser.isLogged()) {
					DataSourceServer.instance().addResults(ResultsMessageCreator.createErrorDataString(fileName, RemoteCommandDefinition.UNKNOWN_ERROR, e.getMessage()));
				}
			}
		}
	}
	/**
	 * Register server as a listener
	 * for received data
	 */
	private void registerDataListener() {
		// Skips adding a listener when the server reports one is already registered.
		if (!DataSourceServer.instance().isTFCRegistered()) {
			DataSourceServer.instance().addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent changeEvent) {
					//Filter only data destined to this application version
					if (DataSourceServer.instance().getDestination().equals(DataSourceServer.DESTINATION_OPTION_MAIN)) {
						if (changeEvent.getPropertyName().equals("DATA_RECEIVED")) {
							if (DataSourceServer.instance().getAction().equals(DataSourceServer.ACTION_OPTION_LOAD)) {
								try {
									if (companion != null) {
										// ProcessorRunner itself chooses the GUI or headless path
										// from companion.
										ThreadPool.instance().addRequestAndWait(new ProcessorRunner());
									} else {
										ThreadPool.instance().addRequestAndWait(new ProcessorRunner());
									}
								} catch (Exception e) {
									logger.error("Exception in the processing thread", e);
								}
							} else if (DataSourceServer.instance().getAction().equals(DataSourceServer.ACTION_OPTION_NOTIFY)) {
								if (companion != null) {
									// In GUI mode a NOTIFY action only shows the name of the last
									// received item; nothing is loaded.
									Handler.instance().showToaster("Received: "+DataSourceServer.instance().peekLastName());
								} else {
									logger.info("Received data: "+DataSourceServer.instance().peekLastName());
								}
							}
						}
					}
				}
			});
		}
	}

	static Category getLogger() {
		return logger;
	}
	/**
	 * Inner class so it can reach companion and the synchronized processData of the enclosing
	 * handler.
	 */
	class ProcessorRunner implements Runnable {
		public void run() {
			if (companion != null) {
				processData();
			} else {
				processTransmission();
			}
		}
		/**
		 * process data in headless mode putting
		 * results back to the queue
		 */
		private void processTransmission() {
			//Extract the data
			MeasurementLoadRunner runner = null;
			Object stream =  DataSourceServer.instance().getData();
			if (stream != null) {
				String fileName = null;
				RemoteCommandParser commandParser = null;
				try {
					fileName = ((TransmissionData)stream).getName();
					String command = ((TransmissionData)stream).getCommand();
					ByteArrayInputStream streamCopy = new ByteArrayInputStream(((TransmissionData)stream).getData());
					//Create runner and mount to the queue
					runner = new MeasurementLoadRunner(null, null, streamCopy, fileName);
					// Here hasError is not checked, so commands run even after a failed load. In
					// that case getMeasurementData is null and no calculation is queued.
					ThreadPool.instance().addRequestAndWait(runner);
					if (StringUtils.isNotBlank(command)) {
						FilmStack lordanoFilmstack = null;
						//create remote command parser
						if (companion != null) {
							lordanoFilmstack = companion.getFilmstack();
						}
						commandParser = new RemoteCommandParser(lordanoFilmstack, fileName);
						if (command != null && commandParser.parseCommandString(command)) {
							// The result is discarded; calculate fetches the film stack from the
							// parser again.
							commandParser.getFilmstack();
							//send calculation job if needed
							if (commandParser.isStartCalculation()) {
								Object measurementData = runner.getMeasurementData();
								// A spectrum array gives one calculation; a Collection of batch
								// data gives one calculation per element, each cast to
								// ElliSpectrum[].
								if (measurementData instanceof ElliSpectrum[]) {
									calculate(commandParser, (ElliSpectrum[])measurementData);
								} else if (measurementData instanceof Collection) {
									Iterator iter = ((Collection)measurementData).iterator();
									while (iter.hasNext()) {
										calculate(commandParser, (ElliSpectrum[])iter.next());
									}
								}
							}
							if (commandParser.isCacheClear()) {
								//Clear the Cache and perform GC
								//to run garbage collection for all resources needed to be reclaimed
								CacheMgr.instance().getCurrentCache().clearCache(Cache.CALCULATION);
								Runtime.getRuntime().gc();
								DataSourceServer.instance().addResults(ResultsMessageCreator.createInfoMessage("Cache is cleared"));
							}
							if (commandParser.isMemoryRequest()) {
								DataSourceServer.instance().addResults(ResultsMessageCreator.createMemoryMessage());
							}
						}
					}
				} catch (Throwable e) {
					logger.error("Problem processing transmitted data", e);
					if ((commandParser != null) && commandParser.isLogged()) {
						DataSourceServer.instance().addResults(ResultsMessageCreator.createErrorDataString(fileName, RemoteCommandDefinition.UNKNOWN_ERROR, e.getMessage()));
					}
				}
			}
		}
		/**
		 * Intra calculate for batch jobs
		 * @param commandParser
		 * @param measurementSpectra
		 */
		private void calculate(RemoteCommandParser commandParser, ElliSpectrum[] measurementSpectra) {
			DirectCalculationRunner calculationRunner = null;
			if (!commandParser.isLogged()) {
				calculationRunner = new DirectCalculationRunner(null, false, commandParser.isCached());
			} else {
				calculationRunner = new DirectCalculationRunner(null, true, commandParser.isCached());
			}
			// The runner gets the film stack and spectra directly, since there is no companion to
			// take them from.
			calculationRunner.setData(commandParser.getFilmstack(), measurementSpectra);
			// Queued without waiting, unlike the calculation in processData, so this method
			// returns before the calculation finishes.
			ThreadPool.instance().addRequest(calculationRunner);
		}
	}
	/**
	 * Wrapper on the processData Method
	 * activated from the runner
	 * @param handler
	 */
	static void processReceivedData(ServerDataHandler handler) {
		// Lets code in the package trigger processData on a given handler without going through
		// the listener.
		handler.processData();
	}
}
