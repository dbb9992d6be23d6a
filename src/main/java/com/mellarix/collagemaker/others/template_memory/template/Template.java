/*
 * Holds one template's id, its paid and new flags, and an optional availability window that is
 * parsed from dd-MM-yyyy strings into epoch milliseconds.
 */
package com.mellarix.collagemaker.others.template_memory.template;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class Template {
    public final int id;
    public final long startTimeMillis, endTimeMillis;
    public final boolean isPaid, isNew;
    /**
     * Shared by every instance and created on the first construction; it parses in the default
     * time zone.
     */
    private static SimpleDateFormat simpleDateFormat;

    public Template(int id, boolean isPaid, boolean isNew) {
        this(id, isPaid, isNew, null, null);
    }

    public Template(int id, boolean isPaid, boolean isNew, String startDate, String endDate) {
        this.id = id;
        this.isPaid = isPaid;
        this.isNew = isNew;
        if (simpleDateFormat == null) simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
        // A null or unparseable date leaves its bound at 0, so the three-argument constructor
        // always yields 0 for both bounds.
        long startTime = 0, endTime = 0;
        if (startDate != null)
            try {
                startTime = simpleDateFormat.parse(startDate).getTime();
            } catch (ParseException ignored) {
            }
        this.startTimeMillis = startTime;
        if (endDate != null)
            try {
                endTime = simpleDateFormat.parse(endDate).getTime();
            } catch (ParseException ignored) {
            }
        this.endTimeMillis = endTime;

    }
}
