/*
 * Describes one remote FTP file: its name, extension, size, timestamp, URL, local cache name and
 * id. An entry is built from a directory listing, from stored JSON metadata, or from explicit
 * values. toJson writes the same keys the JSON constructor reads back. Equality and hashing use
 * only the id.
 */
package com.evbetia.player.model.widget.ftp;

import com.google.gson.JsonObject;
import com.evbetia.util.StringUtil;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.net.ftp.FTPFile;

public class FtpEntry {

    public final String name;
    public final String ext;
    public final long size;
    public final long timestamp;
    public final String ftpUrl;
    public final String cacheName;
    public final String id;

    /**
     * Each key must be present, because a missing key makes get return null and the getter call
     * then fails. ext is recomputed from name rather than stored.
     */
    FtpEntry( JsonObject metadataJson ) {

        this( metadataJson.get( "ftpUrl" ).getAsString(),
                metadataJson.get( "id" ).getAsString(),
                metadataJson.get( "cacheName" ).getAsString(),
                metadataJson.get( "name" ).getAsString(),
                metadataJson.get( "timestamp" ).getAsLong(),
                metadataJson.get( "size" ).getAsLong() );
    }

    FtpEntry( String ftpUrl, String id, String cacheName, String name, long timestamp, long size ) {

        this.name = name;
        this.ext = FilenameUtils.getExtension( name );
        this.timestamp = timestamp;
        this.size = size;
        this.ftpUrl = ftpUrl;
        this.id = id;
        this.cacheName = cacheName;
    }

    FtpEntry( FtpConnectionInfo connInfo, FTPFile ftpFile ) {

        this.name = ftpFile.getName();
        this.ext = FilenameUtils.getExtension( this.name );
        this.timestamp = ftpFile.getTimestamp().getTimeInMillis();
        this.size = ftpFile.getSize();
        this.ftpUrl = connInfo.toString() + '/' + this.name;

        //cache name is the base name followed by the remote size and timestamp, keeping the extension
        String baseName;
        if( !this.ext.isEmpty() ) {

            // Removes the extension plus its dot, so for "archive.tar.gz" the extension is "gz"
            // and the base name is "archive.tar".
            baseName = this.name.substring( 0, this.name.length() - this.ext.length() - 1 );
        }
        else {

            baseName = this.name;
        }
        this.cacheName = baseName + '_' + this.size + '_' + this.timestamp + ( this.ext.isEmpty() ? "" : ( '.' + this.ext ) );
        // Because size and timestamp are part of the id, a re-uploaded file with a new size or
        // time compares unequal to its older entry.
        this.id = ftpUrl + "?s=" + this.size + "&t=" + this.timestamp + "&fname=" + this.cacheName;
    }

    String toJson() {

        return "{\n" +
                "\"name\":\"" + name + "\",\n" +
                "\"timestamp\":" + timestamp + ",\n" +
                "\"size\":" + size + ",\n" +
                "\"cacheName\":\"" + cacheName + "\",\n" +
                "\"id\":\"" + id + "\",\n" +
                "\"ftpUrl\":\"" + ftpUrl + "\"\n" +
                "}";
    }

    @Override
    public boolean equals( Object obj ) {

        // A same reference returns true and null returns false. The check below then accepts only
        // the exact FtpEntry class, not subclasses.
        if(obj == this || obj == null) return obj == this;
        if( FtpEntry.class.equals(obj.getClass()) ) {

            return StringUtil.equal( id, ((FtpEntry)obj).id );
        }
        return false;
    }

    @Override
    public int hashCode() {

        // Agrees with equals, since both depend on id alone.
        return id.hashCode();
    }

}
