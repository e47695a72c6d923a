/*
 * One NTP sample that keeps the TimeInfo built from a reply together with local wall-clock and
 * elapsed-clock readings at send and receive. From these it derives the server's time at receipt
 * and an offset from the elapsed clock to server time. Current server time is then extrapolated
 * from the elapsed clock. The constructor marks errors and warnings by searching the TimeInfo
 * comments; NTPUdpClient uses these flags and getNtpDelay to pick a sample. getDebugInfo prints
 * the sample's numbers, comparing them with an earlier reading.
 */
package com.evbetia.player.util.ntp;

import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.Strings;

import java.util.List;

import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

public class NtpClockTime extends ClockTime {

    final TimeInfo ntpInfo;
    /**
     * Server time at the moment the reply arrived: the receive wall time shifted by the NTP
     * offset.
     */
    final long serverTime;
    /**
     * Constant that turns any later elapsed-clock reading into server time.
     */
    final long elapsedOffset;
    final long sentPlatform;
    final long receivedPlatform;
    final long sentElapsed;
    final long receivedElapsed;
    final String comments;
    final boolean hasErrors;
    final boolean hasWarnings;


    public NtpClockTime(TimeInfo ntpInfo, long sentPlatform, long receivedPlatform, long sentElapsed, long receivedElapsed) {
        this.ntpInfo = ntpInfo;
        // For example, offset 250 and receive time 1,000,120 give 1,000,370; with receivedElapsed
        // 5120 the elapsedOffset is 995,250.
        this.serverTime = ntpInfo.getOffset() + receivedPlatform;
        this.elapsedOffset = serverTime - receivedElapsed;
        this.sentPlatform = sentPlatform;
        this.receivedPlatform = receivedPlatform;
        this.sentElapsed = sentElapsed;
        this.receivedElapsed = receivedElapsed;

        // Any comment containing "error" (case-insensitive) marks the sample as failed, and any
        // containing "warn" marks a warning; both can be true at once.
        if (ntpInfo.getComments() != null && !ntpInfo.getComments().isEmpty()) {
            comments = ntpInfo.getComments().toString();
            String commentsStr = comments.toLowerCase();
            hasErrors = commentsStr.contains("error");
            hasWarnings = commentsStr.contains("warn");
        } else {
            comments = null;
            hasErrors = false;
            hasWarnings = false;
        }
    }

    public long getNtpDelay() {
        // Uses the NTP-computed delay when present, otherwise the locally measured wall-clock
        // round trip.
        return ntpInfo.getDelay() != null ? ntpInfo.getDelay() : receivedPlatform - sentPlatform;
    }

    public long getTime() {
        // Continuing the example, an elapsed reading of 6120 yields 1,001,370, one second past
        // serverTime.
        return Platform.INSTANCE.elapsedRealtime() + elapsedOffset;
    }

    public long getSinceReceived() {
        return Platform.INSTANCE.elapsedRealtime() - receivedElapsed;
    }

    /**
     * Builds a one-line summary; passing an earlier NtpClockTime adds the gap between the two
     * receipts and the drift between the server and the local elapsed clock.
     */
    public String getDebugInfo(ClockTime time) {
        StringBuilder sb = new StringBuilder();
        long servCurr = getTime();
        long plattform_curr = System.currentTimeMillis();
        // Server-clock time passed since the reply arrived; plt_rcv_curr moves the receive wall
        // time forward by it.
        long arrivedOffset = servCurr - serverTime;
        sb.append("NtpClockInfo{ ");
        sb
                .append(", srv_curr_t: ").append(Strings.quote(formatLogDate(servCurr)))
                .append(", plt_curr_t: ").append(Strings.quote(formatLogDate(plattform_curr)))
                .append(", plt_rcv_curr_t: ").append(Strings.quote(formatLogDate(receivedPlatform + arrivedOffset)))
        ;

        sb
                .append(", round_trip: ").append(ntpInfo.getDelay())        // round trip delay computed from the NTP timestamps
                .append(", round_trip_tot: ").append(receivedElapsed - sentElapsed) // round trip measured locally with the elapsed clock
                .append(", srv_curr: ").append(servCurr) // time on the server now calculated with current info
                .append(", plt_curr: ").append(plattform_curr) // time on the plattform now plattform time
                .append(", plt_rcv_curr: ").append(receivedPlatform + arrivedOffset)
                .append(", plt_rcv_offset: ").append(ntpInfo.getOffset()) // plattform received time + offset = server time received
                .append(", srv_rcv: ").append(serverTime)
                .append(", plt_snt: ").append(sentPlatform)
                .append(", plt_rcv: ").append(receivedPlatform)
                .append(", ela_snt: ").append(sentElapsed)
                .append(", ela_rcv: ").append(receivedElapsed)
        ;

        sb.append(", previous: ");

        // instanceof is false for null, so a missing previous reading prints N/A.
        if (time instanceof NtpClockTime && time.isInitialized()) {
            sb.append("{");
            NtpClockTime prev = (NtpClockTime) time;
            sb.append("ms_ago: ").append(receivedElapsed - prev.receivedElapsed);
            // Drift is server advance minus local elapsed advance; receipts 60,000 ms apart during
            // which the server moved 60,012 ms give 12.
            sb.append(", drift: ").append((serverTime - prev.serverTime) - (receivedElapsed - prev.receivedElapsed));
            sb.append("}");
        } else {
            sb.append("ms_ago: \"N/A\"");
        }

        sb.append(", msg: ").append(getPacketDetail());

        List<String> comments = ntpInfo.getComments();

        if (comments != null && !comments.isEmpty()) {
            sb.append(", comments: \"").append(comments.toString()).append("\"");
        }

        sb.append("}");

        return sb.toString();
    }

    /**
     * Formats the raw header fields and the four timestamps of the reply packet.
     */
    String getPacketDetail() {
        NtpV3Packet message = ntpInfo.getMessage();
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb
                .append("version:").append(message.getVersion())
                .append(", mode:").append(message.getMode())
                .append(", poll:").append(message.getPoll())
                .append(", precision:").append(message.getPrecision())
                .append(", delay:").append(message.getRootDelay())
                .append(", dispersion:").append(message.getRootDispersionInMillisDouble())
                .append(", id:").append(message.getReferenceIdString())
                .append(", leap:").append(message.getLeapIndicator())
                .append(", stratum:").append(message.getStratum())

        ;

        sb.append(", timestamps: {")
                .append(", originate:").append(getTsStr(message.getOriginateTimeStamp()))
                .append(", transmit:").append(getTsStr(message.getTransmitTimeStamp()))
                .append(", receive:").append(getTsStr(message.getReceiveTimeStamp()))
                .append(", reference:").append(getTsStr(message.getReferenceTimeStamp()))
                .append("} }")
        ;

        return sb.toString();
    }


    static String getTsStr(TimeStamp ts) {
        // A missing timestamp prints as "null" instead of failing.
        return ts != null ? ts.toDateString() : "null";
    }

    @Override
    public boolean isInitialized() {
        return true;
    }
}
