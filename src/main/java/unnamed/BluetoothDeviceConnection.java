package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.L2CAPConnection;
import javax.microedition.io.Connector;

/**
 * One L2CAP link to a remote device running a stop-and-wait protocol: every packet starts with a
 * 13-byte header and must be acknowledged before the next one goes out. handleInput sends one
 * whole stream and handleOutput receives one.
 */
public class BluetoothDeviceConnection extends BluetoothTarget {

	protected L2CAPConnection channel;

	// the TX buffer length for a channel
	protected int transmitMtu;

	// the RX buffer length for a channel
	protected int receiveMtu;

	// the local service name that this channel uses when opening
	protected String serviceName;

	/**
	 * Transfer counter sent in the header's port byte. Both sides increment it after each
	 * completed transfer, so they must stay in step. Being a byte, it wraps from 127 to -128.
	 */
	protected byte sequence = 0;

	public BluetoothDeviceConnection(
		RemoteBtDevice remoteDevice,
		String serviceId,
		String serviceName,
		boolean incoming) {
		super(remoteDevice, serviceId, incoming);
		this.serviceName = serviceName;
	}

	public BluetoothDeviceConnection(RemoteBtDevice remoteDevice, String serviceId, boolean incoming) {
		this(remoteDevice, serviceId, null, incoming);

	}

	/**
	 * When inquiry is disabled, scanning stays suspended for the life of the link. It is resumed
	 * on a failed connect or in doClose. Any failure other than an IOException is rethrown as an
	 * IOException carrying only its message.
	 */
	public void connect(String connectString) throws IOException {
		if (!inquiryEnabled) {
			// suspend scanning while connecting
			BluetoothScanner.getInstance().suspend();
		}

		try {
			channel = (L2CAPConnection) Connector.open(connectString);
		} catch (IOException e) {

			if (!inquiryEnabled) {
				BluetoothScanner.getInstance().resume();
			}

			throw e;
		} catch (Throwable e) {
			if (!inquiryEnabled) {
				BluetoothScanner.getInstance().resume();
			}
			throw new IOException(e.getMessage());
		}

		attachChannel(channel);
	}

	/**
	 * Given an L2CAP channel that is already connected ....
	 * 
	 * @param channel the connected channel
	 */
	public void attachChannel(L2CAPConnection channel) {
		// If the channel cannot report an MTU, the L2CAP default is used instead. onAttach runs
		// last, once the channel and both MTUs are set.
		this.channel = channel;

		try {
			transmitMtu = this.channel.getTransmitMTU();
		} catch (IOException ex) {
			transmitMtu = L2CAPConnection.DEFAULT_MTU;
		}

		try {
			receiveMtu = this.channel.getReceiveMTU();
		} catch (IOException ex) {
			receiveMtu = L2CAPConnection.DEFAULT_MTU;
		}

		onAttach();
	}

	/**
	 * Header layout, 13 bytes: 0-3 fixed marker, 4 version (always 0), 5 port, 6-7 payload length
	 * big-endian, 8-11 low 32 bits of seqno big-endian, 12 flags (1 more fragments, 2 ack, 4
	 * abort). Example: length 300 gives bytes 1 and 44; seqno 258 gives 0, 0, 1, 2.
	 */
	protected void writeHeader(byte[] buffer, byte port, short length, boolean moreData, boolean isAck, boolean abort, long seqno) {
		if (buffer == null || buffer.length < 13) {
			throw new ArrayIndexOutOfBoundsException("Buffer too small to hold header "
				+ (buffer == null ? "null" : Integer.toString(buffer.length)));
		}

		byte controlByte = 0;

		buffer[0] = -70;
		buffer[1] = -83;
		buffer[2] = -2;
		buffer[3] = -19;

		buffer[4] = 0;
		buffer[5] = port;

		buffer[6] = (byte) (length >> 8);
		buffer[7] = (byte) (length & 0xff);

		buffer[8] = (byte) (seqno >> 24);
		buffer[9] = (byte) ((seqno >> 16) & 0xff);
		buffer[10] = (byte) ((seqno >> 8) & 0xff);
		buffer[11] = (byte) ((seqno) & 0xff);

		if (moreData)
			controlByte = 1;
		if (isAck)
			controlByte |= 2;
		if (abort)
			controlByte |= 4;

		buffer[12] = controlByte;
	}

	/*
	 * check the header for errors
	 * 
	 * @return 0 no error, 1 bad header, 2 other port, 3 unsupported version
	 */
	protected final byte checkHeader(byte[] buffer, int length, byte expectedPort) {

		// Checks run in this order, so a bad marker reports 1 even if the version and port also
		// differ.
		if (buffer == null
			|| length < 13
			|| !(buffer[0] == -70
				&& buffer[1] == -83
				&& buffer[2] == -2
				&& buffer[3] == -19)) {
			return 1;
		} else if (buffer[4] > 0) {
			return 3;
		}

		byte receivedPort = buffer[5];
		if (receivedPort != expectedPort) {
			return 2;
		}

		return 0;
	}

	protected final boolean isAck(byte[] buffer) {
		return (buffer[12] & 2) == 2;
	}

	protected final boolean isAbort(byte[] buffer) {
		return (buffer[12] & 4) == 4;
	}

	/**
	 * Data means neither the ack nor the abort flag is set; the more-fragments bit does not
	 * matter.
	 */
	protected final boolean isData(byte[] buffer) {
		return (buffer[12] & (4 | 2)) == 0;
	}

	protected final boolean hasMoreFragments(byte[] buffer) {
		return (buffer[12] & 1) == 1;
	}

	/**
	 * Read the provided <tt>InputStream</tt> and sends each data packet over
	 * the L2CAP channel.
	 * 
	 * @param input the <tt>InputStream</tt> containing the data to send.
	 */
	public void handleInput(InputStream input) {
		// Stop-and-wait sender. Each packet carries transmitMtu - 13 payload bytes; with a
		// transmitMtu of 100, every full packet carries 87. Packet seqnos start at 0, and any
		// IOException escapes undeclared through rethrow.
		try {
			if (channel == null) {
				throw new IllegalStateException("Cannot send data: PleexConnection not opened !");
			}
			if (input == null) {
				return;
			}
			int sendPacketCount = -1;
			boolean hasMoreData = true;
			byte[] sendBuffer = null;
			short maxBytesPerPacket = (short) (transmitMtu - 13);
			byte[] receiveBuffer = new byte[receiveMtu];
			byte[] abortBuffer = new byte[transmitMtu];
			
			short bytesReadCount;
			long ackNumber;

			if (maxBytesPerPacket <= 0) {
				throw new IOException("Cannot send data, sendMTU is smaller than HEADER_LEN");
			}

			while (hasMoreData) {
				// read the next data packet that we can send out !
				int remainder = input.available();
				
				// The split relies on available(). If the remainder equals maxBytesPerPacket
				// exactly, a full packet goes out with the more flag set, followed by an empty
				// final packet. An empty stream sends one header-only packet.
				if (remainder < maxBytesPerPacket) {
					// last packet, no more fragmentation needed !
					hasMoreData = false;

					// allocate a new packet using just the amount of bytes left
					sendBuffer = new byte[13 + remainder];

					bytesReadCount = (short) input.read(sendBuffer, 13, remainder);

				} else {
					hasMoreData = true;

					// Full packets reuse one transmitMtu-sized buffer; only the last packet gets
					// its own exactly sized one.
					if(sendBuffer == null) {
						sendBuffer = new byte[transmitMtu];
					}

					bytesReadCount = (short) input.read(sendBuffer, 13, maxBytesPerPacket);

				}

				sendPacketCount++;
				writeHeader(sendBuffer, sequence, bytesReadCount, hasMoreData, false, false, sendPacketCount);

				channel.send(sendBuffer);

				// prepare to wait for an ack
				ackNumber = -1;
				short attempts = 0;
				// Waits for the ack carrying this packet's seqno. Only four rounds run, because
				// the fifth attempt breaks out. Each round polls up to 15 times at 200 ms, about 3
				// s, and a round that times out resends the packet.
				while (ackNumber != sendPacketCount) {
					attempts ++;
					if (attempts >= 5) {
						// give up....
						break;
					}
					
					short pollTicks = 0;
					while (!channel.ready()) {
						pollTicks++;
						if (pollTicks > 15) {
							break;
						} else {
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								// do nothing, we just keep on polling
							}
						}
					}

					if (!channel.ready() && pollTicks >= 15) {
						// resend
						channel.send(sendBuffer);
						
					} else {
						if (!channel.ready()) {
							continue;
						}

						int readCount = channel.receive(receiveBuffer);
						byte checkResult = checkHeader(receiveBuffer, (short) readCount, sequence);

						if (checkResult == 1) {
							throw new IOException("Corrupted buffer received from " + remoteDevice.getAddress()
								+ " while waiting for ACK");
						} else if (checkResult == 2) {
							// Packets of another transfer and non-ack packets are dropped, and
							// each one uses up a round.
							continue;
						} else if (checkResult == 3) {
							throw new IOException("Packet received from " + remoteDevice.getAddress()
								+ " has an unsupported protocol version :" + receiveBuffer[4] + " we require " + 0);
						} else if (!isAck(receiveBuffer)) {
							continue;
						}

						ackNumber = ByteUtil.readUnsignedInt(receiveBuffer, 8);
						if (ackNumber != sendPacketCount && pollTicks >= 15) {
							channel.send(sendBuffer);
						}
					}
				}

				// A missing ack ends the whole transfer, and sequence is then left unchanged.
				if (ackNumber != sendPacketCount) {
					// received ack is not our (expected) packet no ?
					// recv timed out ?
					throw new IOException("Communication failure with " + remoteDevice.getFriendlyName()
						+ " Failed to receive ack #" + ackNumber + "....");
				}
			}

			// completely done: send ABORT to close the N-1 channel
			writeHeader(abortBuffer, sequence, (short) 0, false, false, true, (sendPacketCount + 1));

			// The closing ABORT carries the packet count (last seqno + 1). The receiver compares
			// it with its own count before accepting the end.
			channel.send(abortBuffer);

			// all done :)
			sequence++; // prepare for the next one
		} catch (Throwable thrown) {
			// rethrow always throws; this throw only tells the compiler the method ends here.
			throw rethrow(thrown);
		}
	}

	/**
	 * Reads data packets from the L2CAP channel, writes them to the given
	 * <tt>OutputStream</tt> and sends an ACK for each received data packet.
	 * 
	 * @param output the <tt>OutputStream</tt> receiving the data.
	 * @return false if a packet for another port arrived before any data
	 */
	public boolean handleOutput(OutputStream output) {
		// Stop-and-wait receiver. It writes payloads in seqno order starting at 0 and acks each
		// one with the same seqno.
		try {
			if (channel == null) {
				throw new IllegalStateException("Cannot receive data: PleexConnection not opened !");
			}
			byte[] receiveBuffer = new byte[receiveMtu];
			int packetNumber = 0;
			int completeRead = 0;
			boolean hasMore = true;
			long ackNumber;
			byte[] sendBuffer = new byte[transmitMtu];
			short pollTicks;
			boolean stopAck = false;
			if (13 >= transmitMtu) {
				throw new IOException("Cannot send data, sendMTU is smaller than HEADER_LEN");
			}

			while (hasMore) {
				// First waits up to 20 sleeps of 200 ms, about 4 s, for any packet.
				pollTicks = 0;
				while (!channel.ready()) {
					pollTicks++;
					if (pollTicks > 20) {
						break;
					} else {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							// do nothing, we just keep on polling
						}
					}
				}

				pollTicks = 0;
				// Once a packet has arrived, silence is answered by re-acking the last packet up
				// to 14 times. This prompts a sender whose ack was lost to resend.
				while (!channel.ready() && packetNumber > 0) {
					pollTicks++;
					if (pollTicks >= 15) {
						break;
					}
					writeHeader(sendBuffer, sequence, (short) 0, false, true, false, packetNumber - 1);
					channel.send(sendBuffer);
					if (!channel.ready()) {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							// do nothing, we just keep on polling
						}
					}
				}

				if (!channel.ready()) {
					throw new IOException("Communication failure with " + remoteDevice.getFriendlyName()
						+ " timeout while receiving packet #" + packetNumber + "");
				}

				int readCount = channel.receive(receiveBuffer);
				byte checkResult = checkHeader(receiveBuffer, readCount, sequence);

				if (checkResult == 1) {
					throw new IOException("receivePleexData: invalid header received");
				} else if (checkResult == 2) {
					if(packetNumber == 0) {
						// we haven't started to receive ANY packet yet, some other input stream could do this job
						return false;
					}
					// a packet for another port: not ours
					continue;
				}else if(checkResult == 3) {
					throw new IOException("Packet received from " + remoteDevice.getAddress()
							+ " has an unsupported protocol version :" + receiveBuffer[4] + " we require " + 0);
				}

				if (!isData(receiveBuffer)) {
					continue;
				}

				int receivedLength = ByteUtil.readUnsignedShort(receiveBuffer, 6);
				ackNumber = ByteUtil.readUnsignedInt(receiveBuffer, 8);
				hasMore = hasMoreFragments(receiveBuffer);

				// Any seqno other than the expected one or the one before it ends the transfer.
				if (ackNumber != packetNumber) {
					// received ack is not our (expected) packet no ?
					if (ackNumber == (packetNumber - 1)) {
						// duplicate packet, just send yet another ACK !
						writeHeader(sendBuffer, sequence, (short) 0, false, true, false, ackNumber);
						channel.send(sendBuffer);
					} else {
						throw new IOException("receivePleexData: lost/out of order packet : index=" + ackNumber + " expected="
							+ packetNumber);
					}
				} else {
					// The declared length must fit in what arrived after the header; a readCount
					// of 50 allows at most 37 payload bytes.
					if (receivedLength > readCount - 13) {
						throw new IOException("receivePleexData: invalid packet length " + receivedLength
							+ " for " + readCount + " bytes received");
					}
					output.write(receiveBuffer, 13, receivedLength);
					completeRead += receivedLength;

					packetNumber++;
					writeHeader(sendBuffer, sequence, (short) 0, false, true, false, ackNumber);
					channel.send(sendBuffer);
				}
			}

			// all data has been received: make sure we received the closing ABORT packet !
			pollTicks = 0;
			// Accepts only an ABORT whose seqno equals the number of packets received. It allows
			// up to 15 idle ticks, and any non-abort packet gets the last ack again and restarts
			// the count. If no matching ABORT arrives, the loop still ends and the transfer counts
			// as complete.
			while (!stopAck && pollTicks < 15) {
				if (!channel.ready()) {
					pollTicks++;
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						// do nothing, we just keep on polling
					}
				} else {
					int receivedLength = channel.receive(receiveBuffer);
					byte result = checkHeader(receiveBuffer, receivedLength, sequence);

					if (result == 1) {
						throw new IOException("Corrupted buffer received for final ack: received " + receivedLength
							+ " bytes from " + remoteDevice.getFriendlyName());
					} else if (result == 2) {
						if(packetNumber == 0) {
							// haven't received a packet yet !
							return false;
						}
					} else if (isAbort(receiveBuffer)) {
						long endIndex = ByteUtil.readUnsignedInt(receiveBuffer, 8);
						if(endIndex == packetNumber) {
							// this seems OK
							stopAck = true;
						}

					} else {
						// push back the data
						channel.send(sendBuffer);
						pollTicks = 0;
					}
				}

			} // end of final ack loop

			sequence ++;
			return true;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Every close step runs even if closing the channel fails. That error is held until the device
	 * connection is released and scanning resumed, then dropped by the outer catch. Setting
	 * channel to null makes a second call do nothing.
	 */
	synchronized protected void doClose() {
		try {
			Exception closeException = null;

			if (channel != null) {

				if(accepted) {
					try {
						// notify the listener that this accepted link is closed
						L2capListener.getInstance(serviceId, serviceName).notifyClosed((RemoteBtDevice) remoteDevice);
					} catch(UploadException ue) {
						// do nothing
					}
				}
				
				try {
					channel.close();
				} catch (IOException e) {
					closeException = e;
				}
				channel = null;

				remoteDevice.closeConnection(serviceId);
				
				if (!inquiryEnabled) {
					BluetoothScanner.getInstance().resume();
				}

				if (closeException != null) {
					// we have a channel that we cannot close
					throw closeException;
				}

			}
		} catch (Throwable thrown) {
			// failures while closing are ignored
		}

	}

	public String toString() {
		StringBuffer sb = new StringBuffer("BluetoothDeviceConnection to ");
		sb.append(getRemoteDevice().getFriendlyName());
		sb.append(", service UUID: ").append(serviceId);

		if (serviceName != null) {
			sb.append("service name:").append(serviceName);
		}

		sb.append("state = ");

		if (channel == null) {
			sb.append("closed");
		} else {
			sb.append("opened, TX MTU=").append(transmitMtu);
			sb.append(" RX MTU=").append(receiveMtu);
		}

		return sb.toString();
	}

	/**
	 * Valid only while a channel is attached, since channel is null after doClose.
	 */
	public boolean isReady() throws IOException {
		return channel.ready();
	}

	// rethrows any throwable, checked or not, without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
