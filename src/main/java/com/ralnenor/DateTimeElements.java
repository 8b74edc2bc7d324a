package com.ralnenor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * DateTimeElements is a helper class that takes care of constructing {@link TlvElement} objects for date and time
 */
public class DateTimeElements {

    /**
     * Creates a {@link TlvElement} describing both the date and time as of {@code date}
     * @param date the date from which the elements will be constructed
     * @return a Command_Data {@link TlvElement} holding the date and time elements
     */
    public static TlvElement buildDateTime(Date date) {
        // New formatters are made on each call, so none is shared between threads. Both use the
        // JVM default time zone.
        String dateString = new SimpleDateFormat("yyMMdd").format(date);
        String timeString = new SimpleDateFormat("HHmmss").format(date);

        TlvElement dateTlv = new TlvElement(TagKind.Date, HexUtil.packBcd(dateString));
        TlvElement timeTlv = new TlvElement(TagKind.Time, HexUtil.packBcd(timeString));

        List<TlvElement> dateTimeTlv = new ArrayList<>();
        dateTimeTlv.add(dateTlv);
        dateTimeTlv.add(timeTlv);

        // Date comes before time inside the Command_Data element.
        return new TlvElement(TagKind.Command_Data, dateTimeTlv);
    }
}
