import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Simple HTTP worker thread.
 * - Serial: one request at a time, results are queued for the caller to take.
 */
public final class HttpFetcher implements Runnable {
    /**
     * Filled by the worker thread and drained by the caller.
     */
    public Vector results = new Vector();
    /** Number of retries after an unexpected content type. */
    public static int typeRetries = 0;
    /** number of network failures. */
    public static byte errorCount = 0;
    /** whether to append &x=/ to the end of the URL */
    public static boolean appendSuffix = true;
    /** last recorded error */
    public static String lastError = "OK";
	/** generic temporary read buffer */
    public static byte[] readBuffer = new byte[256];
	private boolean waiting = false;
    public boolean running = true;
    
	/** Queue of pending request URLs. */
    public Vector pending = new Vector();
	public HttpFetcher() {
		errorCount = 0;
		new Thread(this).start();
	}
	public final void enqueue(String url)
	{
		pending.addElement(url);
		wake();
	}
	public final synchronized void wake()
	{
		// Notifies only while the worker is actually blocked in wait.
		if (waiting) notify();
	}
	public final byte[] takeResult()
	{
		byte[] data = null;
		if (!results.isEmpty())
		{
			Object o = results.firstElement();
			results.removeElementAt(0);
			// Returns null when the queue is empty or the head is not a byte array.
			if (o instanceof byte[]) data = (byte[]) o;
		}
		return data;
	}
	public final boolean hasWork()
	{
		return !pending.isEmpty() || !results.isEmpty();
	}
    /**
     * This is the main HttpFetcher fetch thread.  It waits for requests, performs them one at a
     * time and stores the results in its response queue.  
     *
     * It will sleep with an exponential backoff after a failure (only reset by a success).
     */
    public final void run() {
        while(running)
		{
            byte[] response = null;
			while (pending.size()==0)
			{
				try
				{
					synchronized (this)
					{
						waiting = true;
						// Checked again under the lock that wake takes, so an enqueue
						// between the loop's check and the wait is not missed.
						if (pending.size()==0) wait();
						waiting = false;
					}
				} catch (Exception e) {}
				if (!running)
					return;
			}
			if (pending.size()==0) continue;
			String request = (String)pending.elementAt(0);
            if (appendSuffix)
                response = fetch(request + "&x=/");
            else
            {
                response = fetch(request);
                appendSuffix = true;
            }
            if (response != null)
                results.addElement(response);
			// The request is removed only after its fetch, so hasWork stays true while a fetch
			// is in progress.
			pending.removeElementAt(0);
            try {
                // The delay doubles per recorded failure: three failures give 4000 ms, five or more
                // give 16000 ms.
                Thread.sleep(500 << Math.min(errorCount, 5)); // back off after failures
            } catch (Exception e2) {}
		}
    }

    /**
     * Fetch a single HTTP request.
     * This is a blocking call.
     *
     * @param url URL to fetch, prefixed with s: if the response should be discarded.
     */
    public final static byte[] fetch(String url) {
        final String originalUrl = url;
        byte[] response = null;
        HttpConnection con = null;
        InputStream is = null;
        int firstSlash = 0;
        int errorPos = 0;
        // Returned unchanged if an exception interrupts the fetch.
        response = new byte[] { 0x63 };
        boolean silent = false;
        try {
			if (url.startsWith("s:"))
            {
				silent = true;
                url = url.substring(2);
            }
            String conUrl;
            if (GameState.useCmwap)
            {
                // determine firstSlash
                firstSlash = url.indexOf('/');
                conUrl = "http://" + "10.0.0.172" + url.substring(firstSlash); // route through the proxy, real host goes in X-Online-Host
            }
            else
                conUrl = "http://" + url;

            // These markers record how far the fetch got, for lastError.
            errorPos = 1;
            // The proxy gets only the path; the real host goes in the X-Online-Host header.
            con = (HttpConnection)Connector.open(conUrl, Connector.READ, true);

            // perform a simple (headerless) page query
            errorPos = 2;
            con.setRequestMethod(HttpConnection.GET);
            errorPos = 3;
            if (GameState.useCmwap)
                con.setRequestProperty("X-Online-Host", url.substring(0, firstSlash));
            con.setRequestProperty("Connection", "close");

            errorPos = 4;
            int outcode = con.getResponseCode();
            // Silent requests stop after the status line and always yield null.
            if (silent)
            {
                con.close();
                return null; // do nothing.
            }
            errorPos = 5;
            if (outcode != HttpConnection.HTTP_OK) {
                errorCount++;
                if (con != null) {
                    con.close();
                }
                // The status code is packed low byte first, so 404 becomes {0x94, 0x01}.
                return new byte[] {(byte) (outcode & 0xFF), (byte) (outcode >> 8)};
            }
            errorCount = 0;
            String contentType = null;
            if ((contentType = con.getType()) != null) {
                // A missing content type skips this check. A wrong type is retried once, and a
                // second mismatch returns null.
                if (!"audio/midi".equals(contentType))
                {
					// unexpected content type: retry once
					if (typeRetries >= 1)
                    {
                        typeRetries = 0;
                        return null;
                    }
                    typeRetries++;
                    return fetch(originalUrl);
                }
            }
            is = con.openInputStream();
            errorPos = 6;

            // read the result gradually
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            int toRead = 0;
            int location = 0;
            // The 256-byte buffer is reused as a ring, with the offset wrapping to 0 when full.
            while ((toRead = is.read(readBuffer, location, 256-location)) >= 0) {
                outputStream.write(readBuffer, location, toRead);

                location += toRead;
                if (location >= 256) location = 0;
                // Lets other threads run during long downloads.
                Thread.yield();
            }
            errorPos = 7;
            response = outputStream.toByteArray();
            outputStream.close();
        } catch (Exception e)
        {
            errorCount++;
            lastError = "errorPos=" + errorPos + e.toString();
        } finally {
            GameState.closeInputStream(is);
            if (con != null)
                try { con.close(); } catch (Exception e3) { }
        }
        
        // Cleared so the next URL gets its own retry.
        typeRetries = 0;
        if (silent)
            return null;
        return response;
    }
}
