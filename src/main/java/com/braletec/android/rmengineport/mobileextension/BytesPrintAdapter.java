/*
 * Hands a prepared byte buffer to the Android print framework as one document. onLayout reports
 * only the document name and content type, with no page count set, and asks for a write. onWrite
 * then copies the first length bytes of the buffer to the framework's file descriptor and reports
 * that all pages were written.
 */
package com.braletec.android.rmengineport.mobileextension;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.FileOutputStream;
import java.io.IOException;

public class BytesPrintAdapter extends PrintDocumentAdapter {
    /**
     * Held by reference; only indexes 0 to length-1 are sent, so length must not exceed
     * data.length.
     */
    private byte data[] = null;
    private int length = 0;
    private String documentName = "";

    public BytesPrintAdapter(byte[] theData, int theLength, String theDocumentName) {
        data = theData;
        length = theLength;
        documentName = theDocumentName;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {

        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();

            return;
        }

        PrintDocumentInfo info = new PrintDocumentInfo.Builder(documentName).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();

        // Passing true marks the layout as changed, so the framework follows with onWrite.
        callback.onLayoutFinished(info, true);

    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {

        FileOutputStream fOutputStream = new FileOutputStream(destination.getFileDescriptor());

        try {
            // The requested page ranges are ignored and the whole buffer is written, which is why
            // ALL_PAGES is reported.
            fOutputStream.write(data, 0, length);

            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including one from a length larger than the array, ends the job
            // through onWriteFailed with its message.
            callback.onWriteFailed(e.getMessage());
        } finally {
            try {
                // Closing in finally releases the descriptor stream on both paths; a close error
                // is only printed.
                fOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
