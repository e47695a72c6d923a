/*
 * Holds the five shared player columns and writes them as one ';'-separated row: type id, report
 * version, id, name, screen key, internal address and the Base64 player state. writeEntryData
 * writes the columns without ending the line, so a subclass can append its own columns first.
 * parseReportEntry checks the type id and version, reads the columns through a RowTokenizer and
 * stores them with init. The type id and version come from overridable getters, so subclass rows
 * reuse this code with their own values.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IMonitorPlayerUpdate;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

public class MonitorPlayerUpdate implements IMonitorPlayerUpdate, Cloneable{

    String playerId;
    String playerName;
    String screenKey;
    String internalAddress;
    String playerState;
    /**
     * Version of the row this instance was parsed from; it stays 2 until parseReportEntry sets it.
     */
    long originVersion = 2;

    public MonitorPlayerUpdate(){
    }

    public MonitorPlayerUpdate(String playerId, String playerName, String screenKey, String internalAddress, String playerState){
        init(playerId, playerName, screenKey, internalAddress, playerState);
    }

    public void init(String playerId, String playerName, String screenKey, String internalAddress, String playerState){
        this.playerId = playerId;
        this.playerName = playerName;
        this.screenKey = screenKey;
        this.internalAddress = internalAddress;
        this.playerState = playerState;
    }

    @Override
    public boolean equals(Object obj){
        // Because getClass() is compared, a subclass instance never equals a plain update, and the
        // reverse is also true.
        if(obj == null || !getClass().equals(obj.getClass())  || obj == this) return this == obj;
        return fieldEqual((MonitorPlayerUpdate)obj);
    }

    protected boolean fieldEqual(MonitorPlayerUpdate info){
        return StringUtils.equals(playerId, info.playerId) && StringUtils.equals(playerName, info.playerName) && StringUtils.equals(screenKey, info.screenKey) && StringUtils.equals(internalAddress, info.internalAddress) &&
                StringUtils.equals(playerState, info.playerState);
    }


    @Override
    public int hashCode() {
        // XOR of the five field hashes, with null counted as 0, so equal fields give equal hashes.
        // Two identical non-null values cancel out: an id and a name that are both "a" contribute
        // 0 together.
        return hashCode(playerId) ^ hashCode(playerName) ^ hashCode(screenKey) ^ hashCode(internalAddress) ^ hashCode(playerState);
    }

    private int hashCode(String value){
        return value!=null ? value.hashCode() : 0;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getScreenKey() {
        return screenKey;
    }

    public String getInternalAddress() {
        return internalAddress;
    }

    public String getPlayerState() {
        return playerState;
    }

    /**
     * Writes "u;2;" or the subclass's own id and version first, and leaves the row open so callers
     * can add columns before the newline.
     */
    protected void writeEntryData(PrintWriter out){
        out.print(getReportTypeId());
        out.print(';');
        out.print(getReportVersion());
        out.print(';');
        out.print(getPlayerId());
        out.print(';');
        out.print(getPlayerName());
        out.print(';');
        out.print(getScreenKey());
        out.print(';');
        out.print(getInternalAddress());
        out.print(';');

        // Base64 keeps ';' and newlines inside the state from splitting the row. A
        // null player state is written as an empty column. Encoding and parsing both use the
        // platform default charset.
        String state = getPlayerState();
        String value = state != null ? new String(Base64.encodeBase64(state.getBytes())) : "";
        out.print(value);
        out.print(';');
    }

    @Override
    public void writeReportEntry(PrintWriter out){
        writeEntryData(out);
        out.print('\n');
    }

    @Override
    public void parseReportEntry(long originVersion, char typeId, RowTokenizer tokenizer) throws IOException {
        // Stored before the checks, so a rejected row still changes the origin version.
        this.originVersion = originVersion;
        if (typeId!= getReportTypeId()){
            throw new IOException("report type id mismatch, expected '"+getReportTypeId()+"' got '"+typeId+"'");
        }
        // Rows newer than this class are rejected, while older ones are read with the rules for
        // their own version.
        if (originVersion> getReportVersion()){
            throw new IOException("report version can not be greater than parsing instance version");
        }
        String playerId = tokenizer.nextStringColumn();
        String playerName = tokenizer.nextStringColumn();
        String screenKey = tokenizer.nextStringColumn();
        String internalAddress = tokenizer.nextStringColumn();
        // Version 1 rows carry no state column. From version 2 the column is Base64-decoded, and
        // an empty column decodes to an empty string, not null.
        String playerState = (this.originVersion<=1)? null : new String(Base64.decodeBase64(tokenizer.nextStringColumn().getBytes()));
        init(playerId, playerName, screenKey, internalAddress, playerState);
    }

    @Override
    public String toString(){
        StringWriter buf = new StringWriter();
        // getClass() names the runtime class, giving for example "...MonitorPlayerUpdate{u;2;...;
        // }" once the newline is replaced.
        buf.write(getClass().getName());
        buf.write("{");
        writeReportEntry(new PrintWriter(buf));
        buf.write("}");
        return buf.toString().replace('\n', ' ');
    }

    @Override
    public char getReportTypeId(){
        return 'u';
    }

    @Override
    public long getReportVersion() {
        return 2;
    }

    @Override
    public long getReportOriginVersion() {
        return originVersion;
    }
}
