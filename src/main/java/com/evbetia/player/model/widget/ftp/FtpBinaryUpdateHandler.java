/*
 * Downloads the bytes of one FTP entry into the local cache by reusing the shared HTTP download
 * handler and handing the actual transfer to the model's FtpService. The constructor gives the
 * base class the entry id as the item's identity. loadData passes load errors to onLoadError and
 * rethrows them only when that hook does not absorb them.
 */
package com.evbetia.player.model.widget.ftp;

import com.evbetia.player.model.update.HttpBinaryUpdateHandler;

public class FtpBinaryUpdateHandler extends HttpBinaryUpdateHandler< com.evbetia.player.model.widget.ftp.FtpMedia > {

    public FtpBinaryUpdateHandler( com.evbetia.player.model.widget.ftp.FtpMedia model, String fileNamePrefix, boolean hashChecking ) {
        // For entries built from a directory listing, the id embeds the remote size and timestamp,
        // so a changed remote file gets a different identity.
        super(model, model.ftpEntry.id, fileNamePrefix, hashChecking, null);
    }

    @Override
    protected void loadData() throws Exception {
        try {
            com.evbetia.player.model.widget.ftp.FtpMedia model = getModel();
            // This handler is passed along with the entry, connection and cache name.
            model.ftpService.loadData(model.ftpEntry, model.ftpConnInfo, this, model.cacheName);
        }
        catch( Exception ex ) {

            if( !onLoadError( ex ) ) {

                throw ex;
            }
        }
    }

    /**
     * These overrides only call super, but overriding makes the protected methods reachable from
     * this package, including FtpService.
     */
    @Override
    protected void setLoadProgress( int loadProgress ) {

        super.setLoadProgress( loadProgress );
    }

    @Override
    protected void setLoadSize( int loadSize ) {

        super.setLoadSize( loadSize );
    }

    @Override
    protected void dispatchProgress( long progress ) {

        super.dispatchProgress( progress );
    }

    @Override
    protected synchronized void setDownloadFailed( boolean isDownloadFailed ) {

        super.setDownloadFailed( isDownloadFailed );
    }
}
