package com.alnolix.pclservice;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("WeakerAccess")
/**
 * Class SendConnectIpTerminals that gets IP address and sends UDP broadcast on Wf.
 */
public class SendConnectIpTerminals extends AsyncTask<Void, Void, Boolean> {
	/**
	 * Local log Tag.
	 */
	static final String TAG = "PCLSERVICELIB_2.2.02";
	/**
	 * Discover UDP port.
	 */
	private static final int DISCOVER_SEND_PORT = 65004;

	/**
	 * Select the ssl use.
	 */
	boolean isSSL = false;
	/**
	 * Terminal Name.
	 */
	String name;
	/**
	 * Terminal MAC address.
	 */
	String macAddress;
	/**
	 * Application Context.
	 */
	Context context;
	/**
	 * Broadcast address.
	 */
	InetAddress broadcastAdress;

	/**
	 * Constructor of SendConnectIpTerminals class.
	 *
	 * @param iName Terminal Name
	 * @param iMacAddress Terminal Mac address
	 * @param iContext Application context
	 * @param isSelectedSSL Selects SSL or not
	 * @param iBroadcastAdress Broadcast address
	 */
	public SendConnectIpTerminals(String iName, String iMacAddress, Context iContext, boolean isSelectedSSL, InetAddress iBroadcastAdress) {
		this.name = iName;
		this.macAddress = iMacAddress;
		this.context = iContext;
		this.isSSL = isSelectedSSL;
		this.broadcastAdress = iBroadcastAdress;
	}

	/**
	 * Get the broadcast address.
	 *
	 * @param context Context of Android application.
	 * @return The broadcast address.
	 */
	private InetAddress getBroadcastAdress(Context context) {
		InetAddress address = null;
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wm.getDhcpInfo();

		int mask = dhcp.netmask;
		int inverseMask = ~mask;

		int broadcast = (dhcp.ipAddress & mask) | inverseMask;

		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++) {
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		}
		try {
			address = InetAddress.getByAddress(quads);
		} catch (java.net.UnknownHostException e) {
			Log.i(getClass().getName(), "Error" + e);
		}

		return address;
	}

	private native boolean encodeConnectRequestC(int IPAddress, byte[] name, int sizeName, byte[] MACAddress, int sizeMAC, int isSSL, byte[] encodedData, int[] sizeData);

	/**
	 * Convert a mac address (String format) to a 6 byte array.
	 *
	 * @param mac String mac address.
	 * @return The byte mac address table.
	 */
	private static byte[] macStringToByteArray(String mac) {
		mac=mac.toLowerCase();
		String[] bytesStr = mac.split(":");
		byte[] bytes = new byte[6];
		for (int i=0;i<bytesStr.length; i++) {
			Integer tmp =  Integer.parseInt(bytesStr[i], 16);
			bytes[i] = tmp.byteValue();
		}
		return bytes;
	}

	/**
	 * Send the encoded UDP packet built on a separated thread.
	 *
	 * @param params Variable parameter described in the AsyncTask class.
	 * @return The UDP packet broadcast status on WiFi.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		DatagramSocket mDatagramSocket = null;
		boolean bSucess = false;
		try {
			// Create Datagrame Packet
			int[] sizeData = new int[1];
			byte[] encodedData = new byte[200];

			long ip = getIPAddress();
			byte[] mac = macStringToByteArray(macAddress);
			if (isSSL) {
				bSucess = encodeConnectRequest((int) ip, name.getBytes(), name.getBytes().length, mac, mac.length, 1, encodedData, sizeData);
			} else {
				bSucess = encodeConnectRequest((int) ip, name.getBytes(), name.getBytes().length, mac, mac.length, 0, encodedData, sizeData);
			}
			PclService.PclLog.d(TAG, "encodeConnectRequest:name="+name+" mac="+macAddress);

			if (!bSucess) {
				throw new Exception(String.format("Unable to encode TLV_Tree"));
			}

			mDatagramSocket = new DatagramSocket();
			mDatagramSocket.setBroadcast(true);
			DatagramPacket packet = new DatagramPacket(encodedData, sizeData[0], broadcastAdress, DISCOVER_SEND_PORT);
			mDatagramSocket.send(packet);
		} catch (Exception e) {
			bSucess = false;
			Log.e(getClass().getName(), "Exception", e);
		} finally {
			if (mDatagramSocket != null) {
				mDatagramSocket.close();
			}
		}
		return bSucess;
	}

	public boolean encodeConnectRequest(int IPAddress, byte[] name, int sizeName, byte[] MACAddress, int sizeMAC, int isSSL, byte[] encodedData, int[] sizeData) {
		return encodeConnectRequestC(IPAddress, name, sizeName, MACAddress, sizeMAC, isSSL, encodedData, sizeData);
	}

	/**
	 * Get the phone ip address.
	 *
	 * @return the IP address.
	 */
	public long getIPAddress() {
		long ip = 0;
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						String sAddr = addr.getHostAddress();
						boolean isIPv4 = sAddr.indexOf(':') < 0;
						if (isIPv4) {
							ip = ipToLong(sAddr);
							return ip;
						}
					}
				}
			}
		} catch (Exception e) {
			Log.d(getClass().getName(), "Error:" + e);
		}
		return ip;
	}

	/**
	 * Convert ip to long address, first octet as lowest byte.
	 *
	 * @param ipAddress Ip address to convert.
	 * @return The long address.
	 */
	public long ipToLong(String ipAddress) {
		long result = 0;
		String[] ipAddressInArray = ipAddress.split("\\.");
		for (int i = 0; i < ipAddressInArray.length; i++) {
			int power = i;
			int ip = Integer.parseInt(ipAddressInArray[i]);
			result += ip * Math.pow(256, power);
		}
		return result;
	}

}
