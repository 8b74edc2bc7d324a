/*
 * Finds which card reader is attached (shuttle, rambler or walker), keeps it as the active reader,
 * forwards swipe and EMV requests to it, and passes results to the device handler. Construction
 * registers a headset-plug receiver and raises the music volume, and a plug event calls connect.
 * connect clears any readers and starts with the override type. Each try method raises a per-type
 * attempt count and builds a reader. The walker and rambler tries also post a 100 ms check that
 * either probes the reader or calls deviceTimeout, which picks the next type from the override and
 * the last attempt. readerConnected fixes readerType to the first type that reports. Unplugging
 * clears the counts.
 */
package com.ralnenor;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.ralnenor.interfaces.CardFlightAutoConfigHandler;
import com.ralnenor.interfaces.CardFlightDeviceHandler;
import com.ralnenor.interfaces.CardFlightReaderRequestHandler;
import com.ralnenor.models.BroadReaderType;
import com.ralnenor.models.CFEMVMessage;
import com.ralnenor.models.Card;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.ReaderType;
import com.ralnenor.util.Logging;

import java.util.HashMap;
import java.util.Map;

public class CardFlightReaderManager {
	/**
	 * Used only while an auto-config handler is set; otherwise getMaxTries gives 2.
	 */
	private static final int MAX_TRIES = 5;
	/**
	 * The type most recently started by a try method. deviceTimeout and autoConfigFailed use it to
	 * pick the next type, and onDeviceNotSupported ignores reports for any other type.
	 * destroyAllReaders resets it to UNKNOWN.
	 */
	private ReaderType readerAttempt = ReaderType.UNKNOWN;
    private ShuttleReader shuttleReader;
    private RamblerReader ramblerReader;
    private ReaderListener readerListener;
    private WalkerListenerHost walkerReader;
    private CardFlightDeviceHandler deviceHandler;
    private CardFlightAutoConfigHandler autoConfigHandler;
    /**
     * The type that has reported as connected; UNKNOWN until setReader accepts one. Swipe and EMV
     * calls use it to choose a reader field.
     */
    private ReaderType readerType = ReaderType.UNKNOWN;
    private Context context;
    /**
     * First type tried by connect, and the row of deviceTimeout's order table that is used.
     */
    private ReaderType readerTypeOverride = ReaderType.UNKNOWN;
    protected BroadcastReceiver headsetReceiver;
    private ConnectionStateHelper connectionStateHelper;
    /**
     * Cleared by readyToSwipe so that only the first ready signal from a rambler starts a swipe.
     */
    public boolean canSwipe = true;
	/**
	 * While true, connect will not start another sequence. It is cleared by destroyAllReaders,
	 * readerConnected, readerDisconnected, onReaderReady, onDeviceNotSupported and an exhausted
	 * deviceTimeout.
	 */
	public volatile boolean connecting = false;
	private ReaderStatusListener readerStatusListener;
	public static String serialNumber = "N/A";
	/**
	 * Assigned in setAudioToMax during construction; connect and canRetry dereference it.
	 */
	private AudioManager audioManager;
	/**
	 * Attempt count per audio-jack type. It is seeded with 0 in the constructor, raised by each
	 * try method and emptied on unplug.
	 */
	private Map<ReaderType, Integer> readerTryCounts = new HashMap<ReaderType, Integer>();
	/**
	 * Remembered so that readerConnected can apply it once the reader type is known.
	 */
	private boolean swipeEnabled = true;

	public CardFlightReaderManager(Context context, CardFlightDeviceHandler deviceHandler, ReaderStatusListener readerStatusListener, ReaderType readerTypeOverride) {
		this.context = context;
		this.deviceHandler = deviceHandler;
		this.readerStatusListener = readerStatusListener;
		// The helper receives the caller's context. commonInit swaps the field to the application
		// context only afterwards.
		this.connectionStateHelper = new ConnectionStateHelper(this.context);
		
		// build our retry counts by reader type
		for (ReaderType readerType : ReaderType.values()) {
			// Only audio-jack types get an entry. A type with no entry reads as -1 in the canRetry
			// checks and never counts as retryable.
			if (readerType.getBroadReaderType() == BroadReaderType.AUDIOJACK) {
				// add it to map
				this.readerTryCounts.put(readerType, 0);
			}
		}
		this.readerTypeOverride = readerTypeOverride;
		Logging.debug("mReaderTypeOverride set to " + readerTypeOverride.toString());
		commonInit(context);
	}
	
	private void commonInit(Context context) {
		Logging.debug("commonInit");
		// The receiver registration and every reader built later use the application context, not
		// the caller's.
		this.context = context.getApplicationContext();
		this.headsetReceiver = this.createHeadsetReceiver();
		this.registerListeners();
	}

	/**
	 * Also updates the walker's existing ReaderListener. Readers built later read the handler from
	 * the field.
	 */
	public void setDeviceHandler(CardFlightDeviceHandler deviceHandler) {
		this.deviceHandler = deviceHandler;
		if (readerListener != null) {
			readerListener.setDeviceHandler(this.deviceHandler);
		}
	}
	
	public void setAutoConfigHandler(CardFlightAutoConfigHandler autoConfigHandler) {
		this.autoConfigHandler = autoConfigHandler;
	}
	
	/**
	 * Checks that the reader object for the current readerType exists. For UNKNOWN, autoReconnect
	 * is forced off, so no disconnect is reported. Example: readerType A100_READER with
	 * ramblerReader null and autoReconnect true returns false and calls readerDisconnected.
	 */
	public boolean isReaderInitialized(boolean autoReconnect) {
		Logging.debug("isReaderInitialized");
		boolean initialized = false;
		switch (this.readerType) {
			case UNKNOWN:
				initialized = false;
				autoReconnect = false;
				break;
			case SHUTTLE_READER:
				initialized = shuttleReader != null;
				break;
			case A100_READER:
				initialized = ramblerReader != null;
				break;
			case A200_READER:
				initialized = walkerReader != null;
				break;
			default:
					break;
		}
		if (!initialized) {
			if (autoReconnect) {
				this.readerDisconnected();
			}
		}
		return initialized;
	}

	/***
	 * Starts connecting, beginning with the override reader type
	 * (walker for any type other than shuttle or rambler)
	 */
	public synchronized void connect() {
		Logging.debug("connect");
		// make sure the headphone jack is connected or Bluetooth is enabled
		if (audioManager.isWiredHeadsetOn() || BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			// attempt connection
			if (!this.connecting) {
				Logging.debug("connect: no reader connecting");
				this.destroyAllReaders();
				// Set after destroyAllReaders, because that call clears connecting.
				this.connecting = true;
				this.startReader(this.readerTypeOverride);
			} else {
				Logging.debug("connect: Cannot connect - Reader is already connecting...");
			}
		} else {
			// Reached when there is neither a wired headset nor an enabled Bluetooth adapter.
			Logging.debug("connect: Cannot connect - No reader attached.");
			this.readerDisconnected();
		}
	}
	
	/**
	 * The try methods allow counts up to this value inclusive, while attemptsLessThanMax requires
	 * a count strictly below it.
	 */
	private int getMaxTries() {
		return autoConfigHandler != null ? MAX_TRIES : 2;
	}
	
	/**
	 * UNKNOWN and every other type not named here start with the walker.
	 */
	private void startReader(ReaderType readerType) {
		Logging.debug("reader type=" + readerType.toString());
		switch (readerType) {
			case SHUTTLE_READER:
				this.tryShuttle();
				break;
			case A100_READER:
				this.tryRambler();
				break;
			case A200_READER:
			default:
				this.tryWalker();
				break;
		}
	}

	public void beginSwipe() {
		Logging.info("beginSwipe");
		// For a known type whose reader is null, this also reports a disconnect before returning.
		if (!isReaderInitialized(true)) {
			return;
		}
        switch (readerType) {
            case UNKNOWN:
                Logging.info("No reader has been set");
                this.readerDisconnected();
                break;
            case SHUTTLE_READER:
                Logging.info("Shuttle is being used");
                shuttleReader.requestSwipe();
                break;
            case A100_READER:
                Logging.info("Rambler is being used");
                // The rambler is stopped first so that resumeOrWaitForSwipe starts from an
                // inactive reader.
                ramblerReader.stopReaderIfActive();
                ramblerReader.resumeOrWaitForSwipe();
                break;
            case A200_READER:
                Logging.info("Walker is being used");
                walkerReader.startSwipe();
                break;
            default:
                break;
        }
	}

	public void stopSwipe() {
		Logging.debug("stopSwipe");
		if (!isReaderInitialized(true)) {
			return;
		}
        switch (readerType) {
            case SHUTTLE_READER:
                shuttleReader.stopReading();
                break;
            case A100_READER:
                ramblerReader.stopReaderIfActive();
                break;
			case A200_READER:
            	walkerReader.stopSwipe();
                break;
            default:
                break;
        }
        
    }

	/**
	 * Order matters. The receiver is removed, so plug events stop calling connect. The readers are
	 * closed and the handler is notified. Clearing the handlers last makes the null-checked
	 * callbacks below deliver nothing.
	 */
	public void stopReader() {
		Logging.debug("stopReader");
       unregisterReceivers();
        destroyAllReaders();
        if (deviceHandler != null) {
            deviceHandler.readerIsDisconnected();
        }
        deviceHandler = null;
        autoConfigHandler = null;
	}

	public void destroy() {
		Logging.debug("destroy");
		this.stopReader();
	}

	public void getCapkList(CardFlightReaderRequestHandler requestHandler) {
		Logging.debug("getCapkList");
		// Only the walker serves CAPK requests. With any other reader, requestHandler is not
		// called.
		if (walkerReader != null) {
			walkerReader.getCapkList(requestHandler);
		}
	}

	public void updateCapk(CardFlightReaderRequestHandler requestHandler) {
		if (walkerReader != null) {
			walkerReader.updateCapk(requestHandler);
		}
	}

   /**
    * Closes each reader in its own way and drops it. It also resets readerType, readerAttempt,
    * connecting and the status listener, so each try starts with no reader objects.
    */
   private void destroyAllReaders() {
       Logging.debug("destroying all readers");
        if (shuttleReader != null) {
            shuttleReader.close();
            shuttleReader = null;
        }

        if (ramblerReader != null) {
            ramblerReader.stopReader();
            ramblerReader = null;
        }

        if (walkerReader != null) {
            walkerReader.destroy();
            walkerReader = null;
        }
        readerType = ReaderType.UNKNOWN;
		readerStatusListener.setReaderType(ReaderType.UNKNOWN);
		readerAttempt = ReaderType.UNKNOWN;
		this.connecting = false;
    }
    
    /**
     * With override UNKNOWN or A200_READER, repeated timeouts cycle walker, rambler, shuttle. With
     * SHUTTLE_READER the cycle is shuttle, walker, rambler. With A100_READER it is rambler,
     * walker, shuttle.
     */
    public void deviceTimeout() {
    	Logging.info("deviceTimeout: readerTypeOverride=" + readerTypeOverride + " readerAttempt=" + readerAttempt);
    	
		// try next reader if reader wasn't found
		if (!this.canRetry() && !isReaderSet()) {
			return;
		}

		if (isReaderSet()) {
			// With a reader set and retries still left, nothing happens. Only once retries are
			// exhausted is DEVICE_TIMEOUT sent as a card response.
			if (!this.canRetry()) {
				CardFlightError timeoutError = CardFlightError.DEVICE_TIMEOUT;
				Logging.info(timeoutError.getMessage());
				if (deviceHandler != null) {
					deviceHandler.readerCardResponse(null, timeoutError);
				}
				this.connecting = false;
			}
		} else {
			// pick the next reader to try from the override and the last attempt
			switch (readerTypeOverride) {
				case UNKNOWN:
				case A200_READER:
					switch (readerAttempt) {
						case UNKNOWN:
							this.tryWalker();
							break;
						case SHUTTLE_READER:
							this.tryWalker();
							break;
						case A100_READER:
							this.tryShuttle();
							break;
						case A200_READER:
							this.tryRambler();
							break;
					}
					break;
				case SHUTTLE_READER:
					switch (readerAttempt) {
						case UNKNOWN:
							this.tryShuttle();
							break;
						case SHUTTLE_READER:
							this.tryWalker();
							break;
						case A100_READER:
							this.tryShuttle();
							break;
						case A200_READER:
							this.tryRambler();
							break;
					}
					break;
				case A100_READER:
					switch (readerAttempt) {
						case UNKNOWN:
							this.tryRambler();
							break;
						case SHUTTLE_READER:
							this.tryRambler();
							break;
						case A100_READER:
							this.tryWalker();
							break;
						case A200_READER:
							this.tryShuttle();
							break;
					}
					break;
			}
		}
	}
    
    /**
     * The check needs a wired headset, so with only Bluetooth enabled it returns false. Example
     * with max 2: walker 2, rambler 2, shuttle 1 gives true, because shuttle's 1 is below 2.
     */
    public boolean canRetry() {
		// headset is connected and at least one reader still has attempts left
		return audioManager.isWiredHeadsetOn() && (this.canRetryWalker() || this.canRetryRambler() || this.canRetryShuttle());
	}
    
    private boolean canRetryWalker() {
		int attemptCount = -1;
		if (readerTryCounts.keySet().contains(ReaderType.A200_READER)) {
			if (readerTryCounts.get(ReaderType.A200_READER) != null) {
				attemptCount = readerTryCounts.get(ReaderType.A200_READER);
			}
		}
		Logging.debug("canRetryWalker: count=" + attemptCount);
		return attemptsLessThanMax(attemptCount);
	}
	
	private boolean canRetryRambler() {
		int attemptCount = -1;
		if (readerTryCounts.keySet().contains(ReaderType.A100_READER)) {
			if (readerTryCounts.get(ReaderType.A100_READER) != null) {
				attemptCount = readerTryCounts.get(ReaderType.A100_READER);
			}
		}
		Logging.debug("canRetryRambler: count=" + attemptCount);
		return attemptsLessThanMax(attemptCount);
	}
	
	private boolean canRetryShuttle() {
		int attemptCount = -1;
		if (readerTryCounts.keySet().contains(ReaderType.SHUTTLE_READER)) {
			if (readerTryCounts.get(ReaderType.SHUTTLE_READER) != null) {
				attemptCount = readerTryCounts.get(ReaderType.SHUTTLE_READER);
			}
		}
		Logging.debug("canRetryShuttle: count=" + attemptCount);
		return attemptsLessThanMax(attemptCount);
	}
	
	/**
	 * The limit is strict. Without an auto-config handler the max is 2, so counts
	 * 0 and 1 can retry and 2 cannot. A count of -1, meaning no entry for that type, never
	 * retries.
	 */
	private boolean attemptsLessThanMax(int attempts) {
		return attempts >= 0 && attempts < this.getMaxTries();
	}
	
	public boolean isReaderSet() {
		return readerType != ReaderType.UNKNOWN;
	}
    
    /**
     * The delayed probe reads walkerReader when it runs, not at posting time, so it sees whatever
     * reader that field holds 100 ms later.
     */
    private void tryWalker() {
    	Logging.info("trying walker");
		this.destroyAllReaders();
		int count = 0;

		if (readerTryCounts.keySet().contains(ReaderType.A200_READER)) {
			if (readerTryCounts.get(ReaderType.A200_READER) != null) {
				count = readerTryCounts.get(ReaderType.A200_READER);
			}
		}
		// Example with max 2: the third call computes 3, which is greater than 2, so it reports
		// not supported and the stored count stays 2.
		count++;
		if (count > this.getMaxTries()) {
			Logging.info("exceeded max number of tries!");
			readerAttempt = ReaderType.A200_READER;
			this.onDeviceNotSupported(ReaderType.A200_READER);
			return;
		}
		
		// The count is stored before the reader is built, so an attempt counts even if the reader
		// never answers.
		readerTryCounts.put(ReaderType.A200_READER, count);

		// readerAttempt is set after the count check passes, or before an exceeded count is reported
		// (else the report is dropped). destroyAllReaders above has just reset it to UNKNOWN.
		readerAttempt = ReaderType.A200_READER;
		// A new listener is made for each attempt and gets the handlers that are current at that
		// moment.
		readerListener = new ReaderListener(this, deviceHandler, autoConfigHandler);
		
		// connect the reader
		this.walkerReader = new WalkerListenerHost(context, this.readerListener);
		walkerReader.connect();

		// this next snippet does the following:
		// - we ping the walker asking if it's really connected
		// - if not, we move to the next reader
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
		    public void run() {
		    	// check to see if we can communicate with the walker
		    	if (walkerReader != null && walkerReader.isConnected()) {
		    		Logging.debug("tryWalkerReader: checking walker...");
		    		walkerReader.checkConnection();
		    	} else {
		    		Logging.debug("tryWalkerReader: walker not connected...");
		    		// not connected
		    		deviceTimeout();
		    	}
		    }
		}, 100);
    }

	private void tryRambler() {
		Logging.info("trying rambler");
		this.destroyAllReaders();

		int count = 0;
		if (readerTryCounts.keySet().contains(ReaderType.A100_READER)) {
			if (readerTryCounts.get(ReaderType.A100_READER) != null) {
				count = readerTryCounts.get(ReaderType.A100_READER);
			}
		}
		count++;
		if (count > this.getMaxTries()) {
			Logging.info("exceeded max number of tries!");
			readerAttempt = ReaderType.A100_READER;
			this.onDeviceNotSupported(ReaderType.A100_READER);
			return;
		}
		
		readerTryCounts.put(ReaderType.A100_READER, count);
		
		readerAttempt = ReaderType.A100_READER;
		this.ramblerReader = new RamblerReader(context, this);
		this.ramblerReader.startReader();

		// this next snippet does the following:
		// - we ping the rambler asking if it's really connected
		// - if not, we move to the next reader
		Handler handler = new Handler(Looper.getMainLooper());
		// As with the walker, this runs on the main looper after 100 ms. An active rambler is
		// probed with a KSN request, and anything else leads to deviceTimeout.
		handler.postDelayed(new Runnable() {
		    public void run() {
		    	// check to see if we can communicate with the rambler
		    	if (ramblerReader != null && ramblerReader.isReaderActive()) {
		    		Logging.debug("tryRamblerReader: checking rambler...");
		    		ramblerReader.requestKsn();
		    	} else {
		    		Logging.debug("tryRamblerReader: rambler not connected...");
		    		// not connected
		    		deviceTimeout();
		    	}
		    }
		}, 100);
	}

	/**
	 * Uses the same counting as the other tries, but posts no delayed probe. The ShuttleReader
	 * receives this manager and the attempt goes no further here.
	 */
	private void tryShuttle() {
		Logging.info("trying shuttle");
		this.destroyAllReaders();
		
		int count = 0;
		if (readerTryCounts.keySet().contains(ReaderType.SHUTTLE_READER)) {
			if (readerTryCounts.get(ReaderType.SHUTTLE_READER) != null) {
				count = readerTryCounts.get(ReaderType.SHUTTLE_READER);
			}
		}
		count++;
		if (count > this.getMaxTries()) {
			Logging.info("exceeded max number of tries!");
			readerAttempt = ReaderType.SHUTTLE_READER;
			this.onDeviceNotSupported(ReaderType.SHUTTLE_READER);
			return;
		}
		
		readerTryCounts.put(ReaderType.SHUTTLE_READER, count);
		
		readerAttempt = ReaderType.SHUTTLE_READER;
		this.shuttleReader = new ShuttleReader(context, this);
		this.shuttleReader.connect();
	}

	/**
     * Sets the connected reader type, or resets all readers for an unknown type
     * @param readerType
     */
	private void setReader(ReaderType readerType) {
		Logging.debug("setReader(" + readerType.toString() + ")");
		
		// This is only called while readerType is still UNKNOWN, so the swipe setting is not
		// applied here. readerConnected applies it again after the type is set.
		this.setSwipeEnabled(swipeEnabled);
		
        // A known type is stored and reported as ready. Any other type resets everything, as
        // destroyAllReaders does.
        switch (readerType) {
            case SHUTTLE_READER:
            case A100_READER:
            case A200_READER:
                this.readerType = readerType;
				readerStatusListener.setReaderType(readerType);
                onReaderReady();
                break;
            default:
            {
				Logging.debug("setReader: no reader set...");
				this.destroyAllReaders();
                this.readerType = ReaderType.UNKNOWN;
				readerStatusListener.setReaderType(ReaderType.UNKNOWN);
				readerAttempt = ReaderType.UNKNOWN;
            }
                break;
        }
	}
	
	/**
	 * Always stores the flag. It is passed to the reader only when one is initialized; otherwise
	 * readerConnected applies it later.
	 */
	public void setSwipeEnabled(boolean swipeEnabled) {
		this.swipeEnabled = swipeEnabled;
		// if the reader is ready, apply it now
		if (isReaderInitialized(true)) {
			switch (readerType) {
				case SHUTTLE_READER:
					shuttleReader.overrideSwipeTimeout(swipeEnabled);
					break;
				case A100_READER:
					ramblerReader.setSwipeTimeoutOverride(swipeEnabled);
					break;
				case A200_READER:
					walkerReader.setSwipeTimeoutOverride(swipeEnabled);
					break;
				default:
					break;
			}
		}
	}

    private void registerListeners() {
		Logging.debug("registerListeners");
        // Register headset receiver so app can check plugged status dynamically
        context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        setAudioToMax();
	}
    
    private void setAudioToMax() {
        // set the audio to max
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		Logging.debug("SetAudioToMax: mode = " + audioManager.getMode() + ", mute = " + audioManager.isMicrophoneMute() + ", music active = " + audioManager.isMusicActive());
        // Sets the music stream to its own maximum; flags 0 shows no volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
    }
    
    /**
     * Unregistering twice, for example by calling stopReader and then destroy, throws
     * IllegalArgumentException, which is ignored.
     */
    private void unregisterReceivers() {
		try {
			context.unregisterReceiver(headsetReceiver);
			Logging.debug("unregisterReceivers");
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			// receiver was not registered
		}
	}
    
    private BroadcastReceiver createHeadsetReceiver() {
    	return new BroadcastReceiver() {
    		@Override
			public void onReceive(Context context, Intent intent) {
				// Per ACTION_HEADSET_PLUG, state 1 means plugged in; a missing extra defaults to 0
				// and is treated as unplugged.
				int state = intent.getIntExtra("state", 0);
				boolean connected = state == 1;
				if (connected) {
					Logging.info("getBroadcastReceiver: onAuxiliaryConnected");
					setAudioToMax();
                    notifyConnecting();
					// This unsynchronized check only skips the call; connect checks connecting
					// again under its lock.
					if (!connecting) {
						connect();
					}
				} else {
					Logging.info("getBroadcastReceiver: onAuxiliaryDisconnected");
					// A disconnect is reported only if some reader object exists. The readers are
					// then torn down.
					if (ramblerReader != null || shuttleReader != null || walkerReader != null) {
						readerDisconnected();
						destroyAllReaders();
					}
					if (readerTryCounts != null) {
						// This removes even the seeded zeros. The try methods then treat a missing
						// count as 0, but canRetry treats it as -1 until that type is tried again.
						readerTryCounts.clear();
					}
				}
			}
		};
    }

    /**
     * EMV commands are sent only to the walker; any other type gets EMV_READER_NOT_CONNECTED.
     */
    public void sendEmvCommand(int command) {
        if(readerType == ReaderType.A200_READER) {
            walkerReader.sendEmvCommand(command);
        } else if (deviceHandler != null){
            deviceHandler.emvErrorResponse(CardFlightError.EMV_READER_NOT_CONNECTED);
        }
    }

    public void notifyConnecting() {
		if (deviceHandler != null) {
			deviceHandler.readerIsConnecting();
		}
	}

	/**
	 * Reports success to the status listener with a null error and the current device handler.
	 */
	private void onReaderReady() {
		connectionStateHelper.close();
		connecting = false;
		readerStatusListener.notifyReaderConnected(true, null, deviceHandler);
	}
    
    /**
     * The first type to report is the one kept. Example: a walker reports while readerType is
     * UNKNOWN, so setReader(A200_READER) marks it ready and then the saved swipe flag is applied
     * to it. A later report only re-applies the flag.
     */
    public void readerConnected(ReaderType readerType) {
		Logging.info("readerConnected(" + readerType.toString() + ")");
    	
    	if (deviceHandler != null) {
            deviceHandler.readerIsAttached();
    	}
    	
		connecting = false;
		
		if (this.readerType == ReaderType.UNKNOWN) {
            this.setReader(readerType);
        }

		// apply the current swipe setting to the connected reader
		this.setSwipeEnabled(swipeEnabled);
	}

    /**
     * Only notifies and clears connecting; the reader objects are left in place.
     */
    public void readerDisconnected() {
		Logging.info("readerDisconnected");
    	if (deviceHandler != null) {
            deviceHandler.readerIsDisconnected();
    	}
		connecting = false;
	}

	/**
	 * Acts only when a rambler exists. It stops any pending swipe, then starts a new one.
	 */
	public void readyToSwipe() {
		Logging.info("readyToSwipe");
    	if (ramblerReader != null) {
    		if (canSwipe) {
    			canSwipe = false;
    			
    			// stop any active or waiting swipes
    			stopSwipe();
    			beginSwipe();
    		}
    	}
	}

	/**
	 * A success carries the card with a null error; the failure callbacks below send a null card
	 * with an error.
	 */
	public void swipeCompleted(Card card) {
		Logging.info("swipeCompleted");
    	
    	if (deviceHandler != null) {
            deviceHandler.readerCardResponse(card, null);
    	}
	}

	public void swipeFailed() {
		Logging.info("swipeFailed");
    	CardFlightError swipeError = CardFlightError.SWIPE_ERROR;
    	Logging.debug(swipeError.getMessage());
    	if (deviceHandler != null) {
            deviceHandler.readerCardResponse(null, swipeError);
    	}
	}
	
	public void swipeTimeout() {
		Logging.info("swipeTimeout");
		CardFlightError swipeError = CardFlightError.SWIPE_TIMEOUT;
		Logging.debug(swipeError.getMessage());
		if (deviceHandler != null) {
			deviceHandler.readerCardResponse(null, swipeError);
		}
	}

	/**
	 * Frame 1 is the caller, logged for tracing. Because the work is posted, readerAttempt is read
	 * later on the main thread. Example: a walker report that arrives after tryRambler set
	 * readerAttempt to A100_READER is skipped.
	 */
	public void onDeviceNotSupported(final ReaderType readerType) {
		final StackTraceElement element = new Exception().getStackTrace()[1];
		Logging.info("deviceNotSupported called by " + element.getClassName() + "." + element.getMethodName());
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
		    public void run() {
		    	Logging.info("deviceNotSupported called by " + element.getClassName() + "." + element.getMethodName());
				// ignore if this is from the wrong reader
				if (readerType == readerAttempt) {
					CardFlightError error = CardFlightError.DEVICE_NOT_SUPPORTED;
					Logging.debug(error.getMessage());
					connectionStateHelper.close();
					connecting = false;
					// If any type can still retry, deviceTimeout picks the next one; otherwise the
					// handler gets a failed connection with DEVICE_NOT_SUPPORTED.
					if (canRetry()) {
						deviceTimeout();
					} else {
						if (deviceHandler != null) {
							deviceHandler.readerIsConnected(false, error);
						}
					}
				} else {
					Logging.info("deviceNotSupported: skipping for readerType=" + readerType);
				}
		    }
		});
	}

	public void autoConfigUpdate(int progress) {
		Logging.debug("autoConfigUpdate(" + progress + ")");
		if (autoConfigHandler != null) {
			autoConfigHandler.autoConfigProgressUpdate(progress);
		}
	}

	public void autoConfigFinished() {
		Logging.debug("autoConfigFinished");
		if (autoConfigHandler != null) {
			autoConfigHandler.autoConfigFinished();
		}
        // The helper is closed even when no auto-config handler is set.
        connectionStateHelper.close();
	}

	/**
	 * Acts only while no reader is set. It moves readerAttempt through walker, rambler, shuttle,
	 * whatever the override is, and startReader's try method raises that type's count.
	 */
	public void autoConfigFailed() {
        Logging.debug("autoConfigFailed");
		if (!this.isReaderSet()) {
			if (autoConfigHandler != null) {
				autoConfigHandler.autoConfigFailed();
			}
			connectionStateHelper.close();
			switch (readerAttempt) {
				case UNKNOWN:
					readerAttempt = ReaderType.A200_READER;
					break;
				case SHUTTLE_READER:
					readerAttempt = ReaderType.A200_READER;
					break;
				case A100_READER:
					readerAttempt = ReaderType.SHUTTLE_READER;
					break;
				case A200_READER:
					readerAttempt = ReaderType.A100_READER;
					break;
			}
			this.startReader(readerAttempt);
		}
	}

	public void beginEmvTransaction(int transactionType, HashMap tags) {
		Logging.info("beginEMVTransaction(" + transactionType + ")");
        // Needs both the walker type and a non-null walker; otherwise the handler gets
        // EMV_READER_NOT_CONNECTED.
        if(readerType == ReaderType.A200_READER && walkerReader != null) {
            walkerReader.beginEmvTransaction(transactionType, tags);
        } else if (deviceHandler != null) {
            deviceHandler.emvErrorResponse(CardFlightError.EMV_READER_NOT_CONNECTED);
        }
    }

	public void emvTransactionAmount(double amount) {
		Logging.info("emvTransactionAmount(" + amount + ")");
        if(readerType == ReaderType.A200_READER) {
            walkerReader.setTransactionAmount(amount);
        } else if (deviceHandler != null) {
            deviceHandler.emvErrorResponse(CardFlightError.EMV_READER_NOT_CONNECTED);
        }
    }

	public void emvProcessTransaction(boolean transactionOnline) {
		Logging.info("emvProcessTransaction(" + transactionOnline + ")");
		
		// PROCESSING is sent before the reader check, so without a walker the handler sees
		// PROCESSING followed by the not-connected error.
		if(deviceHandler != null) {
			deviceHandler.emvMessage(CFEMVMessage.PROCESSING);
		}
		
		if(readerType == ReaderType.A200_READER) {
            walkerReader.processTransaction(transactionOnline);
        } else if (deviceHandler != null) {
            deviceHandler.emvErrorResponse(CardFlightError.EMV_READER_NOT_CONNECTED);
        }
    }
}
