package net.rim.device.codesigning.barsigner;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

/**
 * Class to do all communication with server.
 */
public class ServerInteraction
{
    /* Default header of all BSV COD files. */
    public static final String COMMENT_HEADER = "Do not edit manually.  Generated automatically by RIM tools.";
    /* HttpURLConnection object */
    private HttpURLConnection connection;
    /* Stream used for writing. */
    private OutputStream output;
    /* Stream used for reading. */
    private InputStream input;
    /* Debug flag */
    private boolean verbose;
    
    /**
     * Constructor for class.
     * @param remote the URL for the remote server with which to communicate
     * @throws IOException if there is a communications error
     */
    public ServerInteraction(URL remote) throws IOException
    {
        this(false, remote);
    }
    
    /**
     * Constructor for class.
     * @param verboseOutput enable debugging mode
     * @param remote the URL for the remote server with which to communicate
     * @throws IOException if there is a communications error
     */
    public ServerInteraction(boolean verboseOutput, URL remote) throws IOException
    {
        verbose = verboseOutput;
        if (verboseOutput)
        {
            System.out.println(Messages.getString("ServerInteraction.1") + (remote.toString()));
        }
        URLConnection urlconn = remote.openConnection();

        // Only HTTP connections are supported.
        if ( urlconn == null || ! (urlconn instanceof HttpURLConnection) )
        {
            throw new IOException();
        }

        connection = (HttpURLConnection) urlconn;
    }

    /**
     * This method writes a Properties object out to the server. The low-level
     * communication is implemented here.
     * @param props the Properties object to be sent to the server
     * @return flag for success
     * @throws IOException if there is a communications error
     */
    public boolean send(Properties props) throws IOException
    {
        if (verbose) 
        {
            System.out.println(Messages.getString("ServerInteraction.2"));
        }
        byte[] messageBytes;

        for (int ii = 0; ii < 5; ++ii)
        {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                props.store(out, COMMENT_HEADER);
                messageBytes = out.toByteArray();

                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                // Now actually do the I/O.
                output = connection.getOutputStream();
                output.write(messageBytes);

                connection.connect();

                return true;
            }
            catch ( ConnectException e ) {/* implied continue */}
            catch ( IOException e )
            {
                throw new IOException (Messages.getString("ServerInteraction.5"), e);
            }
            try { Thread.sleep (500); } catch (InterruptedException interruptedex) {/* will retry */}
        }

        throw new IllegalStateException( Messages.getString("ServerInteraction.4") );
    }

    /**
     * This method reads a Properties object from the server. The low-level
     * communication is implemented here.
     * @return a Properties object from the server
     * @throws IOException if there is a communications error
     */
    public Properties receive() throws IOException
    {
        for (int ii = 0; ii < 5; ++ii)
        {
            try {
                input = connection.getInputStream();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK )
                {
                    // Not a proper response to indicate success.
                    connection.disconnect();
                    throw new IOException();
                }

                Properties props = new Properties();
                props.load(input);
                connection.disconnect();
                return props;
            }
            catch ( FileNotFoundException e ) { throw new IOException(); }
            catch ( ConnectException e ) {/* implied continue */}
            catch ( SocketException e )
            {
                throw new IllegalStateException( Messages.getString("ServerInteraction.4") );
            }
            try { Thread.sleep (500); } catch (InterruptedException interruptedex) {/* will retry */}
        }
        
        throw new IllegalStateException (Messages.getString("ServerInteraction.4"));
    }

    /**
     * This method resets the stream. Does nothing.
     * @throws IOException if there is a communications error
     */
    public void reset() throws IOException
    {
    }

    /**
     * This method closes the stream.
     * @throws IOException if there is a communications error
     */
    public void close() throws IOException
    {
        input.close();
        output.close();
    }
    
    public void flush() throws IOException
    {
    }
}
