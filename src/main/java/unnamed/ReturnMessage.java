/*
 * Stores a subject and body as a numbered text file in the bug directory of bug manager 0 and
 * reads it back. toString defines the layout: the id line, the subject line, a "[" line, the body
 * and a closing "]" line, separated by CRLF. save writes that layout, and the reading constructor
 * parses it.
 */
package unnamed;

import com.other.BugManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Object representing a return message stored as a separate file from the issue
 */
public class ReturnMessage {
    /**
     * Stays -1 until save assigns an id.
     */
    public Integer returnId = new Integer(-1);
    public String subject = "";
    public String body = "";
    /**
     * Null means not yet saved; save then allocates both a name and an id.
     */
    public String fileName = null;

    public ReturnMessage() {
    }

    /**
     * A non-numeric or missing first line throws NumberFormatException, and the reader is closed
     * either way. The "[" line is read but not checked.
     */
    public ReturnMessage(String fn) throws IOException {
        this();
        BufferedReader br = new BufferedReader(new FileReader(new File(com.other.ContextManager.getBugManager(0).getBugDirectory(), fn)));
        try {
        returnId = new Integer(br.readLine());
        subject = br.readLine();
        br.readLine();
        StringBuffer sb = new StringBuffer();
        String line = br.readLine();
        while (line != null && !line.equals("]")) {
            sb.append(line);
            // Every body line gets CRLF; the last one is dropped after the loop so the read body
            // matches what toString writes.
            sb.append("\r\n");
            line = br.readLine();
        }
        // An empty saved body is stored as one empty line, read back as "\r\n" and trimmed to "".
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 2);
        }
        body = sb.toString();
        } finally {
            br.close();
        }
    }

    public void save() throws IOException {
        if (fileName == null) {
            // Counter value 7 gives the file rm7.ret and returnId 7. Later saves rewrite the same
            // file.
            long rv = com.other.ContextManager.getBugManager(0).getGenericId("RMCount");
            fileName = new StringBuffer("rm").append(rv).append(".ret").toString();
            returnId = new Integer((int)rv);
        }
        BufferedWriter bw = new BufferedWriter(new FileWriter(new File(com.other.ContextManager.getBugManager(0).getBugDirectory(), fileName)));
        bw.write(toString());
        bw.close();
    }

    public String toString() {
        return new StringBuffer(String.valueOf(returnId)).append("\r\n").append(subject).append("\r\n[\r\n").append(body).append("\r\n]").toString();
    }
}
