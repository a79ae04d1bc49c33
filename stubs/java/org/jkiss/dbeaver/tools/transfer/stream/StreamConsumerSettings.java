/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.tools.transfer.stream;

public class StreamConsumerSettings {
    private boolean outputEncodingBOM;

    /** The stand-in always writes to the stream of the transfer parameters. */
    public void setOutputClipboard(boolean outputClipboard) {
    }

    public boolean isOutputEncodingBOM() {
        return outputEncodingBOM;
    }

    public void setOutputEncodingBOM(boolean outputEncodingBOM) {
        this.outputEncodingBOM = outputEncodingBOM;
    }
}
