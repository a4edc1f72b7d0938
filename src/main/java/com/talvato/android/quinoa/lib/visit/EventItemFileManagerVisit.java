package com.talvato.android.quinoa.lib.visit;

import com.talvato.android.quinoa.lib.events.IManageEventItemFiles;

import java.io.File;

/**
 * Provides the event file of a visit, looked up by the visit's parent correlation id and
 * its {@link VisitType}, and saves the file name of a visit once.
 */

public class EventItemFileManagerVisit implements IManageEventItemFiles {

    // Visit events we track per visit once we've saved them to a storage.
    private VisitEventsInfoKeeper visitEventsInfoKeeper;
    // The key and relationship between saved visits we build when storing to a persistent file.
    private String visitParentCorrelationId;
    // The id of the visit we're dealing with, and its related visit type
    private long visitId;
    private VisitType visitType;

    /**
     * Set after the first save, so later saves on this instance are ignored, even with a different
     * name.
     */
    private boolean isSaved;

    public EventItemFileManagerVisit(VisitEventsInfoKeeper visitEventsInfoKeeper,
                                     String visitParentCorrelationId,
                                     long visitId,
                                     VisitType visitType) {

        this.visitEventsInfoKeeper = visitEventsInfoKeeper;
        this.visitParentCorrelationId = visitParentCorrelationId;
        this.visitId = visitId;
        this.visitType = visitType;
    }

    /**
     * @return Get current file if it exists otherwise return null
     */
    @Override
    public File getCurrentFile() {
        String filePath = getCurrentFileName();
        if (filePath == null) {
            return null;
        }

        File file = new File(filePath);

        // Returns null when no name is recorded or the file is no longer on disk.
        return (file.exists()) ? file : null;
    }

    @Override
    public String getCurrentFileName() {
        // A missing map, an unknown correlation id, or a visit type other than ARRIVAL or
        // DEPARTURE all yield null.
        RelatedVisitsInfo relatedVisitsInfo = null;
        if (visitEventsInfoKeeper.getVisitsInfoByParentCorrelationIds() != null) {
            relatedVisitsInfo = visitEventsInfoKeeper.getVisitsInfoByParentCorrelationIds()
                    .get(visitParentCorrelationId);
        }

        if (relatedVisitsInfo != null) {
            if (visitType == VisitType.ARRIVAL) {
                return relatedVisitsInfo.getArrivalVisitFilename();
            } else if (visitType == VisitType.DEPARTURE) {
                return relatedVisitsInfo.getDepartureVisitFilename();
            }
        }

        return null;
    }

    @Override
    public void saveCurrentFileName(String fileName) {
        if (!isSaved) {
            visitEventsInfoKeeper.saveVisitInfo(visitParentCorrelationId, visitId, visitType, fileName);
        }
        isSaved = true;
    }

    @Override
    public void resetFileName() {

    }

}
