/*
 * Reads report entries from a plain or gzip-compressed file, decoding bytes with the platform
 * default charset into a reusable CharBuffer and handing each filled buffer to an
 * IReportEntryParser. The constructor sizes the file and decompression buffers from the file
 * length, capped at 64K. readEntry first passes the parser what is left in the buffer, then
 * refills it until the parser yields an entry or the stream ends, in which case parseLast returns
 * any final entry. close releases the reader and the file stream.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IReportEntry;
import com.evbetia.collector.data.IReportEntryParser;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.CharBuffer;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportEntryReader implements Closeable {

    static int MAX_BUF_SIZE = 1<<16; // 64K
    static Logger logger = LogManager.getLogger(ReportEntryReader.class);

    CharBuffer data;
    InputStream fileStream;
    InputStreamReader input;
    IReportEntryParser entryParser;

    public ReportEntryReader(File file, IReportEntryParser entryParser, boolean zipped) throws IOException{
        // The margin is the file length capped at 8192. A 1000-byte file gives a 1000-byte file
        // buffer and 8192 for the reader, the next power of two above 8000. A large file gives a
        // margin of 8192, and its 131072 is capped to 65536.
        int margin = (file.length()<MAX_BUF_SIZE/8) ? (int)file.length() : MAX_BUF_SIZE/8;
        // Taking the max with 1 keeps BufferedInputStream from rejecting a zero size when the file
        // is empty.
        int fileStreamBufSize = Math.max(1, Math.min(MAX_BUF_SIZE, margin));
        // smallest power of two above margin*8
        int inputBufSize = (margin*8==0) ? 1 : 1<<(32-Integer.numberOfLeadingZeros(margin*8));
        InputStream stream = createFileStream(file, fileStreamBufSize);
        try{
            init(stream, zipped, Math.min(MAX_BUF_SIZE, inputBufSize), entryParser);
        }catch(IOException | RuntimeException e){
            // Closes the file if building the reader fails, because the caller gets no object to
            // close.
            IOUtils.closeQuietly(stream);
            throw e;
        }
    }

    protected void init(InputStream stream, boolean zipped, int bufferSize, IReportEntryParser entryParser) throws IOException{
        if (zipped){
            input = new InputStreamReader(new GZIPInputStream(stream, bufferSize));
        }else{
            input = new InputStreamReader(stream);
        } 
        data = CharBuffer.allocate(bufferSize);
        data.flip(); // empty until the first read
        this.entryParser = entryParser;
    }

    protected InputStream createFileStream(File file, int bufSize) throws FileNotFoundException{
        FileInputStream sourceFileStream = null;
        BufferedInputStream bufferedFileStream = null;
        try{
            sourceFileStream =  new FileInputStream(file);
            bufferedFileStream = new BufferedInputStream(sourceFileStream, bufSize);
            // Kept in the field so that close can release it.
            fileStream = bufferedFileStream;
        }catch(Exception e){
            IOUtils.closeQuietly(bufferedFileStream);
            IOUtils.closeQuietly(sourceFileStream);
            throw e;
        }

        return fileStream;
    }

    public IReportEntry readEntry() throws IOException{
        IReportEntry result = null;
        // The refill below overwrites the buffer from index 0, so a null result is accepted only
        // when the parser has consumed every remaining character.
        if (data.hasRemaining()){
            result = entryParser.parseNext(data);
            if (result != null) {
                return result;
            }
            if (data.hasRemaining()) {
                throw new IOException("inconsistent parser state");
            }
        }
        while(result==null){
            // Reads straight into the backing array, then sets position 0 and limit count so the
            // parser sees exactly the new characters.
            int count = input.read(data.array(), 0, data.capacity());
            if (count>0){
                data.position(0);
                data.limit(count);
                result = entryParser.parseNext(data);
            }else if(count < 0){
                // end of the stream
                return entryParser.parseLast();
            }else {
                // A count of zero means no characters are available yet, so the loop waits 1 ms
                // and tries again, turning an interrupt into an IOException.
                logger.warn("data not ready, delaying");
                try{
                    Thread.sleep(1);
                }catch(Exception e){
                    throw new IOException("the thread has been interrupted", e);
                }
            }
        }
        return result;
    }

    public void close() throws IOException{
        if (input!=null) input.close();
        if (fileStream!=null) fileStream.close();
    }

}
