/*
 * Collects text sent through the MessagePrinter interface. It writes either into an in-memory
 * UTF-8 buffer that getMessages() later decodes, or straight to a stream the caller supplies.
 * Which constructor is used decides which of these two paths applies.
 */
package ro.dalvetec.xml.transformer.xproc.calabash3.messages;

import com.xmlcalabash.io.MessagePrinter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.jetbrains.annotations.NotNull;

public class CalabashMessagePrinter implements MessagePrinter {

    private PrintStream printStream;
    private ByteArrayOutputStream baos;
    private String encoding = "UTF-8";

    public CalabashMessagePrinter() {
        baos = new ByteArrayOutputStream();
        // Write with the same encoding that getMessages() uses to decode
        printStream = new PrintStream(baos, true, Charset.forName(encoding));
    }

    /**
     * No buffer is created here, so getMessages() returns null for printers built this way.
     */
    public CalabashMessagePrinter(@NotNull PrintStream printStream) {
        this.printStream = printStream;
    }

    @NotNull
    public String getEncoding() {
        return encoding;
    }

    public void print(@NotNull String message) {
        printStream.print(message);
    }

    @Override
    public void println(@NotNull String message) {
        printStream.println(message);
    }

    public String getMessages() {
        if (baos != null) {
            try {
                // Decodes everything printed so far without clearing the buffer, so repeated calls
                // return the text accumulated so far.
                return baos.toString(encoding);
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }

        return null;
    }

}
