/*
 * Extends the player update row with device, OS, player version, brand, type and a free-form
 * extra-info column, written as one ';'-separated row with type id 'i' and version 3.
 * writeReportEntry lets the superclass write the shared columns, which picks up this class's 'i'
 * and 3 through the overridden getters, and then appends seven more. parseReportEntry reads them
 * back in the same order after the superclass has consumed its columns. Equality combines the
 * superclass fields with nonUpdateEquals over the seven added fields.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IMonitorPlayerInfo;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.lang3.StringUtils;

public class MonitorPlayerInfo extends MonitorPlayerUpdate implements IMonitorPlayerInfo, Cloneable{

    String deviceName;
    String osName;
    String osVersion;
    String playerVersion;
    String playerBrand;
    String playerType;
    String customExtraInfo;
    /**
     * Hides the superclass field of the same name, and getReportOriginVersion here returns this
     * one, so parsing must set it separately. Instances built in memory keep the default 3.
     */
    long originVersion = 3;

    public MonitorPlayerInfo(){
    }

    public MonitorPlayerInfo(String playerId, String playerName, String screenKey, String deviceName, String osName, String osVersion, String playerVersion, String playerBrand, String playerType, String internalAddress, String playerState, String customExtraInfo){
        init(playerId, playerName, screenKey, deviceName, osName, osVersion, playerVersion, playerBrand, playerType, internalAddress, playerState, customExtraInfo);
    }

    public void init(String playerId, String playerName, String screenKey, String deviceName, String osName, String osVersion, String playerVersion, String playerBrand, String playerType, String internalAddress, String playerState, String customExtraInfo){
        super.init(playerId, playerName, screenKey, internalAddress, playerState);
        this.deviceName = deviceName;
        this.osName = osName;
        this.osVersion = osVersion;
        this.playerVersion = playerVersion;
        this.playerBrand = playerBrand;
        this.playerType = playerType;
        this.customExtraInfo = customExtraInfo;
    }

    @Override
    public boolean equals(Object obj){
        // Only an exact MonitorPlayerInfo can be equal. For null, another class or the same
        // instance, the result is this == obj, which is true only for identity.
        if (obj == null || !MonitorPlayerInfo.class.equals(obj.getClass()) || obj == this) return this == obj;
        return fieldEqual((MonitorPlayerInfo)obj);
    }

    protected boolean fieldEqual(MonitorPlayerInfo info){
        return super.fieldEqual(info) && nonUpdateEquals(info);
    }

    @Override
    public boolean nonUpdateEquals(IMonitorPlayerInfo obj) {
        return StringUtils.equals(deviceName, obj.getDeviceName()) && StringUtils.equals(osName, obj.getOsName()) && StringUtils.equals(osVersion, obj.getOsVersion()) &&
                StringUtils.equals(playerVersion, obj.getPlayerVersion()) && StringUtils.equals(playerBrand, obj.getPlayerBrand()) && StringUtils.equals(playerType, obj.getPlayerType()) &&
                StringUtils.equals(customExtraInfo, obj.getCustomExtraInfo());
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String name){
        deviceName = name;
    }

    @Override
    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    @Override
    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    @Override
    public String getPlayerVersion() {
        return playerVersion;
    }

    public void setPlayerVersion(String playerVersion) {
        this.playerVersion = playerVersion;
    }

    @Override
    public String getPlayerBrand() {
        return playerBrand;
    }

    public void setPlayerBrand(String playerBrand) {
        this.playerBrand = playerBrand;
    }

    @Override
    public String getPlayerType() {
        return playerType;
    }

    public void setPlayerType(String playerType) {
        this.playerType = playerType;
    }

    public void setOriginVersion(long version){
        this.originVersion = version;
    }

    @Override
    public String getCustomExtraInfo() {
        return this.customExtraInfo;
    }

    public void setCustomExtraInfo(String info){
        this.customExtraInfo = info;
    }

    public void writeReportEntry(PrintWriter out){
        // A row looks like "i;3;p1;name;scr;addr;<state>;dev;os;1.0;2.1;brand;type;;" followed by
        // a newline when extra info is empty. Null columns other than extra info print as the text
        // null, because PrintWriter.print does so.
        super.writeEntryData(out);
        out.print(getDeviceName());
        out.print(';');
        out.print(getOsName());
        out.print(';');
        out.print(getOsVersion());
        out.print(';');
        out.print(getPlayerVersion());
        out.print(';');
        out.print(getPlayerBrand());
        out.print(';');
        out.print(getPlayerType());
        out.print(';');

        String extraInfo = getCustomExtraInfo();
        // Null and empty extra info are both written as an empty column.
        out.print(StringUtils.isEmpty(extraInfo) ? "" : extraInfo);
        out.print(';');
        out.print('\n');
    }

    @Override
    public void parseReportEntry(long originVersion, char typeId, RowTokenizer tokenizer) throws IOException {
        // The superclass reads the five shared columns and rejects versions above
        // getReportVersion, which resolves to 3 here.
        super.parseReportEntry(originVersion, 'i', tokenizer);
        // Needed because the superclass stores the version in its own hidden field; without this
        // line getReportOriginVersion would keep returning the default 3.
        setOriginVersion(originVersion);
        setDeviceName(tokenizer.nextStringColumn());
        setOsName(tokenizer.nextStringColumn());
        setOsVersion(tokenizer.nextStringColumn());
        setPlayerVersion(tokenizer.nextStringColumn());
        setPlayerBrand(tokenizer.nextStringColumn());
        setPlayerType(tokenizer.nextStringColumn());
        // Rows of version 1 and 2 have no extra-info column, so reading one would take a column
        // from the next data. For those rows extra info is set to null.
        if (this.originVersion >= 3){
            String extraInfo = tokenizer.nextStringColumn();
            // An empty column parses back as null, which matches how null is written.
            setCustomExtraInfo(StringUtils.isEmpty(extraInfo) ? null : extraInfo);
        } else {
            setCustomExtraInfo(null);
        }
    }

    @Override
    public String toString(){
        StringWriter buf = new StringWriter();
        buf.write(MonitorPlayerInfo.class.getName());
        buf.write("{");
        writeReportEntry(new PrintWriter(buf));
        buf.write("}");
        // Replacing the row's newline keeps the text on one line.
        return buf.toString().replace('\n', ' ');
    }

    @Override
    public long getReportVersion() {
        return 3;
    }

    @Override
    public long getReportOriginVersion() {
        return originVersion;
    }

    @Override
    public char getReportTypeId(){
        return 'i';
    }
}
