package com.torvevia.webutil.boetrustguard;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Convenience class for handling character and byte response from the stream.
 * 
 */
public class CharResponseWrapper extends HttpServletResponseWrapper {
    /** The output Char array. */
    private CharArrayWriter output;

    /** The byte stream (used instead). */
    private WrapperServletOutputStream byteStream;

    /** Has the writer been used for characters. */
    private boolean writerUsed = false;

    /** Has the stream been used for bytes. */
    private boolean outputStreamUsed = false;

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // When only the byte stream was used, this gives the default toString, not the content.
        // Read getBytes instead.
        if (getWriterUsed())
            return output.toString();
        else
            return super.toString();
    }

    /**
     * Constructor takes response.
     * 
     * @param response
     *            the servlet response
     */
    public CharResponseWrapper(final HttpServletResponse response) {
        super(response);
        // Both buffers are made up front. Nothing written through this wrapper reaches the wrapped
        // response.
        output = new CharArrayWriter();
        byteStream = new WrapperServletOutputStream();
    }

    /**
     * {@inheritDoc}
     * 
     * @see javax.servlet.ServletResponseWrapper#getWriter()
     */
    public PrintWriter getWriter() throws IOException {
        // The flag is never cleared, and each call gives a new PrintWriter over the same buffer.
        // Both flags can end up true.
        setWriterUsed(true);
        return new PrintWriter(output);
    }

    /**
     * {@inheritDoc}
     * 
     * @see javax.servlet.ServletResponseWrapper#getOutputStream()
     */
    public ServletOutputStream getOutputStream() throws IOException {

        // The same stream instance on every call, so all bytes collect in one buffer.
        setOutputStreamUsed(true);
        return byteStream;
    }

    /**
     * Get the buffered byte array if the stream was used.
     * 
     * @return the byte array, or null if the stream was not used.
     */
    public byte[] getBytes() {
        // Null, not an empty array, when the stream was never requested.
        if (getOutputStreamUsed()) {
            return byteStream.getBytes();
        } else
            return null;
    }

    /**
     * Discover if the writer has been used yet.
     * 
     * @return whether or not the writer has been used.
     */
    public boolean getWriterUsed() {
        return writerUsed;
    }

    /**
     * Sets whether the writer has been used yet.
     * 
     * @param writerUsed
     *            whether or not the writer has been used.
     */
    public void setWriterUsed(final boolean writerUsed) {
        this.writerUsed = writerUsed;
    }

    /**
     * Discover if the stream has been used yet.
     * 
     * @return whether or not the stream has been used.
     */
    public boolean getOutputStreamUsed() {
        return outputStreamUsed;
    }

    /**
     * Sets whether the stream has been used yet.
     * 
     * @param outputStreamUsed
     *            whether or not the stream has been used.
     */
    public void setOutputStreamUsed(final boolean outputStreamUsed) {
        this.outputStreamUsed = outputStreamUsed;
    }

    /**
     * The byte stream used to capture the output for later use.
     * 
     */
    class WrapperServletOutputStream extends ServletOutputStream {
        /** The buffer holding the written bytes. */
        private ByteArrayOutputStream baos = new ByteArrayOutputStream();

        /**
         * Null constructor.
         */
        public WrapperServletOutputStream() {
            super();
        }

        /**
         * Get the byte output stream data.
         * 
         * @return the bytes.
         */
        public byte[] getBytes() {
            // A copy of the bytes written so far. Later writes do not change it.
            return baos.toByteArray();
        }

        /**
         * {@inheritDoc}
         * 
         * @see java.io.OutputStream#write(int)
         */
        public void write(int b) throws IOException {
            baos.write(b);
        }

        /**
         * {@inheritDoc}
         * 
         * @see java.io.OutputStream#write(byte[])
         */
        public void write(byte b[]) throws IOException {
            baos.write(b);
        }

        /**
         * {@inheritDoc}
         * 
         * @see java.io.OutputStream#write(byte[], int, int)
         */
        public void write(byte b[], int off, int len) throws IOException {
            baos.write(b, off, len);
        }

        /**
         * {@inheritDoc}
         * 
         * @see java.io.OutputStream#close()
         */
        public void close() throws IOException {
            // the buffer is kept so the captured bytes stay readable after close
            baos.close();
            super.close();
        }
    }

}
