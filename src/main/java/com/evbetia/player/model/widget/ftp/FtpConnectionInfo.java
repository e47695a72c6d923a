/*
 * Holds the host, credentials and directory for an FTP server, and derives a readable id from them
 * that toString returns and FtpEntry uses as its URL base.
 */
package com.evbetia.player.model.widget.ftp;

import org.apache.commons.lang3.StringUtils;

public class FtpConnectionInfo {

    public final String host;
    public final String user;
    public final String pswd; //may be null or empty
    public final String dir; //never null, empty when no directory is given
    public final String id; //user[(no password)]@ftp://host/dir

    public FtpConnectionInfo( String host, String user, String pswd, String dir ) {

        this.host = host;
        this.user = user;
        this.pswd = pswd;
        this.dir = dir != null ? dir : "";
        id = new StringBuilder().append( user ).append( StringUtils.isEmpty(pswd) ? "(no password)" : "" ).append( "@ftp://" ).append( host ).append( '/' ).append( dir ).toString();
    }

    @Override
    public String toString() {

        return id;
    }
}
