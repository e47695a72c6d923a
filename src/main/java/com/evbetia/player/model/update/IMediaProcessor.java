/*
 * Defines a processor that prepares media for a key and a set of bit rates and reports a media
 * file's play duration, plus a composite that passes both calls on to several processors.
 * MediaProcessorList keeps the first non-null processor added in its own field. When the list
 * holds exactly one entry, that processor is called directly; otherwise every entry is called in
 * insertion order. Image files skip the processors and get the configured image play duration.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.platform.IOfflineSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public interface IMediaProcessor
  {
  public void processMedia( IAppContext context, String mediaKey, Set<String> bitRates );

  public long getMediaDuration( File mediaFile, IAppContext context );

  public static class MediaProcessorList implements IMediaProcessor
    {
    /**
     * First non-null processor added; if only null was ever passed in, it stays null and both
     * methods do nothing beyond the image check.
     */
    IMediaProcessor mediaProcessor;
    List<IMediaProcessor> mediaProcessorList = new ArrayList<IMediaProcessor>( 1 );

    public MediaProcessorList( IMediaProcessor mediaProcessor )
      {
      super();
      add( mediaProcessor );
      }

    @Override
    public void processMedia( IAppContext context, String mediaKey, Set<String> bitRates )
      {
      if( mediaProcessor != null )
        {
        if( mediaProcessorList.size() == 1 )
          mediaProcessor.processMedia( context, mediaKey, bitRates );
        else for( IMediaProcessor processor : mediaProcessorList )
            processor.processMedia( context, mediaKey, bitRates );
        }
      }

    @Override
    public long getMediaDuration( File mediaFile, IAppContext context )
      {
      // Image names return before any processor is asked, so processors are never called for
      // images here.
      if( MediaType.isImageFileName( mediaFile.getName() ) )
        return IOfflineSupport.OfflineSettings.getImagePlayDuration( context );

      if( mediaProcessor != null )
        {
        if( mediaProcessorList.size() == 1 )
          return mediaProcessor.getMediaDuration( mediaFile, context );

        // first processor reporting a positive duration wins
        for( IMediaProcessor processor : mediaProcessorList )
          {
          long duration = processor.getMediaDuration( mediaFile, context );
          if( duration > 0 )
            return duration;
          }
        }

      return 0L;
      }

    public void add( IMediaProcessor mediaProcessor )
      {
      if( this.mediaProcessor == null )
        this.mediaProcessor = mediaProcessor;

      // Null arguments are dropped, so the constructor accepts null and leaves the list empty.
      if( mediaProcessor != null )
        mediaProcessorList.add( mediaProcessor );
      }
    }
  }
