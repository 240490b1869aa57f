package com.alnolix.pclservice;

import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 	This class handles the local Internet Protocol interface.
 */
@SuppressWarnings("WeakerAccess")
public class IpThread extends Thread {
	/**
	 * Internet Protocol input stream.
	 */
	private InputStream mmIpInStream;
	/**
	 * Internet Protocol output stream.
	 */
	private OutputStream mmIpOutStream;
	/**
	 * Internet Protocol server socket.
	 */
	private ServerSocket mmIpServerSocket;
	/**
	 * Internet Protocol socket.
	 */
	private Socket mmIpSocket;
	/**
	 * Internet Protocol status.
	 */
	private boolean mmIpRunning;

	/**
	 * Instance of the Bluetooth service.
	 */
	private final BluetoothService bluetoothService;

	/**
	 * Constructor of IP thread.
	 * Init local variable with value taken from Bluetooth service.
	 *
	 * @param _bluetoothService Instance of the Bluetooth service.
	 */
	public IpThread(BluetoothService _bluetoothService) {
		bluetoothService = _bluetoothService;
		mmIpServerSocket = null;
		mmIpSocket = null;
		mmIpInStream = null;
		mmIpOutStream = null;
	}

	/**
	 * Clear Internet Protocol resources.
	 */
	private void clean() {
		PclService.PclLog.d("PCLSERVICELIB_2.2.02", String.format("IpThread: clean"));
		if (null != mmIpSocket) {
			try {
				mmIpSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mmIpSocket = null;
		}

		if (null != mmIpServerSocket) {
			try {
				mmIpServerSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mmIpServerSocket = null;
		}
	}

	/**
	 * Closes Internet Protocol Input ans Output streams and socket.
	 */
	private void closeIpStreams() {
		if (null != mmIpInStream) {
			try {
				mmIpInStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mmIpInStream = null;
		}
		synchronized (BluetoothService.mIpOutStreamLock) {
			if (null != mmIpOutStream) {
				try {
					mmIpOutStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mmIpOutStream = null;
			}
		}
		if (null != mmIpSocket) {
			try {
				mmIpSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mmIpSocket = null;
		}
	}

	/**
	 * Set boolean in order to cancel the thread and close sockets.
	 */
	public void cancel() {
		mmIpRunning = false;
		if (null != mmIpServerSocket) {
			try {
				mmIpServerSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (null != mmIpInStream) {
			try {
				mmIpInStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		interrupt();
	}

	/**
	 * Accepts local connections and forwards received data to the Bluetooth service.
	 */
	@Override
	public void run() {
		PclService.PclLog.d("PCLSERVICELIB_2.2.02", "IpThread: Started");
		int mmIpNumBytes;
		InetSocketAddress inetSocketAddress;
		try {
			mmIpServerSocket = new ServerSocket();
			mmIpServerSocket.setReuseAddress(true);
			inetSocketAddress = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 5184);
			mmIpServerSocket.bind(inetSocketAddress);
		} catch (IOException e) {
			PclService.PclLog.w("PCLSERVICELIB_2.2.02", "IpThread: new ServerSocket failed");
			clean();
			bluetoothService.mLatch.countDown();
			return;
		}

		bluetoothService.mLatch.countDown();

		mmIpRunning = true;

		while (mmIpRunning) {
			byte mmIpBuffer[] = new byte[8192];
			Message readMsg;

			if ((null == mmIpSocket) && (null != mmIpServerSocket)) {
				try {
					mmIpSocket = mmIpServerSocket.accept();
				} catch (IOException e) {
					e.printStackTrace();
					try {
						sleep(1000);
					} catch (InterruptedException e1) {
						currentThread().interrupt();
						PclService.PclLog.d("PCLSERVICELIB_2.2.02", "IpThread: Interrupted");
						break;
					}
				}

				if (null != mmIpSocket) {
					PclService.PclLog.d("PCLSERVICELIB_2.2.02", "IpThread: Connection accepted");
					try {
						mmIpInStream = mmIpSocket.getInputStream();
						mmIpOutStream = mmIpSocket.getOutputStream();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			if (null != mmIpInStream) {
				try {
					mmIpNumBytes = mmIpInStream.read(mmIpBuffer);
					if (-1 == mmIpNumBytes) {
						PclService.PclLog.d("PCLSERVICELIB_2.2.02", "IpThread: End of stream");

						closeIpStreams();
						readMsg = bluetoothService.mUpdateHandler.obtainMessage(4920);
						bluetoothService.mUpdateHandler.dispatchMessage(readMsg);
					} else {
						readMsg = bluetoothService.mUpdateHandler.obtainMessage(4919, mmIpNumBytes, -1, mmIpBuffer);
						bluetoothService.mUpdateHandler.dispatchMessage(readMsg);
					}
				} catch (IOException e) {
					PclService.PclLog.d("PCLSERVICELIB_2.2.02", "IpThread: IOException(read)");

					closeIpStreams();
					readMsg = bluetoothService.mUpdateHandler.obtainMessage(4920);
					bluetoothService.mUpdateHandler.dispatchMessage(readMsg);
				}
			}
		}

		clean();

		PclService.PclLog.d("PCLSERVICELIB_2.2.02", "IpThread: Ended");
	}

	/**
	 * Writes bytes to the Output IP socket
	 *
	 * @param buffer Byte array to be written on the IP socket
	 * @param numBytes Byte number to write
	 */
	public void write(byte[] buffer, int numBytes) {
		synchronized (BluetoothService.mIpOutStreamLock) {
			if (null != mmIpOutStream) {
				try {
					mmIpOutStream.write(buffer, 0, numBytes);
				} catch (IOException e) {
					PclService.PclLog.d("PCLSERVICELIB_2.2.02", "IpThread: write IOException");
				}
			}
		}
	}
}
