/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.tools.transfer;

import java.io.OutputStream;

/**
 * The receiving side of a data transfer.
 */
public interface IDataTransferConsumer {
    /**
     * Where a consumer writes to. The stand-in always writes text and leaves the stream open, as
     * both flags false ask.
     */
    record TransferParameters(boolean binaryOutput, boolean closeOutput, OutputStream outputStream) {
    }
}
