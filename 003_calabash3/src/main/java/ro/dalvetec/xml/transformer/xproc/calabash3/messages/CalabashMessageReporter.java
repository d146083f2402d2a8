/*
 * Filters Calabash reports by verbosity and prints the text of those at or above a threshold,
 * which starts at INFO, to a message printer that can be swapped at any time. Each report is
 * passed as a supplier, so its building is deferred until its level has passed the check.
 */
package ro.dalvetec.xml.transformer.xproc.calabash3.messages;

import com.xmlcalabash.api.MessageReporter;
import com.xmlcalabash.io.MessagePrinter;
import com.xmlcalabash.util.Report;
import com.xmlcalabash.util.Verbosity;

import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

/**
 * Prints the Calabash reports at or above a threshold to a message printer.
 */
public class CalabashMessageReporter implements MessageReporter {

    private MessagePrinter printer;
    private Verbosity threshold = Verbosity.INFO;

    public CalabashMessageReporter(@NotNull MessagePrinter printer) {
        this.printer = printer;
    }

    @Override
    public void report(@NotNull Verbosity verbosity, @NotNull Function0<? extends Report> message) {
        // Verbosity is declared from the lowest level, TRACE, to the highest, ERROR.
        if (verbosity.compareTo(threshold) >= 0) {
            // Both the report supplier and its message supplier run only here, so reports below
            // the threshold are never built.
            printer.println(message.invoke().getMessage().invoke());
        }
    }

    @NotNull
    @Override
    public MessagePrinter getMessagePrinter() {
        return printer;
    }

    @Override
    public void setMessagePrinter(@NotNull MessagePrinter messagePrinter) {
        this.printer = messagePrinter;
    }

    @NotNull
    @Override
    public Verbosity getThreshold() {
        return threshold;
    }

    @Override
    public void setThreshold(@NotNull Verbosity verbosity, boolean applyDownstream) {
        // The applyDownstream flag has no effect here; only this reporter's own threshold changes.
        threshold = verbosity;
    }
}
