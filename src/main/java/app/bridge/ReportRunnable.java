/*
 * Runs a follow-up step for a ReportSender. Action 1 checks the downloaded report and, when it is
 * not an error, opens the file whose path is in its "message" field with the type from "extensie".
 * Action 0 and every other value do nothing.
 */
package app.bridge;

import org.json.JSONException;

public final class ReportRunnable implements Runnable {
    public final int action;
    public final ReportSender reportSender;

    public ReportRunnable(ReportSender reportSender, int action) {
        this.action = action;
        this.reportSender = reportSender;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                return;
            case 1:
                try {
                    // A null report means the download failed or has not run, and nothing happens.
                    if (reportSender.report != null) {
                        // A missing isError, message or extensie key throws JSONException, which
                        // is only printed.
                        String isError = reportSender.report.getString("isError");
                        String message = reportSender.report.getString("message");
                        if (isError.equals("false") && reportSender.reportName.equals("RaportNexus")) {
                            reportSender.openFile(message, reportSender.report.getString("extensie"));
                        }
                    }
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            default:
                return;
        }
    }
}
