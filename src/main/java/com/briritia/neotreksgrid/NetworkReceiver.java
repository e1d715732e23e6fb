package com.briritia.neotreksgrid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.briritia.neotreksgrid.utilities.TSNetworkMonitor;
import com.briritia.neotreksgrid.utilities.TSNetworkMonitor.ConnectionChangeCallBack;
import com.briritia.neotreksgrid.utilities.TSNetworkMonitor.ConnectionStatus;
import com.briritia.neotreksgrid.utilities.TSNetworkMonitor.ConnectionType;

/**
 * Turns connectivity broadcasts into a status and connection type. These go to an optional
 * callback and to the TSNetworkMonitor instance. A text description can optionally be shown as a
 * toast.
 */
public class NetworkReceiver extends BroadcastReceiver  {
	private TSNetworkMonitor.ConnectionChangeCallBack callBack = null;
	private boolean showInToast = false;
	TSNetworkMonitor mgr;
	
	public NetworkReceiver(ConnectionChangeCallBack callBack, boolean showInToast) {
		this.showInToast = showInToast;
		this.callBack = callBack;
	}

	/**
	 * With this constructor no callback is set and no toast is shown, so only the monitor is
	 * notified.
	 */
	public NetworkReceiver(){ 
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		StringBuilder static_StringBuilder=new StringBuilder("");

		String action=intent.getAction();

		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);

			ConnectionStatus status;
			// A failover broadcast counts as disconnected, even if another network is taking over.
			if (noConnectivity || isFailover) {
				status = ConnectionStatus.DISCONNECTED;
			} 
			else{
				status = ConnectionStatus.CONNECTED;
			}
			
			// The type stays UNKNOW and the detail fields stay null or 0 when the context, the
			// service or the active network info is missing. These defaults are still passed to
			// the callback and the monitor.
			ConnectionType connectionType = ConnectionType.UNKNOW; 
			
			ConnectivityManager conn = null;
			NetworkInfo info = null;

			NetworkInfo.DetailedState detailState = null;
			String typeName = null;
			int subType = 0; 
			String subTypeName = null;
			if (context != null) 
			{	
				conn =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (conn != null) 
				{	
					// 返回已知的当前活动的网络连接（不一定是连接）
					info =conn.getActiveNetworkInfo(); 
					if(info != null)
					{
						connectionType = GetNetworkType(info);
						detailState = info.getDetailedState();
						typeName = info.getTypeName();
						subType = info.getSubtype();
						subTypeName = info.getSubtypeName();
					}		
				}
			}
			if(showInToast)
			{
				GetTextInfo(static_StringBuilder, noConnectivity, isFailover, conn, info);
			}
		
			if(callBack != null)
			{
				callBack.onConnectionChange(status, connectionType); 
			}
			
			// The monitor is fetched lazily and cached. While getInstance returns null, mgr stays
			// null and the lookup repeats on the next broadcast.
			if(mgr == null)
			{
				mgr = TSNetworkMonitor.getInstance(null);
			}
			
			if(mgr != null)
			{
				mgr.onConnectionChange(status, connectionType, detailState, typeName, subType, subTypeName);
			}
		
		} 
		
		else 
		{
			// Other actions notify nobody; their name only reaches the toast.
			static_StringBuilder.append("unknow action : "+action);
		}

		// The toast is shown for both branches, so an unknown action is reported too.
		if(showInToast)
			Toast.makeText(context, static_StringBuilder.toString(),Toast.LENGTH_LONG).show();
		return;
	}
	
	/**
	 * Appends only the first reason that applies, in order, then stops. noConnectivity wins over
	 * every other check. Only when all checks pass is the full network detail added.
	 */
	private static void GetTextInfo(StringBuilder static_StringBuilder,boolean noConnectivity, boolean isFailover, ConnectivityManager conn,NetworkInfo info) {
		if(static_StringBuilder == null)
			return;

		if (noConnectivity) {
			static_StringBuilder.append("not connected");
		} else {
			if(conn == null)
			{
				static_StringBuilder.append("cannot take CONNECTIVITY_SERVICE");
				return;
			}

			if(info == null)
			{
				static_StringBuilder.append("cannot take NetworkInfo");
				return;
			}

			if(!info.isAvailable())
			{
				static_StringBuilder.append("NetworkInfo not available");
				return;
			}

			if(!info.isConnected())
			{
				static_StringBuilder.append("NetworkInfo not connected");
				return;
			}

			static_StringBuilder.append(GetNetworkDetail(info));
		}
	}
	
	/**
	 * Any type not listed here maps to UNKNOW.
	 */
	public static ConnectionType GetNetworkType(NetworkInfo info)
	{
		ConnectionType connectionType = ConnectionType.UNKNOW;
		
		switch (info.getType()) {
		case ConnectivityManager.TYPE_MOBILE:
			connectionType =  ConnectionType.TYPE_MOBILE ;
			break;
		case ConnectivityManager.TYPE_WIFI:
			connectionType =  ConnectionType.TYPE_WIFI ;
			break;
		case ConnectivityManager.TYPE_MOBILE_MMS:
			connectionType =  ConnectionType.TYPE_MOBILE_MMS ;
			break;
		case ConnectivityManager.TYPE_MOBILE_SUPL:
			connectionType = ConnectionType.TYPE_MOBILE_SUPL;
			break;
		case ConnectivityManager.TYPE_MOBILE_DUN:
			connectionType =  ConnectionType.TYPE_MOBILE_DUN ;
			break;
		case ConnectivityManager.TYPE_MOBILE_HIPRI:
			
			connectionType =  ConnectionType.TYPE_MOBILE_HIPRI ;
			break;
		case ConnectivityManager.TYPE_WIMAX:
			connectionType =  ConnectionType.TYPE_WIMAX ;
			break;
		}
		
		return connectionType;
	}
	
	public static MobileDataSpeed getMobileDataSpeed(int subType)
	{
		return null;
	}
	
	/**
	 * Builds text such as "mobile connected(UMTS: 400-7000 kbps) type:<type name> subType:<subtype
	 * name>". The speed range is appended only for the mobile subtypes listed.
	 */
	private static String GetNetworkDetail(NetworkInfo info)
	{
		StringBuilder static_StringBuilder=new StringBuilder();
		
		switch (info.getType()) {
		case ConnectivityManager.TYPE_MOBILE:
			static_StringBuilder.append("mobile connected");
			switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				static_StringBuilder.append("(1xRTT: 50-100 kbps)");
				break;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				static_StringBuilder.append("(CDMA: 14-64 kbps)");
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				static_StringBuilder.append("(EDGE: 50-100 kbps)");
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				static_StringBuilder.append("(EVDO_0: 400-1000 kbps)");
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				static_StringBuilder.append("(EVDO_A: 600-1400 kbps)");
				break;
			case TelephonyManager.NETWORK_TYPE_GPRS:
				static_StringBuilder.append("(GPRS: 100 kbps)");
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				static_StringBuilder.append("(UMTS: 400-7000 kbps)");
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				static_StringBuilder.append("(EVDO_B: 5 Mbps)");
				break;
			case TelephonyManager.NETWORK_TYPE_HSDPA:// HSDPA_MAX :14.4M(best estimate)
				static_StringBuilder.append("(HSDPA: 2-14 Mbps)");
				break;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				static_StringBuilder.append("(HSPA: 700-1700)");
				break;
			case TelephonyManager.NETWORK_TYPE_HSUPA:// HSUPA_MAX : 23M(des 5.4)
				static_StringBuilder.append("(HSUPA: 1-23 Mbps)");
				break;

			case TelephonyManager.NETWORK_TYPE_IDEN:
				static_StringBuilder.append("(IDEN: 25 kbps)");
				break;

			// Unlisted mobile subtypes add no speed text.
			default:
				break;
			}

			break;
		case ConnectivityManager.TYPE_WIFI:
			static_StringBuilder.append("wifi connected");
			break;
		case ConnectivityManager.TYPE_MOBILE_MMS:
			static_StringBuilder.append("mobile mms connected");
			break;
		case ConnectivityManager.TYPE_MOBILE_SUPL:
			static_StringBuilder.append("mobile supl connected");
			break;
		case ConnectivityManager.TYPE_MOBILE_DUN:
			static_StringBuilder.append("mobile dun connected");
			break;
		case ConnectivityManager.TYPE_MOBILE_HIPRI:
			static_StringBuilder.append("mobile hipri connected");
			break;
		case ConnectivityManager.TYPE_WIMAX:
			static_StringBuilder.append("mobile wimax connected");
			break;
		default:
			static_StringBuilder.append("unknow connected");
			break;
		}
		static_StringBuilder.append(" type:");
		static_StringBuilder.append(info.getTypeName());
		static_StringBuilder.append(" subType:");
		static_StringBuilder.append(info.getSubtypeName());
		return static_StringBuilder.toString();
	}
	
	class MobileDataSpeed
	{
		int maxKbs;
		int minKbs;
		boolean isFast;
	}

}
