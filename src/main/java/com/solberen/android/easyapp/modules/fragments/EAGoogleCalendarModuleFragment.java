package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;
import android.widget.Toast;

import com.solberen.android.easyapp.base.fragments.EAMultiSectionListViewFragment;
import com.solberen.android.easyapp.base.interfaces.EANetworkingManagerPostCallback;
import com.solberen.android.easyapp.base.managers.EANetworkingManager;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.base.utilities.general.CalendarParser;
import com.solberen.android.easyapp.modules.models.EAGoogleCalandarFeed;
import com.solberen.android.easyapp.modules.models.EAGoogleCalandarItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;

public class EAGoogleCalendarModuleFragment extends EAMultiSectionListViewFragment implements EANetworkingManagerPostCallback {

    private static final SimpleDateFormat dateTime =
            new SimpleDateFormat("EEEE, MMMM dd, yyyy - h:mm a", Locale.getDefault());

    private static final SimpleDateFormat dateOnly =
            new SimpleDateFormat("EEEE, MMMM dd", Locale.getDefault());

    @Override
    public void dataReceived(EAWidget widget) {
        if (widget != null
                && widget.getChildren() != null
                && widget.getChildren().size() > 0) {
            EAGoogleCalandarFeed calendarFeed = (EAGoogleCalandarFeed) widget.getChildren().get(0);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            Date date = new Date();
            String dateString = dateFormat.format(date);
            String urlParameters = "?max-results=50&orderby=starttime&sortorder=ascending&singleevents=true&start-min=" + dateString;
            showProgressIndicator();
            EANetworkingManager.submitRequest(this, calendarFeed.getObjectDescription() + urlParameters);
        } else {
            handleNetworkingException("Failed to retrieve calendar data.");
        }
    }

    /**
     * Implement to setup the fragment before anything is loaded.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Deeplinking is disabled for the calendar view.
        mDisallowDeeplink = true;

        super.onCreate(savedInstanceState);
    }

    @Override
    public void receivedPostResponseAsString(String result) {
        try {
            CalendarParser parser = new CalendarParser();
            mListData = parser.parseEvents(result);
            super.loadData();
        } catch (Exception e) {
            Toast.makeText(
                    getActivity(),
                    "Error parsing calendar data. Please retry by re-entering this screen.",
                    Toast.LENGTH_LONG
            ).show();
            e.printStackTrace();
        }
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
                            .append(EAGoogleCalendarModuleFragment.dateTime.format(calendarItem.getStartTime()))
                            .append("</p>");
                } else { //Otherwise only the date is shown
                    htmlBuffer.append("<p><b>Starts:</b> ")
                            .append(EAGoogleCalendarModuleFragment.dateOnly.format(calendarItem.getStartTime()))
                            .append("</p>");
                }
            }

            if (calendarItem.getEndTime() != null) {
                if (endTimeCalendar.get(Calendar.HOUR_OF_DAY) != 0) { //If it is not in the 12 AM hour it contains a time component
                    htmlBuffer.append("<p><b>Ends:</b> ")
                            .append(EAGoogleCalendarModuleFragment.dateTime.format(calendarItem.getEndTime()))
                            .append("</p>");
                } else { //Otherwise only the date is shown
                    htmlBuffer.append("<p><b>Ends:</b> ")
                            .append(EAGoogleCalendarModuleFragment.dateOnly.format(calendarItem.getEndTime()))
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
            if (startTimeCalendar.get(Calendar.YEAR) == endTimeCalendar.get(Calendar.YEAR)) {
                int daysDiff = endTimeCalendar.get(Calendar.DAY_OF_YEAR) - startTimeCalendar.get(Calendar.DAY_OF_YEAR);
                isAllDay = (daysDiff == 1);
            }
        }
        return isAllDay;
    }

    @Override
    public String getRowDetailText(EAObject dataObject) {
        EAGoogleCalandarItem item = (EAGoogleCalandarItem) dataObject;

        //Remember these should be in the device's current timezone
        Calendar calendar = GregorianCalendar.getInstance(Locale.getDefault());
        calendar.setTime(item.getStartTime());

        return calendar.get(Calendar.HOUR_OF_DAY) != 0 ?
                dateTime.format(item.getStartTime()) : dateOnly.format(item.getStartTime());
    }

    @Override
    public String getRowText(EAObject dataObject) {
        return StringEscapeUtils.unescapeHtml4(dataObject.getObjectName());
    }

    @Override
    public String getHeaderText(EAObject object) {
        EAGoogleCalandarItem item = (EAGoogleCalandarItem) object;
        Calendar cal = Calendar.getInstance();
        cal.setTime(item.getStartTime());

        //Start of the week
        Calendar first = (Calendar) cal.clone();
        first.add(Calendar.DAY_OF_WEEK, first.getFirstDayOfWeek() - first.get(Calendar.DAY_OF_WEEK));

        //End of week
        Calendar last = (Calendar) first.clone();
        last.add(Calendar.DAY_OF_YEAR, 6);

        SimpleDateFormat df = new SimpleDateFormat("EEE, MMM dd", Locale.getDefault());
        return "Week of " + df.format(first.getTime()) + " - " + df.format(last.getTime());
    }
}
