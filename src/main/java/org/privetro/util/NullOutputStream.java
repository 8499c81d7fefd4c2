/*
 * Output stream that discards every byte written to it.
 */
package org.privetro.util;

import java.io.IOException;
import java.io.OutputStream;

public class NullOutputStream extends OutputStream {
    @Override
    public void write(int oneByte) throws IOException {

    }
}
