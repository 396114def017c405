/*
 * Adapts a Reader to an InputStream: the constructor joins a PipedInputStream to a
 * PipedOutputStream wrapped in an OutputStreamWriter, then starts a ReaderPump thread that copies
 * characters from the reader into that writer. Every read, skip and available call delegates to
 * the pipe, so callers block until the pump has written bytes. The pump and close share the
 * reader, writer and pipe, and lock on this instance around reader access.
 */
package org.wellarel.pd4ml.npdf.parser.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * An InputStream over a Reader. A background thread reads the characters from the Reader
 * and writes them, encoded to bytes, into a pipe from which this stream reads.
 */
public class ReaderInputStream extends InputStream {

    public ReaderInputStream(Reader reader) throws IOException {
        // A null charset name makes the writer use the platform default encoding.
        this(reader, null);
    }

    public ReaderInputStream(Reader reader, String charsetName)
            throws IOException {
        synchronized (this) {
            this.reader = reader;
            pipeIn = new PipedInputStream();
            // Bytes the writer encodes land in pipeIn's buffer, which is where all read methods
            // take their data.
            final PipedOutputStream pipeOut = new PipedOutputStream(pipeIn);
            writer = charsetName == null ? new OutputStreamWriter(pipeOut)
                    : new OutputStreamWriter(pipeOut, charsetName);
        }

        Thread readerPump = new Thread(new ReaderPump());
        // The pump is started last, once all three fields are assigned.
        readerPump.start();
    }

    public int read() throws IOException {
        return pipeIn.read();
    }

    public int read(byte b[]) throws IOException {
        return pipeIn.read(b);
    }

    public int read(byte b[], int off, int len) throws IOException {
        return pipeIn.read(b, off, len);
    }

    public long skip(long n) throws IOException {
        return pipeIn.skip(n);
    }

    public int available() throws IOException {
        return pipeIn.available();
    }

    /**
     * Synchronized on the same monitor the pump holds during reader.read, so close waits for a
     * pending read; each resource is closed in its own try so one failure does not stop the
     * others.
     */
    public synchronized void close() throws IOException {
        try {
            pipeIn.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        try {
            reader.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        try {
            writer.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private final Reader reader;

    private final Writer writer;

    private final PipedInputStream pipeIn;

    /**
     * The thread that will poll the reader and write to the writer.
     */
    private class ReaderPump implements Runnable {
        public void run() {
            char[] chars = new char[8192];
            try {
                for (;;) {
                    int len = 0;
                    synchronized (ReaderInputStream.this) {
                        len = ReaderInputStream.this.reader.read(chars);
                    }
                    if (len == -1) {
                        break;
                    }
                    ReaderInputStream.this.writer.write(chars, 0, len);
                    // Flushing pushes encoded bytes into the pipe at once instead of leaving them
                    // buffered in the writer.
                    ReaderInputStream.this.writer.flush();
                }
            } catch (IOException ex) {
                ex.printStackTrace(); 
            } finally {
                try {
                    ReaderInputStream.this.reader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // Closing the writer closes the pipe's output end, so reads return -1 once
                // buffered bytes are consumed.
                try {
                    ReaderInputStream.this.writer.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
