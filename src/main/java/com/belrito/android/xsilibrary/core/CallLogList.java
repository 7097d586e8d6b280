/*
 * Collects call log entries, filing each one into a kind-specific list by its type code while also
 * keeping every entry in one combined list that can be sorted newest first.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;
import java.util.Collections;

public class CallLogList {
    private ArrayList<CallLogEntry> receivedCalls = new ArrayList<CallLogEntry>();
    private ArrayList<CallLogEntry> placedCalls = new ArrayList<CallLogEntry>();
    private ArrayList<CallLogEntry> missedCalls = new ArrayList<CallLogEntry>();
    private ArrayList<CallLogEntry> otherCalls = new ArrayList<CallLogEntry>();
    private ArrayList<CallLogEntry> allCallLogs = new ArrayList<CallLogEntry>();

    public ArrayList<CallLogEntry> getAllCallLogs() {
        return allCallLogs;
    }

    public void addCallLog(CallLogEntry callLog) {
        // Each entry lands in at most one kind list. Placed entries with a hunt-group redirect are
        // kept out of placedCalls, and types other than 64, 32 and 128 reach no kind list, yet
        // every entry is added to allCallLogs.
        if (callLog.isReceived()) {
            receivedCalls.add(callLog);
        } else if (callLog.isPlaced()){
            if (!callLog.isHuntGroupRedirect()) {
                placedCalls.add(callLog);
            }
        } else if (callLog.isMissed()) {
            missedCalls.add(callLog);
        }

        allCallLogs.add(callLog);
    }

    public void sortCallLogs() {

        class CallLogsComparator implements java.util.Comparator {

            @Override
            public int compare(Object arg0, Object arg1) {
                return compareCallLogs((CallLogEntry) arg0, (CallLogEntry) arg1);
            }

            public int compareCallLogs(CallLogEntry lhs, CallLogEntry rhs) {
                return lhs.compareByTime(rhs);
            }
        }

        // Only allCallLogs is sorted, using compareByTime so that later times come first.
        // Collections.sort is stable, so entries with equal times keep their insertion order, and
        // the kind lists stay in insertion order.
        Collections.sort(allCallLogs, new CallLogsComparator());
    }

}
