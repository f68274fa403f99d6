package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;

import com.solberen.android.easyapp.base.fragments.EAChildWebViewFragment;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.modules.models.EAGoogleCalandarItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;

public class EAGoogleCalendarModuleWebViewFragment extends EAChildWebViewFragment {


    /**
     * Implement to setup the fragment before anything is loaded.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Converts the EAObject into formatted HTML for use in a WebView. Add more tags here as
     * needed to properly display the object.
     *
     * @param dataObject
     * @return String
     */
    @Override
    public String toHTML(EAObject dataObject) {

        EAGoogleCalandarItem calendarItem = (EAGoogleCalandarItem) dataObject;

        StringBuilder htmlBuffer = new StringBuilder();

        SimpleDateFormat dateTime = new SimpleDateFormat("EEEE, MMMM dd, yyyy - h:mm a", Locale.getDefault());
        SimpleDateFormat dateOnly = new SimpleDateFormat("EEEE, MMMM dd", Locale.getDefault());


        htmlBuffer.append("<h1>")
                .append(StringEscapeUtils.escapeHtml4(StringEscapeUtils.unescapeHtml4(calendarItem.getObjectName())))
                .append("</h1>");

        htmlBuffer.append("<p>")
                .append(calendarItem.getHTMLObjectDescription())
                .append("</p>");

        //Remember these should be in the device's current timezone
        Calendar startTimeCalendar = Calendar.getInstance(Locale.getDefault());
        if (calendarItem.getStartTime() != null) {
            startTimeCalendar.setTime(calendarItem.getStartTime());
        }
        Calendar endTimeCalendar = Calendar.getInstance(Locale.getDefault());
        if (calendarItem.getEndTime() != null) {
            endTimeCalendar.setTime(calendarItem.getEndTime());
        }

        //Only display Start/End info if the event does not start/end at the same time and
        //it is not an all day event (some events are entered as 12:00 AM -> 12:00 AM); an event
        //missing either time shows the one it has
        if (calendarItem.getStartTime() == null || calendarItem.getEndTime() == null
                || (calendarItem.getStartTime().compareTo(calendarItem.getEndTime()) != 0
                && !this.isAllDayEvent(startTimeCalendar, endTimeCalendar))) {

            if (calendarItem.getStartTime() != null) {
                if (startTimeCalendar.get(Calendar.HOUR_OF_DAY) != 0) { //If it is not in the 12 AM hour it contains a time component
                    htmlBuffer.append("<p><b>Starts:</b> ")
                            .append(dateTime.format(calendarItem.getStartTime()))
                            .append("</p>");
                } else { //Otherwise only the date is shown
                    htmlBuffer.append("<p><b>Starts:</b> ")
                            .append(dateOnly.format(calendarItem.getStartTime()))
                            .append("</p>");
                }
            }

            if (calendarItem.getEndTime() != null) {
                if (endTimeCalendar.get(Calendar.HOUR_OF_DAY) != 0) { //If it is not in the 12 AM hour it contains a time component
                    htmlBuffer.append("<p><b>Ends:</b> ")
                            .append(dateTime.format(calendarItem.getEndTime()))
                            .append("</p>");
                } else { //Otherwise only the date is shown
                    htmlBuffer.append("<p><b>Ends:</b> ")
                            .append(dateOnly.format(calendarItem.getEndTime()))
                            .append("</p>");
                }
            }

        }

        if (calendarItem.getLocation() != null &&
                calendarItem.getLocation().trim().length() != 0) {
            htmlBuffer.append("<p><b>Where:</b> ")
                    .append(StringEscapeUtils.escapeHtml4(calendarItem.getLocation()))
                    .append("</p>");
        }

        return htmlBuffer.toString();
    }

    /*
        Returns true if both times fall in the 12 AM hour and the end is the day after the start
        within the same year. Events that cross into a new year are not treated as all day.
     */
    private Boolean isAllDayEvent(Calendar startTimeCalendar, Calendar endTimeCalendar) {
        Boolean isAllDay = false;
        if (startTimeCalendar.get(Calendar.HOUR_OF_DAY) == 0 //Start time is in the 12 AM hour
                && endTimeCalendar.get(Calendar.HOUR_OF_DAY) == 0) { //End time is in the 12 AM hour
            //If the year start and end are the same we can do normal comparison
            if (startTimeCalendar.get(Calendar.YEAR) == endTimeCalendar.get(Calendar.YEAR)){
                int daysDiff = endTimeCalendar.get(Calendar.DAY_OF_YEAR) - startTimeCalendar.get(Calendar.DAY_OF_YEAR);
                isAllDay = (daysDiff == 1);
            }
        }
        return isAllDay;
    }
}
