package com.alnolix.pclservice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.LocalSocket;
import android.os.Build;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

/**
 * 	This class handles the Serial Port Profile interface to the Ingenico Bluetooth Link device.
 */
class BluetoothThread extends Thread {
	/**
	 *  Local instance of BluetoothService.
	 */
	private final BluetoothService bluetoothService;
	/**
	 * Local boolean representing the running status of the thread.
	 */
	private boolean mmBtRunning;
	/**
	 * Local Bluetooth socket.
	 */
	private BluetoothSocket mmBtSocket;
	/**
	 * Local flag representing whether the Bluetooth socket is closed.
	 */
	private boolean mmBtSocketClosed = true;
	/**
	 * Input Bluetooth remote stream.
	 */
	private InputStream mmBtInStream;
	/**
	 * Output Bluetooth remote stream.
	 */
	private OutputStream mmBtOutStream;
	/**
	 * Number of connection failures.
	 */
	private int mmBtConnectionErrors;
	/**
	 * Remote Bluetooth device.
	 */
	private BluetoothDevice mmBtDevice;
	/**
	 * Mode to connect to remote device (0=auto, 1=insecure RFCOMM socket, 2=SPP service record socket).
	 */
	int mmConnectMode = 0;

	/**
	 * Contructor of BluetoothThread.
	 * Init local variable with value taken from Bluetooth service.
	 *
	 * @param _bluetoothService	Instance of BluetoothService.
	 */
	BluetoothThread(BluetoothService _bluetoothService) {
		bluetoothService = _bluetoothService;
	}

	/**
	 * Close a socket safely.
	 *
	 * @param socket Socket to be closed.
	 */
	private static void cleanClose(BluetoothSocket socket) {
		if (null == socket) {
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				cleanCloseFix(socket);
			} catch (Exception e) {
				PclService.PclLog.e("PCLSERVICELIB_2.2.02", "Exception during BluetoothSocket close bug fix: " + e.toString());
			}
		}

		try {
			socket.close();
		} catch (Exception e) {
			PclService.PclLog.e("PCLSERVICELIB_2.2.02", "Exception during BluetoothSocket close: " + e.toString());
		}
	}

	/**
	 * Closes the internal mSocket and mPfd objects of the socket through reflection
	 * and clears the fields.
	 *
	 * @param socket Socket to be closed.
	 * @throws IOException
	 * On IO error.
	 */
	private static void cleanCloseFix(BluetoothSocket socket) throws IOException {
		synchronized (socket) {
			Field field = null;
			Object objectToClose;

			try {
				field = socket.getClass().getDeclaredField("mSocket");
				field.setAccessible(true);
				objectToClose = (LocalSocket) field.get(socket);
			} catch (Exception e) {
				PclService.PclLog.e("PCLSERVICELIB_2.2.02", "Exception getting mSocket in cleanCloseFix(): " + e.toString());
				objectToClose = null;
			}

			if (null != objectToClose) {
				((LocalSocket) objectToClose).shutdownInput();
				((LocalSocket) objectToClose).shutdownOutput();
				((LocalSocket) objectToClose).close();
				try {
					field.set(socket, null);
				} catch (Exception e) {
					PclService.PclLog.e("PCLSERVICELIB_2.2.02", "Exception setting mSocket = null in cleanCloseFix(): " + e.toString());
				}
			}

			objectToClose = null;
			try {
				field = socket.getClass().getDeclaredField("mPfd");
				field.setAccessible(true);
				objectToClose = (ParcelFileDescriptor) field.get(socket);
			} catch (Exception e) {
				PclService.PclLog.e("PCLSERVICELIB_2.2.02", "Exception getting mPfd in cleanCloseFix(): " + e.toString());
			}

			if (null != objectToClose) {
				((ParcelFileDescriptor) objectToClose).close();
				try {
					field.set(socket, null);
				} catch (Exception e) {
					PclService.PclLog.e("PCLSERVICELIB_2.2.02", "Exception setting mPfd = null in cleanCloseFix(): " + e.toString());
				}
			}
		}
	}

	/**
	 * Close Bluetooth Socket.
	 */
	private void closeBtSocket() {
		synchronized (BluetoothService.mBtSocketLock) {
			if (null != mmBtSocket) {
				if (!mmBtSocketClosed) {
					cleanClose(mmBtSocket);
					mmBtSocketClosed = true;
				}
			}
		}
	}

	/**
	 * Close Bluetooth Remote streams.
	 */
	private void closeBtStreams() {

		closeInStream();

		synchronized (BluetoothService.mBtSocketLock) {
			if (null != mmBtOutStream) {
				try {
					mmBtOutStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mmBtOutStream = null;
			}
		}

		closeBtSocket();

		bluetoothService.mBtConnected = false;
	}

	/**
	 * Attempt to connect to the Bluetooth device.
	 *
	 * Tries an insecure RFCOMM socket unless the alternative mode is stored, then
	 * a socket from the SPP service record unless the insecure mode is stored.
	 * In auto mode the first method that works is saved.
	 * @return true if a connection was made successfully
	 */
	private boolean connect() {
		bluetoothService.mBtConnected = false;

		while (mmConnectMode != 2) {
			try {
				@SuppressWarnings({"unchecked", "rawtypes"})
				Class c1 = mmBtDevice.getClass();
				@SuppressWarnings("unchecked")
				Class[] params = {int.class};
				Method m = c1.getMethod("createInsecureRfcommSocket", params);
				try {
					mmBtSocket = (BluetoothSocket) m.invoke(mmBtDevice, 7);
					mmBtSocketClosed = false;
				} catch (Exception e) {
					PclService.PclLog.d("PCLSERVICELIB_2.2.02", "BtThread: Failed to create socket(1)");
					e.printStackTrace();
					if (mmConnectMode != 0) {
						mmConnectMode = 0;
						writeConnectMode(mmConnectMode);
					}
				}
			} catch (Exception e) {
				PclService.PclLog.d("PCLSERVICELIB_2.2.02", "BtThread: Failed to get method(1)");
				e.printStackTrace();
				if (mmConnectMode != 0) {
					mmConnectMode = 0;
					writeConnectMode(mmConnectMode);
				}
			}

			if (null != mmBtSocket) {
				PclService.PclLog.d("PCLSERVICELIB_2.2.02", "BtThread: Trying to connect(1)");
				try {
					mmBtSocket.connect();
					bluetoothService.mBtConnected = true;
					if (mmConnectMode == 0) {
						mmConnectMode = 1;
						writeConnectMode(mmConnectMode);
					}
				} catch (IOException e) {
					PclService.PclLog.d("PCLSERVICELIB_2.2.02", "BtThread: Connection failed(1)");
					closeBtSocket();
				}
			}
			break;
		}

		if ((1 == mmConnectMode) || (true == bluetoothService.mBtConnected)) {
			// Connected, or the second method is not to be tried
		} else {
			try {
				sleep(1000);
			} catch (InterruptedException e) {
				currentThread().interrupt();
				PclService.PclLog.d("PCLSERVICELIB_2.2.02", "BtThread: Interrupted");
				return false;
			}
			try {
				mmBtSocketClosed = false;
				mmBtSocket = mmBtDevice.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
			} catch (IOException e) {
				e.printStackTrace();
				PclService.PclLog.d("PCLSERVICELIB_2.2.02", "BtThread: Failed to create socket(2)");
			}
			if (null != mmBtSocket) {
				PclService.PclLog.d("PCLSERVICELIB_2.2.02", "BtThread: Trying to connect(2)");
				try {
					mmBtSocket.connect();
					bluetoothService.mBtConnected = true;
					if (mmConnectMode == 0) {
						mmConnectMode = 2;
						writeConnectMode(mmConnectMode);
					}
				} catch (IOException e) {
					PclService.PclLog.d("PCLSERVICELIB_2.2.02", "BtThread: Connection failed(2)");
					closeBtSocket();
				}
			}
		}
		if (bluetoothService.mBtConnected) {
			PclService.PclLog.d("PCLSERVICELIB_2.2.02", "BtThread: Connection succeeded");
		}

		return bluetoothService.mBtConnected;
	}

	/**
	 * Start the IP and IP transmit threads and wait until they are running.
	 */
	private void manageConnectedSocket() {
		bluetoothService.mLatch = new CountDownLatch(2);

		bluetoothService.mIpThread = new IpThread(bluetoothService);
		bluetoothService.mIpThread.start();

		bluetoothService.mIpTxThread = bluetoothService.new IpTxThread(bluetoothService.IpTxQueue);
		bluetoothService.mIpTxThread.start();

		try {
			bluetoothService.mLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		PclService.PclLog.d("PCLSERVICELIB_2.2.02", "manageConnectedSocket Threads running");
	}

	/**
	 * Cancel the IP and IP transmit threads.
	 */
	private void manageDisconnectedSocket() {
		if (null != bluetoothService.mIpTxThread) {
			if (bluetoothService.mIpTxThread.isAlive()) {
				bluetoothService.mIpTxThread.cancel();
			}
		}
		if (null != bluetoothService.mIpThread) {
			if (bluetoothService.mIpThread.isAlive()) {
				bluetoothService.mIpThread.cancel();
			}
		}
	}

	/**
	 * Read the connection mode from shared preferences.
	 * @return the connection mode (0=auto, 1=insecure RFCOMM socket, 2=SPP service record socket)
	 */
	private int readConnectMode() {
		SharedPreferences sharedPref = bluetoothService.getApplicationContext().getSharedPreferences(
				"com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE);
		return sharedPref.getInt("ConnectMode", 0);
	}

	/**
	 * Write the connection mode to shared preferences.
	 */
	private void writeConnectMode(int val) {
		SharedPreferences sharedPref = bluetoothService.getApplicationContext().getSharedPreferences(
				"com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("ConnectMode", val);
		editor.commit();
	}

	/**
	 * Set boolean in order to cancel the thread and close sockets.
	 */
	void cancel() {
		PclService.PclLog.d("PCLSERVICELIB_2.2.02", "BtThread: Cancelling...");
		mmBtRunning = false;
		closeBtStreams();
		interrupt();
	}

	/**
	 * Closes Bluetooth input stream.
	 */
	public void closeInStream() {
		synchronized (BluetoothService.mBtSocketLock) {
			if (null != mmBtInStream) {
				try {
					mmBtInStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Handles the Serial Port Profile interface to the Ingenico Bluetooth Link device.
	 */
	@Override
	public void run() {
		PclService.PclLog.d("PCLSERVICELIB_2.2.02", "BtThread: Started");

		int mmBtNumBytes;
		Message readMsg;

		bluetoothService.mBtAdapter.cancelDiscovery();

		mmBtRunning = true;
		mmConnectMode = readConnectMode();
		mmBtConnectionErrors = 0;

		boolean btConnected = false;
		while (mmBtRunning) {
			bluetoothService.mBtRemoteAddress = bluetoothService.getBluetoothAddress();
			while (null == bluetoothService.mBtRemoteAddress) {
				PclService.PclLog.d("PCLSERVICELIB_2.2.02", "BtThread: No terminal configured!");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (!mmBtRunning) {
					break;
				}
				bluetoothService.mBtRemoteAddress = bluetoothService.getBluetoothAddress();
			}

			if (!mmBtRunning) {
				break;
			}

			mmBtDevice = bluetoothService.mBtAdapter.getRemoteDevice(bluetoothService.mBtRemoteAddress);

			btConnected = connect();
			if (!btConnected) {
				try {
					sleep((long) (1000 * Math.pow(2, mmBtConnectionErrors)));
				} catch (InterruptedException e) {
					currentThread().interrupt();
					PclService.PclLog.d("PCLSERVICELIB_2.2.02", "BtThread: Interrupted");
					break;
				}
				if (mmBtConnectionErrors < 3) {
					mmBtConnectionErrors ++;
				}
				continue;
			}

			mmBtConnectionErrors = 0;

			String strStop = null;

			if (mmBtRunning) {
				try {
					mmBtInStream = mmBtSocket.getInputStream();
					mmBtOutStream = mmBtSocket.getOutputStream();
				} catch (IOException e) {
				}

				manageConnectedSocket();
			} else {
				strStop = "BtThread: Cancelled";
			}

			while (true) {
				if (null != strStop) {
					PclService.PclLog.d("PCLSERVICELIB_2.2.02", strStop);
					strStop = null;
				}

				if (!mmBtRunning) {
					break;
				}
				if (!bluetoothService.mBtConnected) {
					break;
				}

				// A new buffer for each read, as it is handed over with the message
				byte mmBtBuffer[] = new byte[8192];
				mmBtNumBytes = -1;
				if (null != mmBtInStream) {
					try {
						mmBtNumBytes = mmBtInStream.read(mmBtBuffer);
					} catch (IOException e) {
						PclService.PclLog.d("PCLSERVICELIB_2.2.02", "BtThread: read IOException (stream closed)");
						mmBtNumBytes = -1;
					}
				}

				if (mmBtNumBytes == -1) {
					PclService.PclLog.d("PCLSERVICELIB_2.2.02", "BtThread: read returns -1 (end stream)");
					closeBtStreams();
					// The disconnection will be handled by IpTxThread/IpThread.
					manageDisconnectedSocket();
					try {
						sleep(4000);
					} catch (InterruptedException e) {
						strStop = "BtThread: interrupted";
					}
				} else {
					readMsg = bluetoothService.mUpdateHandler.obtainMessage(4944, mmBtNumBytes, -1, mmBtBuffer);
					bluetoothService.mUpdateHandler.dispatchMessage(readMsg);
				}
			}
		}

		closeBtStreams();
		// The disconnection will be handled by IpTxThread/IpThread.
		manageDisconnectedSocket();

		PclService.PclLog.d("PCLSERVICELIB_2.2.02", "BtThread: Ended");
	}

	/**
	 * Writes bytes to the Bluetooth output stream
	 *
	 * @param buffer Byte array to be written on the Bluetooth socket
	 * @param numBytes Byte number to write
	 */
	public void write(byte[] buffer, int numBytes) {
		synchronized (BluetoothService.mBtSocketLock) {
			if (null != mmBtOutStream) {
				try {
					mmBtOutStream.write(buffer, 0, numBytes);
				} catch (IOException e) {
					PclService.PclLog.d("PCLSERVICELIB_2.2.02", "BtThread: write IOException (stream closed)");
				}
			}
		}
	}
}
