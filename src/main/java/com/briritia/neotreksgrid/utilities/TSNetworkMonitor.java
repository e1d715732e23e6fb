package com.briritia.neotreksgrid.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.briritia.neotreksgrid.NetworkReceiver;
import com.briritia.neotreksgrid.utilities.cache.CachedValue;
import com.briritia.neotreksgrid.utilities.cache.SimpleExpirableCache;
import com.briritia.utils.Log;
import com.briritia.utils.arrays.ArrayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *
 * This class monitors the state of network connection and calls callbacks.
 * In addition to network information it also provides URL online testing - because in some situations
 * the network connection provided by android is OK, but no Internet is available.
 *
 */
public class TSNetworkMonitor {

	/**
	 * At one refresh per second this keeps about 100 s of history, so GetInfo windows must stay
	 * well below that. Trimming only every 15 s lets the list briefly hold more.
	 */
	private static final int MAX_LIST_ITEM = 100;
	// Interval for local timer
	private static final int REFRESH_INTERVAL = 1000;
	// Interval for the task which removes old records from memory
	private static final int RECICLE_INTERVAL = 15000;
	// Interval for the URL checking task
	private static final long URL_ONLINE_MONITOR_INTERVAL = RECICLE_INTERVAL;
	// Total timeout for the URL checking task, split among the monitored URLs
	private static final int URL_ONLINE_MONITOR_TIMEOUT = 10000;
	// URL used for the URL checking task - can be set using {@link IOnlineMonitorConfig}
	private static String[] URL_ONLINE_MONITOR_ADDRESSES = {"http://www.google.com"};
	
	private static TSNetworkMonitor nm;
	// Cache for URL online checking task
	private final SimpleExpirableCache<Boolean> urlOnlineMonitorResult = new SimpleExpirableCache<Boolean>(RECICLE_INTERVAL - 1000);
	// result of last connectin check
	private boolean hasLastUrlMonitorSucceed = true;

	/**
	 * status of internet connection
	 */
	public static enum ConnectionStatus {
		DISCONNECTED, CONNECTED
	};

	/**
	 * type of Android connection to online source.
	 */
	public static enum ConnectionType {
		UNKNOW, TYPE_BLUETOOTH, TYPE_DUMMY, TYPE_ETHERNET, TYPE_MOBILE, TYPE_MOBILE_DUN, TYPE_MOBILE_HIPRI, TYPE_MOBILE_MMS, TYPE_MOBILE_SUPL, TYPE_WIFI, TYPE_WIMAX
	};

	/**
	 * Interface for the state change callback
	 */
	public interface ConnectionChangeCallBack {
		public void onConnectionChange(ConnectionStatus cs, ConnectionType ct);
	}

	/**
	 * Interface for the global state change callback
	 */
	public interface ConnectionCallBack {
		public void onConnection(ConnectionStatus cs);
	}

	/**
	 * Interface for getting the update of current state
	 */
	public interface StateChangeListener {
		public void onUpdateState(ConnectionStatus cs, boolean bRealOnline);
	}
	
	/**
	 * Interface for low signal state
	 */
	public interface TSLowSignalListener {
		public void onLowSignal(SignalStrength signalStrength);
		public void onLowConnection();
	}
	
	/**
	 * Interface needed for adding of new URLs for check
	 */
	public interface IOnlineMonitorConfig {
		public String[] getUrlsToMonitor();
	}

	/**
	 * Closure of statistics data for defined period
	 */
	public class StatInfo {
		int connChangeCount = 0;
		int disconnectedCount = 0;
		int realDisconnectedCount = 0;
		long totalReciveBytes = 0;
		long totalSendBytes = 0;
		int gsmSignalStrength;
		int statsCount = 0;
		// Connection type and subtype
		String typeName;
		public String subTypeName;
		// Set to false when any record in the period had a failed URL check
		public boolean urlMonitorSucceed = true;
		
		/**
		 * Number of received bytes on given time period
		 * @return
		 */
		public long getTotalReciveBytes() {
			return totalReciveBytes;
		}

		/**
		 * Number of connection state changes on given time period (timer checks ignored)
		 * @return
		 */
		public int getConnChangeCount() {
			return connChangeCount;
		}

		/**
		 * Number of DISCONNECTED states on given time period
		 * @return
		 */
		public int getDisconnectedCount() {
			return disconnectedCount;
		}

		/**
		 * (approximately) Number of REAL DISCONNECTED states on given time period
		 * @return
		 */
		public int getRealDisconnectedCount() {
			return realDisconnectedCount;
		}

		/**
		 * Number of sent bytes on given time period
		 * @return
		 */
		public long getTotalSendBytes() {
			return totalSendBytes;
		}

		/**
		 * Total number of all stored stats in given time period
		 * @return
		 */
		public int getStatsCount() {
			return statsCount;
		}

		/**
		 * Connection type name of the latest record
		 * @return
		 */
		public CharSequence getTypeName() {
			return typeName;
		}
		
		/**
		 * Signal strength for GSM networks
		 * @return
		 */
		public int getGsmSignalStrength() {
			return gsmSignalStrength;
		}
		
		/**
		 * Connection subtype name of the latest record
		 * @return
		 */
		public String getSubTypeName() {
			return subTypeName;
		}
	}

	private Map<ConnectionType, ConnectionStatus> connections = null;
	private Map<ConnectionType, List<ConnectionChangeCallBack>> listeners = null;
	private List<ConnectionCallBack> globalListeners = null;
	private static ConnectivityManager cm;
	final List<TSNetworkStats> statisticsList = Collections.synchronizedList(new ArrayList<TSNetworkStats>());
	private final List<StateChangeListener> stateChangeListeners = new ArrayList<StateChangeListener>();
	private TSLowSignalListener lowSignalListener;
	
	public final ConnectionChangeCallBack callBack;
    private int lastGsmSignalStrength = 0;
    private final int appUid;
    private final Context context;
	
    private final AtomicBoolean areTimersScheduled = new AtomicBoolean(false);
    private Timer refreshTimer;
    private Timer recycleTimer;
    private Timer urlMonitorTimer;
    
	/**
	 * Init of network monitor 
	 * 
	 * @param context
	 */
	private TSNetworkMonitor(Context context) {

		appUid = context.getApplicationInfo().uid;
		this.context = context;
		
		if(context instanceof IOnlineMonitorConfig) {
			IOnlineMonitorConfig config = (IOnlineMonitorConfig) context;
			String[] urlsToMonitor = config.getUrlsToMonitor();

			if(ArrayUtils.isNotEmpty(urlsToMonitor)) {
				// Replaces the shared static list, so every later URL check uses the configured
				// addresses. An empty or null array keeps the default.
				URL_ONLINE_MONITOR_ADDRESSES = urlsToMonitor;
			}
		}
		
		// Static methods such as isOnline and getCurrentConnectionType read this field, so
		// getInstance must have been called with a context before they are used.
		cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		startTimers();
		

		callBack = new ConnectionChangeCallBack() {
			

			
			@Override
			public void onConnectionChange(ConnectionStatus cs, ConnectionType ct) {
				connections.put(ct, cs);

				List<ConnectionChangeCallBack> lControLst = listeners.get(ct);

				for (ConnectionChangeCallBack c : lControLst) {
					if (c != null)
						c.onConnectionChange(cs, ct);
				}

				// The global status is CONNECTED when at least one connection type is connected.
				boolean bConnected = connections.containsValue(ConnectionStatus.CONNECTED);

				for (ConnectionCallBack lc : globalListeners) {
					if (lc != null)
						lc.onConnection(bConnected ? ConnectionStatus.CONNECTED : ConnectionStatus.DISCONNECTED);
				}
			}
		};

		connections = new HashMap<ConnectionType, ConnectionStatus>();
		listeners = new HashMap<ConnectionType, List<ConnectionChangeCallBack>>();
		globalListeners = new ArrayList<ConnectionCallBack>();

		// Every enum type gets a status and an empty listener list up front. This keeps
		// listeners.get(ct) in the callback and in AddConnectionChangeCallBack non-null.
		for (ConnectionType ct : (ConnectionType[]) ConnectionType.class.getEnumConstants()) {
			connections.put(ct, ConnectionStatus.DISCONNECTED);
			listeners.put(ct, new ArrayList<ConnectionChangeCallBack>());
		}
		
		monitorMobileDataStrength();
		if(context instanceof TSLowSignalListener) {
			lowSignalListener = (TSLowSignalListener) context;
		}
		
		// Runs once synchronously so the statistics list holds a record before the first timer
		// tick.
		RefreshTask task = new RefreshTask();
		task.run();
	}

	private class TSNetworkMonitorPhoneStateListener extends PhoneStateListener {
		
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			
			if(lowSignalListener != null) {
				// Low signal is reported only while the active connection is mobile data. The
				// unknown value 99 is above the threshold, so it is never reported as low.
				if(isSignalLow(signalStrength)) {
					if(TSNetworkMonitor.getCurrentConnectionType() == ConnectionType.TYPE_MOBILE) {
						lowSignalListener.onLowSignal(signalStrength);
					}
				}
			}
			// Stored for the records created afterwards and for GetInfo.
			lastGsmSignalStrength = signalStrength.getGsmSignalStrength();
		}

        private boolean isSignalLow(SignalStrength signalStrength) {
            // There is no "recommended" value... 0-31 and 99 for unknown
            return signalStrength.getGsmSignalStrength() <= 5;
        }
	}
	
	
	
	/**
	 * Returns an instance of the TSNetworkMonitor class by the usual singleton
	 * pattern
	 * 
	 * @return
	 */
	public static synchronized TSNetworkMonitor getInstance(Context context) {
		// Returns null only while no instance exists and no context is given. The first context
		// passed decides the URL configuration and the listener casts.
		if (nm == null) {
			if (context == null) {
				return null;
			} else {
				nm = new TSNetworkMonitor(context);
			}
		}
		return nm;
	}

	
	/**
	 * Add state change callback for selected connection type
	 * @param ct
	 * @param c
	 */
	public void AddConnectionChangeCallBack(ConnectionType ct, ConnectionChangeCallBack c) {
		// Unlike the global callbacks, the same callback can be added twice and will then be
		// called twice.
		if (listeners.containsKey(ct)) {
			listeners.get(ct).add(c);
		}
	}

	/**
	 * Add global state change callback
	 * @param cc
	 */
	public void AddConnectionCallBack(ConnectionCallBack cc) {
		if (!globalListeners.contains(cc))
			globalListeners.add(cc);
	}
	
	/**
	 * Is there any connection?
	 * @return
	 */
	public static boolean isOnline() {
		NetworkInfo ni = cm.getActiveNetworkInfo();

		return ni != null && ni.isConnected();
	}

	/**
	 * The current connection type
	 * @return
	 */
	public static ConnectionType getCurrentConnectionType() {
		NetworkInfo ni = cm.getActiveNetworkInfo();

		ConnectionType connectionType = ConnectionType.UNKNOW;
		if (ni != null && ni.isConnected())
			connectionType = NetworkReceiver.GetNetworkType(ni);
		return connectionType;
	}

	/**
	 * Is there any connection type?
	 * @return
	 */
	public static boolean isCurrentlyConnected() {
		NetworkInfo ni = cm.getActiveNetworkInfo();

		return ni != null && ni.isConnected();
	}

	/**
	 * Real connection - really connected to the Internet
	 * 
	 * @return
	 */
	public static boolean isRealOnline(Context context) {
		return isRealOnline(false, context);
	}

	/**
	 * Real connection - really connected to the Internet
	 * 
	 * @param highTolerance
	 *            if is set, real disconnections in the last 5 seconds are tolerated
	 * @param context
	 * @return
	 */
	public static boolean isRealOnline(boolean highTolerance, Context context) {

		TSNetworkMonitor ntm = TSNetworkMonitor.getInstance(context);
		boolean bRet = false;

		if (ntm != null) {
			StatInfo s5 = ntm.GetInfo(5);
			
			// With highTolerance the URL and disconnect counts look only at the last 5 seconds,
			// and the 5-second real-disconnect rule is skipped.
			StatInfo s = ntm.GetInfo(highTolerance ? 5 : 10);

			// Online means three things: no record in the window had a failed URL check, no record
			// in the last 5 s had a detailed state other than CONNECTED, and at most half the
			// records are DISCONNECTED. Integer division makes 5 of 10 or 4 of 9 pass, while 6 of
			// 10 fails.
			bRet = s.urlMonitorSucceed && (highTolerance || s5.realDisconnectedCount == 0) && s.disconnectedCount <= s.statsCount / 2;
		}
		return bRet;
	}

	/**
	 * Recorded with fromTimer false, so it counts in connChangeCount, unlike the timer refreshes.
	 */
	public void onConnectionChange(ConnectionStatus cs, ConnectionType ct, NetworkInfo.DetailedState state, String typeName, int subTypeId, String subTypeName) {
		synchronized (statisticsList) {
			// Stores the latest URL check result with the record so GetInfo can report URL
			// failures within a time window.
			statisticsList.add(new TSNetworkStats(cs, ct, state, typeName, subTypeId, subTypeName, lastGsmSignalStrength, false, hasLastUrlMonitorSucceed));
		}
		
		// Check low signal
		if(ct == ConnectionType.TYPE_MOBILE && !isConnectionFast(subTypeId) && lowSignalListener != null) {
			lowSignalListener.onLowConnection();
		}
		
		callStateChangeListeners(cs);
	}
	
	/**
	 * Monitors availability of the Internet connection
	 * @return monitor status
	 */
	public synchronized boolean UrlOnlineMonitor() {
		CachedValue<Boolean> cachedValue = urlOnlineMonitorResult.getValue();
		if(!cachedValue.isValid()) {
			boolean result = false;

			for (String url : URL_ONLINE_MONITOR_ADDRESSES) {
				// The total timeout is split across the URLs. One URL gets 10000 ms and four get
				// 2500 ms each. The loop stops at the first reachable URL.
				boolean connected = TSUtils.isUrlAccessible(url, URL_ONLINE_MONITOR_TIMEOUT / URL_ONLINE_MONITOR_ADDRESSES.length);
				if(connected) {
					result = true;
					break;
				}
			}
			
			urlOnlineMonitorResult.setValue(result);
			
			return result;
		} else {
			boolean result = cachedValue.getValue();
			
			return result;
		}
	}

	/**
	 * Return closure of data for last seconds defined by parameter
	 * @param seconds
	 * @return
	 */
	public StatInfo GetInfo(int seconds) {
		Date dFrom = new Date(System.currentTimeMillis() - (seconds * 1000));

		StatInfo s = new StatInfo();

		synchronized (statisticsList) {

			int size = statisticsList.size();
			int i = size - 1;
			int count = 0;

			while (i >= 0) {
				TSNetworkStats nw = statisticsList.get(i);
				
				++count;
				if (nw.created.before(dFrom) || i == 0) {
					
					TSNetworkStats first = statisticsList.get(i);
					TSNetworkStats last = statisticsList.get(size - 1);
					
					s.totalReciveBytes = last.totalRecivedBytes - first.totalRecivedBytes;
					s.totalSendBytes = last.totalSendBytes - first.totalSendBytes;
					s.gsmSignalStrength += nw.gsmSignalStrength;
					s.gsmSignalStrength /= count;
					
					if (nw.created.before(dFrom)) {
						break;
					}
				}
				++s.statsCount;
				
				if (!nw.fromTimer) ++s.connChangeCount;

				if (nw.connectionStatus == ConnectionStatus.DISCONNECTED) {
					++s.disconnectedCount;
				}

				if (nw.detailState != NetworkInfo.DetailedState.CONNECTED  ) {
					++s.realDisconnectedCount;
				}
				
				if(i == size - 1) {
					s.typeName = nw.typeName;
					s.subTypeName = nw.subTypeName;
				}
				
				if(i != 0)
				s.gsmSignalStrength += nw.gsmSignalStrength;
				
				if(nw.urlMonitorSucceed == false) {
					s.urlMonitorSucceed = false;
				}
				--i;
			}

			return s;
		}
	}

	
	
	/**
	 * Registers a new state listener object if it was not already registered
	 * @param listener
	 */
	public void AddStateListener(StateChangeListener listener) {
		synchronized (stateChangeListeners) {
			if (!stateChangeListeners.contains(listener)) {
				stateChangeListeners.add(listener);
			}
		}
	}
	
	/**
	 * Removes a registered state listener object
	 * @param listener
	 */
	public void RemoveStateListener(StateChangeListener listener) {
		synchronized (stateChangeListeners) {
			stateChangeListeners.remove(listener);
		}
	}
	
	public void monitorMobileDataStrength() {
	
		final TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		mgr.getNetworkType();
	
		// The listener has to be registered on a thread with a looper
		if(Looper.myLooper() != null) {
			mgr.listen(
					new TSNetworkMonitorPhoneStateListener(),
					PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
		     );
		} else {
			// Without a looper on the current thread, registration is posted to the main thread,
			// so signal callbacks are delivered there.
			Handler mainHandler = new Handler(Looper.getMainLooper());

			mainHandler.post(new Runnable() {
			     public void run() {
			    	 
			 			mgr.listen(
								new TSNetworkMonitorPhoneStateListener(),
								PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
					     );
			     }
			});
		}
	}
	
	/**
	 * Check connection speed
	 * @param netType
	 * @return
	 */
	 public static boolean isConnectionFast(int netType){
		    switch(netType) {
		        case TelephonyManager.NETWORK_TYPE_1xRTT:
		            return false; // ~ 50-100 kbps
		        case TelephonyManager.NETWORK_TYPE_CDMA:
		            return false; // ~ 14-64 kbps
		        case TelephonyManager.NETWORK_TYPE_EDGE:
		            return false; // ~ 50-100 kbps
		        case TelephonyManager.NETWORK_TYPE_EVDO_0:
		            return true; // ~ 400-1000 kbps
		        case TelephonyManager.NETWORK_TYPE_EVDO_A:
		            return true; // ~ 600-1400 kbps
		        case TelephonyManager.NETWORK_TYPE_GPRS:
		            return false; // ~ 100 kbps
		        case TelephonyManager.NETWORK_TYPE_HSDPA:
		            return true; // ~ 2-14 Mbps
		        case TelephonyManager.NETWORK_TYPE_HSPA:
		            return true; // ~ 700-1700 kbps
		        case TelephonyManager.NETWORK_TYPE_HSUPA:
		            return true; // ~ 1-23 Mbps
		        case TelephonyManager.NETWORK_TYPE_UMTS:
		            return true; // ~ 400-7000 kbps / 2 to 5 Mbps
		        case TelephonyManager.NETWORK_TYPE_EHRPD:
		            return true; // ~ 1-2 Mbps
		        case TelephonyManager.NETWORK_TYPE_EVDO_B:
		            return true; // ~ 5 Mbps
		        case TelephonyManager.NETWORK_TYPE_HSPAP:
		            return true; // ~ 10-20 Mbps
		        case TelephonyManager.NETWORK_TYPE_IDEN:
		            return false; // ~25 kbps 
		        case TelephonyManager.NETWORK_TYPE_LTE:
		            return true; // ~ 10+ Mbps
		        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
		        // Unlisted and unknown network types count as slow.
		        default:
		            return false;
		    }
		}
	
	/**
	 * Should be called from Activity when application resumes. Restarts the monitoring timers.
	 */
	public void onResume() {
		// Works on the shared instance, so resuming any activity restarts the single set of
		// timers.
		if(nm != null) {
			nm.startTimers();
		}
	}
	
	/**
	 * Should be called from Activity when application pauses
	 */
	public void onPause() {
		// Stop timers
		if(nm != null) {
			nm.stopTimers();
		}
	}
	
	private void startTimers() {
		synchronized (areTimersScheduled) {
			// compareAndSet turns repeated starts into no-ops, so each task is scheduled at most
			// once.
			if(areTimersScheduled.compareAndSet(false, true)) {
				// Start refresh every second
				refreshTimer = new Timer("TSNetworkMonitor.Refresh");
				refreshTimer.schedule(new RefreshTask(), REFRESH_INTERVAL, REFRESH_INTERVAL);
				
				// Start url check - on start and then every 15 seconds
				urlMonitorTimer = new Timer("TSNetworkMonitor.UrlMonitor");
				urlMonitorTimer.schedule(new UrlMonitorTask(), 0, URL_ONLINE_MONITOR_INTERVAL);
				
				// Start recycle timer
				recycleTimer = new Timer("TSNetworkMonitor.Recycle");
				recycleTimer.schedule(new RecycleTask(), RECICLE_INTERVAL, RECICLE_INTERVAL);			
			}
		}
	}
	
	private void stopTimers() {
		synchronized (areTimersScheduled) {
			// Only cancels when the timers are running, which keeps stop after stop harmless.
			if(areTimersScheduled.compareAndSet(true, false)) {
				refreshTimer.cancel();
				urlMonitorTimer.cancel();
				recycleTimer.cancel();				
			}
		}
	}
	
	private class RefreshTask extends TimerTask {

		@Override
		public void run() {
			
        	if(cm != null) {
        		NetworkInfo ni = cm.getActiveNetworkInfo();

        		ConnectionType connectionType = ConnectionType.UNKNOW;
				NetworkInfo.DetailedState detailState = null;
				String subTypeName = null;
				String typeName = null;
				int subType = 0;
				ConnectionStatus status;
				
				if(ni != null) {
					connectionType = NetworkReceiver.GetNetworkType(ni);
					detailState = ni.getDetailedState();
					typeName = ni.getTypeName();
					subType = ni.getSubtype();
					subTypeName = ni.getSubtypeName();
				}
				
        		if (ni != null && ni.isConnected()) {
        			status = ConnectionStatus.CONNECTED;
        		} else {
        			status = ConnectionStatus.DISCONNECTED;
 				}
        		synchronized (statisticsList) {
    				// Timer records are marked fromTimer so GetInfo can tell them apart from real
    				// connection changes.
    				statisticsList.add(new TSNetworkStats(status, connectionType, detailState, typeName, subType, subTypeName, lastGsmSignalStrength, true, hasLastUrlMonitorSucceed));
    			}
        		
    			callStateChangeListeners(status);
        	}
		}
	}
	
	private class UrlMonitorTask extends TimerTask {

		@Override
		public void run() {
			Log.d("TSUrlMonitor", "URL online monitoring");
			// Written from the URL timer thread and read by refresh records and state listeners.
			// It starts true so that nothing is reported as offline before the first check
			// finishes.
			hasLastUrlMonitorSucceed = UrlOnlineMonitor();
		}
	}
	
	private class RecycleTask extends TimerTask {

		@Override
		public void run() {
			synchronized (statisticsList) {
				int size = statisticsList.size();

				if (size > MAX_LIST_ITEM) {

					// Removes the oldest records so that exactly MAX_LIST_ITEM remain. For
					// example, 113 records drop the first 13.
					for (int i = size - MAX_LIST_ITEM; i > 0; --i) {
						statisticsList.remove(0);
					}
				}
			}
		}
	}
	
	private class TSNetworkStats {
		/**
		 * Creation time is used by GetInfo to decide whether a record falls inside the requested
		 * window.
		 */
		final Date created = new Date(System.currentTimeMillis());
		final ConnectionStatus connectionStatus;
		final ConnectionType connectionType;
		// Connection type and subtype
		final String typeName;
		final NetworkInfo.DetailedState detailState;
		final long appSendBytes;
		final long appRecivedBytes;
		final long totalSendBytes;
		final long totalRecivedBytes;
		final boolean fromTimer;
		final String subTypeName;
		final int connectionSubType;
		final int gsmSignalStrength;
		final boolean urlMonitorSucceed;

		public TSNetworkStats(ConnectionStatus connectionStatus, ConnectionType connectionType, NetworkInfo.DetailedState state, String typeName, int connectionSubType, String subTypeName, int gsmSignalStrength, boolean fromTimer, boolean urlMonitorSucceed) {
			this.connectionStatus = connectionStatus;
			this.connectionType = connectionType;
			this.typeName = typeName;
			detailState = state;
			// TrafficStats values are cumulative counters. Only the differences between two
			// records give traffic for a period.
			appSendBytes = TrafficStats.getUidTxBytes(appUid);
			appRecivedBytes = TrafficStats.getUidRxBytes(appUid);
			totalSendBytes = TrafficStats.getTotalTxBytes();
			totalRecivedBytes = TrafficStats.getTotalRxBytes();
			this.fromTimer = fromTimer;
			this.subTypeName = subTypeName;
			this.connectionSubType = connectionSubType;
			this.gsmSignalStrength = gsmSignalStrength;
			this.urlMonitorSucceed = urlMonitorSucceed;
		}
	}
	
	private void callStateChangeListeners(ConnectionStatus cs) {
		List<StateChangeListener> listenersCopy;
		synchronized (stateChangeListeners) {
			listenersCopy = new ArrayList<StateChangeListener>(stateChangeListeners);
		}
		for (StateChangeListener listener : listenersCopy) {
			listener.onUpdateState(cs, hasLastUrlMonitorSucceed);
		}
	}
}
