/*
 * Sends fixed binary commands to a TV over a raw TCP socket, opening a new connection for each
 * command. Hex-string commands are cleaned and decoded into bytes, then take the same byte-array
 * path as the volume command, which is built in code. Each send connects to the host on port 1515
 * with 10-second connect and read timeouts and closes the socket afterwards, on failure as well.
 */
package com.evbetia.app.player.tv;

import com.evbetia.player.model.base.Loggable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.Validate;

public class SamsungTvService extends Loggable implements TvService {

	private final String host;

	/**
	 * @param host - ip address of TV.
	 */
	public SamsungTvService(String host) {
		this.host = host;
	}

	@Override
	public void sendTurnOn() throws IOException {
		sendCommand("AA 11 00 01 01 13");
	}

	@Override
	public void sendSetHdmi1() throws IOException {
		sendCommand("AA 14 00 01 21 36");
	}

	@Override
	public void sendSetVolume(int volumeLevel) throws IOException {
		if (volumeLevel < 0 || volumeLevel > 100) {
			throw new IllegalArgumentException("incorrect volume level: " + volumeLevel);
		}
		byte[] cmd = new byte[]{(byte) 0xAA, 0x12, 0x00, 0x01, 0, 0};
		// Multiplying by 0x101 puts the level in both bytes, so the high byte equals the level and
		// the low byte is the level plus 0x13. For example, level 50 gives 19 + 12850 = 12869 =
		// 0x3245, which sets bytes 4 and 5 to 0x32 and 0x45. The range check keeps the low byte at
		// 119 or below.
		int v = 0x12 + 1 + volumeLevel * 0x101;
		cmd[4] = (byte) (v >> 8);
		cmd[5] = (byte) (v & 0xFF);
		sendCommand(cmd);
	}

	private void sendCommand(String h) throws IOException {
		Validate.notEmpty(h);
		// Drops every character outside the class, so spaces go and "AA 11" becomes "AA11";
		// lowercase hex letters are dropped as well.
		h = h.replaceAll("[^0-9^A-F]+", "");
		byte[] cmd;
		try {
			cmd = Hex.decodeHex(h.toCharArray());
		} catch (Exception e) {
			throw new IOException("not a hex command: " + h, e);
		}
		sendCommand(cmd);
	}

	private void sendCommand(byte[] cmd) throws IOException {
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, 1515), 10000);
			s.setSoTimeout(10000);
			OutputStream out = s.getOutputStream();
			out.write(cmd);
			// The reply is read only when debug logging is on; otherwise the socket is closed
			// right after the write. A read of -1 at end of stream is clamped to zero bytes.
			if (isLogDebug()) {
				logDebug("sending command: " + new String(Hex.encodeHex(cmd)));
				InputStream in = s.getInputStream();
				byte[] res = new byte[256];
				int r = in.read(res);
				logDebug("received response: " + new String(Hex.encodeHex(Arrays.copyOf(res, Math.max(r, 0)))));
			}
		} catch (Throwable t) {
			try {
				s.close();
			} catch (Throwable e) {
			}
			throw t;
		}
		s.close();

	}

}
