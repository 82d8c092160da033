/*
 * Runs a background worker thread that downloads queued URLs over HTTP one at a time and keeps the
 * response bytes for the caller to poll. Callers add URLs with enqueue, which wakes the worker if
 * it is blocked. The worker takes the head of pending, passes it to fetch, stores any non-null
 * result in results, removes the URL and then pauses. Callers drain results with takeResult and
 * use hasWork to tell when everything is finished. The static errorCount links the two sides:
 * fetch raises or clears it, and run uses it to set the pause length.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ContentFetcher
implements Runnable
{
    
    /**
     * Byte arrays from fetch, read in FIFO order by takeResult; an entry can be a full body or a
     * two-byte status code.
     */
    public Vector results = new Vector();
    public static int typeRetries = 0;
    /**
     * Consecutive failed fetches; it is zeroed on HTTP 200 and at construction.
     */
    public static byte errorCount = 0;
    /**
     * A false value affects one request only, because run sets it back to true after that fetch.
     */
    public static boolean appendSuffix = true;
    public static String lastError = "OK";
    public static byte[] readBuffer = new byte[256];

    /**
     * True only while the worker is inside its wait block, so wake notifies only when a wait may
     * be in progress.
     */
    private boolean waiting = false;
    public boolean running = true;
    public Vector pending = new Vector();
    public ContentFetcher()
    {
        ContentFetcher.errorCount = 0;

        // The worker thread starts here, so enqueue works as soon as the constructor returns.
        new Thread(this).start();
    }
    
    public final void enqueue( String url )
    {
        pending.addElement(url);
        wake();
    }
    
    public final synchronized void wake()
    {
        if (waiting)
        {
            this.notify();
        }
    }
    
    /**
     * Returns null when the queue is empty or its head is not a byte array; the head is removed in
     * both cases.
     */
    public final byte[] takeResult()
    {
        byte[] bytes = null;
        if (!results.isEmpty())
        {
            Object obj = results.firstElement();
            results.removeElementAt(0);
            if (obj instanceof byte[])
            {
                bytes = (byte[])obj;
            }
        }
        return bytes;
    }
    
    /**
     * Stays true while a URL is queued or downloading, or while unread results remain.
     */
    public final boolean hasWork()
    {
        if (pending.isEmpty() && results.isEmpty())
        {
            return false;
        }
        return true;
    }
    
    public final void run()
    {
        String url;
        byte[] response = null;

        while (running)
        {
            url = null;
            while (pending.size() == 0)
            {
                try
                {
                    synchronized (this)
                    {
                        waiting = true;
                        // Checked again under the lock that wake() takes, so an enqueue between
                        // the loop's check and the wait is not missed.
                        if (pending.size() == 0)
                        {
                            this.wait();
                        }
                        waiting = false;
                    }
                }
                catch (Exception e1)
                {
                }

                // Clearing running ends the thread here only after wait returns, for example after
                // a call to wake.
                if (!running)
                {
                    return;
                }
            }
            
            if (pending.size() == 0)
            {
                continue;
            }
            url = (String)pending.elementAt( 0 );
            if (appendSuffix)
            {
                response = fetch( url + "&x=/" );
            }
            else
            {
                response = fetch(url);
                appendSuffix = true;
            }
            
            if (response != null)
            {
                results.addElement(response);
            }
            // The URL is removed only after fetch returns, so hasWork keeps reporting work during
            // a download.
            pending.removeElementAt(0);

            // Wait a little before the next request; backs off after errors.
            try
            {   
                // Delay doubles per consecutive error: 0 errors gives 500 ms, 3 give 4000 ms, and
                // 5 or more give 16000 ms.
                Thread.sleep(500 << Math.min(errorCount, 5));
            }
            catch (Exception e1)
            {
            }
        }
    }
    
    /**
     * A URL prefixed with "s:" sends the request and discards the response, returning null. A
     * non-200 status returns its low byte then its high byte, so 404 gives {0x94, 0x01}. An
     * exception leaves the one-byte default {99}.
     */
    public static final byte[] fetch(String pageURL) {
    String  connectURL;
    String  originalURL = pageURL;
    InputStream input = null;
    HttpConnection c = null;
    int     offset = 0;
    int available;
    boolean ignoreResults = false;

    // Progress marker reported in lastError.
    int         stage = 0;
    byte[]      bytes = { 99 };
    
    try {
        if (pageURL.startsWith("s:"))
        {
            ignoreResults = true;
            pageURL = pageURL.substring(2);
        }
        // The host before the first '/' is cut off and sent as X-Online-Host, so "a.com/x"
        // connects to the fixed host with path "/x" and header "a.com".
        if (GameState.useCmwap) {
            offset = pageURL.indexOf('/');
            connectURL = "http://10.0.0.172" + pageURL.substring(offset);
        } else {
            connectURL = "http://" + pageURL;
        }

        stage = 1;
        c = (HttpConnection)Connector.open(connectURL,Connector.READ,true);

        stage = 2;
        c.setRequestMethod(HttpConnection.GET);
        stage = 3;
            if ( GameState.useCmwap ) {
                c.setRequestProperty("X-Online-Host", pageURL.substring(0,offset));
            }
        c.setRequestProperty("Connection","close");
        
        stage = 4;
            final int responseCode = c.getResponseCode();
            if ( ignoreResults )
            {
                c.close();
                return null;
            }
        stage = 5;
            if ( responseCode == HttpConnection.HTTP_OK ) {
            errorCount = 0;
        } else {
            ++errorCount;
            c.close();
            return new byte[]{ (byte)(responseCode&0xFF), (byte)(responseCode>>8) };
        }

            // Check it's Midi data.
            String type = c.getType();
            // A missing type is accepted. Any other type retries the original URL once through
            // recursion, then returns null.
            if (type != null && !"audio/midi".equals(type)) {
                if (typeRetries < 1){
                    ++typeRetries;
                    return fetch(originalURL);
                }
                typeRetries = 0;
                return null;
            }

            // Get the data.
            input = c.openInputStream();
        stage = 6;
            ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            available = 0;
            offset = 0;

        // Chunks are read into the shared static readBuffer, whose write position wraps to 0 after 256
        // bytes.
        while ((available = input.read(readBuffer,offset,256-offset)) >= 0) {
                dataStream.write(readBuffer,offset,available);
                offset += available;
                if ( offset >= 256 )
                {
                    offset = 0;
                }
                Thread.yield();
            }
        stage = 7;
        bytes = dataStream.toByteArray();
            dataStream.close();
    }
        catch( Exception e1 )
    {
        ++errorCount;
        // The stage number shows how far the request got before it failed.
        lastError = "errorPos=" + stage + e1.toString();
    }
        finally
    {
        GameState.closeInputStream( input );
        if ( c != null ) {
            try
            {
                c.close();
            }
            catch ( Exception e2 ) { }
        }
    }
    
    // Reached after a success or an exception, so the single-retry count starts fresh for the next
    // URL.
    typeRetries = 0;

        return ignoreResults ? null : bytes;
    }
}
