/*
 * Sends a PDF byte buffer to the Android print framework and tracks the resulting job. print
 * checks the leading signature, wraps the bytes in a BytesPrintAdapter and stores the returned
 * PrintJob in a static field that cancel and checkPrintStatus read. Each print replaces the
 * previously tracked job, so status and cancel always refer to the latest one. print returns 0
 * when the job is submitted and 3 when the data does not start with the PDF signature.
 */
package com.braletec.android.rmengineport.mobileextension;

import android.content.Context;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import com.braletec.android.richmedia.AppConfig;

public class Printer {

    private static String documentName = "UXFME Document";
    private static PrintJob printJob = null;

    public static int print(byte[] pdfData, int dataLength){

        PrintManager printManager = (PrintManager) AppConfig.host.context.getSystemService(Context.PRINT_SERVICE);

        // quick sanity check, make sure we deal only with PDF
        // '%PDF'
        if (pdfData[0] != 0x25 || pdfData[1] != 0x50 || pdfData[2] != 0x44 || pdfData[3] != 0x46) {
            return 3; // bad or unknown format
        }

        BytesPrintAdapter adapter = new BytesPrintAdapter(pdfData, dataLength, documentName);

        // The job name and the adapter's document name are the same fixed string; passing null
        // attributes leaves the defaults to the print framework.
        printJob = printManager.print(documentName, adapter, null);
        return 0;
    }

    public static void cancel() {
        if (printJob != null) { // racing condition is possible here, but it generally makes no harm
            printJob.cancel();
        }
    }

    public static int checkPrintStatus() {

        // With no job submitted yet, status 5 is reported.
        int status = 5; // queued by default
        if (printJob != null) {

            PrintJobInfo info = printJob.getInfo();
            // Job states map to codes as follows: canceled gives 4, completed gives 0, failed and
            // blocked give 5, and queued, created, started or any other state give -1.
            switch (info.getState()) {
                case PrintJobInfo.STATE_CANCELED: {
                    status = 4; // cancelled (user or app.)
                }
                break;

                case PrintJobInfo.STATE_COMPLETED: {
                    status = 0; // completed
                }
                break;

                case PrintJobInfo.STATE_FAILED:
                case PrintJobInfo.STATE_BLOCKED: {
                    status = 5; // queued
                }
                break;

                case PrintJobInfo.STATE_QUEUED:
                case PrintJobInfo.STATE_CREATED:
                case PrintJobInfo.STATE_STARTED:
                default: {
                    status = -1;
                }
                break;
            }
        }

        return status;
    }
}
