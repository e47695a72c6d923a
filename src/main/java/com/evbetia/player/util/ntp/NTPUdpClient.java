/*
 * NTP client that sends version-3 client requests over UDP and turns each reply into an
 * NtpClockTime. fetchTime calls getTime several times on the same socket, opening it on first use.
 * It drops replies whose comments report errors, and drops those with warnings if a warning-free
 * one remains. It then returns the reply with the shortest round trip. Local receive time is
 * derived from the monotonic elapsed clock rather than read from the wall clock a second time.
 */
package com.evbetia.player.util.ntp;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.platform.Platform;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.net.DatagramSocketClient;
import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

public final class NTPUdpClient extends DatagramSocketClient {

    public NTPUdpClient(boolean isTrace) {
    }

    /**
     * Sends a single NTP client request to the given host and port and
     * returns the clock information computed from the reply.
     *
     * @param host          The address of the server to query the time.
     * @param port          The port to query on the host.
     * @return the clock information built from the server response
     * @throws IOException            if an I/O error occurs.
     */
    public NtpClockTime getTime(InetAddress host, int port) throws IOException {
        if (!this.isOpen()) {
            this.open();
        }

        NtpV3Packet message = new NtpV3Impl();
        message.setMode(NtpV3Packet.MODE_CLIENT);
        message.setVersion(NtpV3Packet.VERSION_3);
        
        DatagramPacket sendPacket = message.getDatagramPacket();
        sendPacket.setAddress(host);
        sendPacket.setPort(port);

        NtpV3Packet receiveMessage = new NtpV3Impl();
        DatagramPacket receivePacket = receiveMessage.getDatagramPacket();

        // The wall clock and the elapsed clock are sampled together, so later times can be
        // computed from elapsed deltas alone.
        long plattformTimeSent = System.currentTimeMillis();
        long elapsedTimeSent = Platform.INSTANCE.elapsedRealtime();

        message.setTransmitTime(TimeStamp.getNtpTime(plattformTimeSent));  // Time at which packet sent

        _socket_.send(sendPacket);

        // Blocks until a datagram arrives, so the receive packet is filled in place.
        _socket_.receive(receivePacket);
        
        long elapsedTimeReceived = Platform.INSTANCE.elapsedRealtime();

        long taken = elapsedTimeReceived - elapsedTimeSent;
        // The wall-clock receive time is the send time plus the monotonic delta, so a wall-clock
        // jump during the exchange is ignored; for example, an elapsed clock going from 5000 to
        // 5120 with a send at 1,000,000 gives 1,000,120.
        long plattformTimeReceived = plattformTimeSent + taken;

        // Passing true makes TimeInfo compute offset, delay and comments right away from the reply
        // and the local receive time.
        TimeInfo timeInfo = new TimeInfo(receiveMessage, plattformTimeReceived, true);

        return new NtpClockTime(timeInfo, plattformTimeSent, plattformTimeReceived, elapsedTimeSent, elapsedTimeReceived);

    }

    /**
     * Sorts ascending by round-trip delay, so the fastest exchange comes first.
     */
    static final Comparator<NtpClockTime> delayComparator = new Comparator<NtpClockTime>() {
        public int compare(NtpClockTime o1, NtpClockTime o2) {
            long d = o1.getNtpDelay() - o2.getNtpDelay();
            return d < 0 ? -1 : (d > 0 ? 1 : 0);
        }
    };

    /**
     * Throws IOException when fewer than three replies are usable, and InterruptedException when
     * the thread or a socket read is interrupted.
     */
    public NtpClockTime fetchTime(InetAddress host, int port, int iterations, long delayMillis)
            throws InterruptedException, IOException {

        ILogger log = AppContext.logger();

        List<NtpClockTime> responses = new ArrayList<NtpClockTime>();

        // An interrupted thread ends the loop early, leaving fewer samples than iterations.
        for (int i = 0; i < iterations && !Thread.currentThread().isInterrupted(); i++) {
            try {
                responses.add(getTime(host, port));
            } catch (InterruptedIOException e) {
                // SocketTimeoutException is also an InterruptedIOException, so a receive timeout
                // ends the whole run here too, not just one iteration.
                throw new InterruptedException(e.getMessage());
            } catch (Throwable e) {
                // Any other failure only loses that iteration.
                log.error(this, "[NTP fetchTime] error fetching ntp time " + e.getMessage());
            }
            // The pause also follows the last attempt, and an interrupt during it ends the call.
            Thread.sleep(delayMillis);
        }

        List<NtpClockTime> valid = new ArrayList<NtpClockTime>();
        int warningsCount = 0;
        for (NtpClockTime time : responses) {
            if (!time.hasErrors) {
                valid.add(time);
                if (time.hasWarnings) {
                    warningsCount++;
                    log.warn(this, "[NTP fetchTime] ntp iteration has warnings:  " + time.comments);
                }
            } else {
                log.warn(this, "[NTP fetchTime] discarding failed ntp iteration,  " + time.comments);
            }
        }

        // At least three usable replies are required whatever the iteration count, so calling with
        // iterations below 3 always fails.
        if (valid.size() < 3) {
            throw new IOException("[NTP fetchTime] no enough sucesfull NTP reponses (" + valid.size() + ")");
        }

        if (valid.size() < iterations) {
            log.warn(this, "[NTP fetchTime] some ntp iterations have failed, tried " + iterations + " got valid " + valid.size());
        }

        if (warningsCount > 0) {
            // Warning replies are dropped only if at least one clean reply remains; for example, 5
            // valid with 2 warnings keeps 3, while 3 valid that all warn keeps all 3.
            if (valid.size() - warningsCount >= 1) {
                log.warn(this, "[NTP fetchTime] discarding " + warningsCount + " ntp iteration(s) with warnings");

                // Walks responses rather than valid, so valid can be changed during the loop;
                // remove matches by identity because NtpClockTime keeps Object.equals.
                for (NtpClockTime time : responses) {
                    if (!time.hasErrors) {
                        if (time.hasWarnings) {
                            valid.remove(time);
                        }
                    }
                }
            } else {
                log.warn(this, "[NTP fetchTime] all results have warnings (" + warningsCount + "), can't filter out");
            }
        }//endif warningsCount > 0

        Collections.sort(valid, delayComparator);

        return !valid.isEmpty() ? valid.get(0) : null;
    }
}
