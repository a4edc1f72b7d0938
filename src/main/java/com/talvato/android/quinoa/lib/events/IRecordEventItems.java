/*
 * An event-data recorder that also exposes its active file and can close it or roll it over, with
 * a flag passed through to the rollover.
 */
package com.talvato.android.quinoa.lib.events;

import com.talvato.android.quinoa.lib.components.IRecordEventData;

import java.io.File;

public interface IRecordEventItems extends IRecordEventData {

    File getActiveFile();

    void closeFile();

    void rolloverFile(boolean annotate);
}
