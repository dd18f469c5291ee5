package com.torvevia.webutil.jsf.controls.renderkit;

import com.torvevia.webutil.Encoder;
import com.torvevia.webutil.jsf.controls.Util;
import com.torvevia.webutil.jsf.controls.components.UICalendar;
import com.torvevia.webutil.jsf.model.CalendarModel;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.faces.FacesException;
import javax.faces.component.UIComponent;
import javax.faces.component.UIForm;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.event.ActionEvent;
import javax.faces.render.Renderer;
import javax.servlet.http.HttpServletRequest;

/*
 * <p>Renders a UICalendar.</p> <p>Renders a table based upon the year, month,
 * week and action attributes of the UICalendar, as well as the attributes
 * specified for the various styles.</p>
 */

public class CalendarRenderer extends Renderer
{

    /** An indicator of the javascript state of the calendar.
     */
    private static final int JS_STATE_NOTRUNDAY = 0;

    /** An indicator of the javascript state of the calendar.
     */
    private static final int JS_STATE_RUNDAY = 1;

    /** An indicator of the javascript state of the calendar.
     */
    private static final int JS_STATE_RUNADDED = 2;

    /** An indicator of the javascript state of the calendar.
     */
    private final static int JS_STATE_RUNREMOVED = 3;

    /**
     * Constant signifying whether the calendar renderer has been rendered yet,
     * for the purpose of predefining javascript variables. Carries a random
     * suffix to avoid clashes with user-named identifiers.
     */
    private static final String CALENDAR_RENDERER_FLAG = "_BOBJ_Calendar_rendered_J08F31Gz";

    /** The resource location of the JS file that drive this component.
     */
    private static final String RESOURCE_JS = "com/torvevia/webutil/jsf/controls/renderkit/Calendar.js";

    /**
     * A string to append to the client id in order to get the id of the hidden
     * field that holds the calendar's day states.
     */
    private final static String DAY_STATES_POSTFIX = "_dayStates";

    /**
     * A string to append to the client id in order to get the id of the hidden
     * field that holds whether the calendar's action has been invoked.
     */
    private final static String ACTION_POSTFIX = "_actionInvoked";

    /**
     * The string used to prefix all javascript identifiers in this component,
     * to reduce the collision space.
     */
    private static final String JS_NAMING_PREFIX = "_BOBJ_Calendar_";

    public CalendarRenderer()
    {
        super();
    }

    /*
     * Before encoding, widens this calendar's rendered week count to that of
     * any rendered neighbouring calendar with more weeks.
     */
    public void encodeBegin(final FacesContext context, final UIComponent component) throws IOException
    {
        // Override our week count if ours is less than another calendar's
        final UICalendar calComp = (UICalendar) component;
        // Only rendered calendars that carry a neighborIds list are widened. Each entry is
        // resolved with findComponent, and neighbours that are missing, not rendered or not
        // calendars are ignored.
        if(calComp.isRendered() && calComp.getAttributes().containsKey("neighborIds"))
        {
            final List neighborIds = (List) calComp.getAttributes().get("neighborIds");
            int weekCount = calComp.getWeekCount();
            for(Iterator iter = neighborIds.iterator(); iter.hasNext();)
            {
                final String id = (String) iter.next();
                final UIComponent friend = calComp.findComponent(id);
                if(friend != null && friend.isRendered() && friend instanceof UICalendar)
                {
                    final UICalendar friendCalendar = (UICalendar) friend;
                    final int friendWeeks = friendCalendar.getWeekCount();
                    // The count can only grow. For example, own 5 weeks and neighbours of 4 and 6
                    // weeks give 6, so calendars shown side by side get the same number of rows.
                    weekCount = Math.max(weekCount, friendWeeks);
                }
            }
            // Without a neighborIds attribute this is never called, and the body uses whatever
            // weeks-to-render value the component already holds.
            calComp.setWeeksToRender(weekCount);
        }

        // Widening happens before the default begin encoding so the body rendered in encodeEnd
        // sees the adjusted row count.
        super.encodeBegin(context, component);
    }

    /**
     * Do not render the children (the table is rendered in encodeEnd()).
     */
    public void encodeChildren(final FacesContext context, final UIComponent component) throws IOException
    {
    }

    /**
     * The default ResourceBundle for resolving internationalised messages.
     */
    protected static final String DEFAULT_BUNDLE = "com.torvevia.webutil" + ".jsf.Strings";

    /**
     * Renders a whole month table.
     * 
     * @param context The current FacesContext.
     * @param component The calendar component to render.
     */
    public void encodeEnd(final FacesContext context, final UIComponent component) throws IOException
    {
        // The bundle is looked up before the rendered check, so a missing bundle throws
        // MissingResourceException even for a calendar that renders nothing.
        final Locale currentLocale = context.getViewRoot().getLocale();
        final ResourceBundle bundle = ResourceBundle.getBundle(DEFAULT_BUNDLE, currentLocale);

        // Do nothing when not rendered
        if(!component.isRendered())
        {
            return;
        }

        final ResponseWriter out = context.getResponseWriter();
        final UICalendar calComp = (UICalendar) component;

        // Fetch state information from the model
        final int displayYear = calComp.getYear();
        final int displayMonth = calComp.getMonth();
        // The array is indexed by day minus one and must hold at least as many entries as the
        // month has days; the body and the helper script both index it that way.
        final boolean[] markedDays = calComp.getModel().getMarkedDaysInMonth(displayYear, displayMonth);

        // Only editable calendars get the helper script, and renderAssociatedFields gives only
        // them the day-states field, so a read-only calendar is display-only.
        if(!calComp.isReadOnly())
        {
            // Write a bit of helper JavaScript
            renderHelperJavaScript(context, out, calComp, markedDays, bundle);
        }

        out.startElement("table", calComp);
        out.writeAttribute("cellspacing", "0", null);
        // The table id is the bare client id; day cells use the same id plus "_" and the day
        // number.
        out.writeAttribute("id", calComp.getClientId(FacesContext.getCurrentInstance()), "id");
        appendClassAttribute(out, calComp, "tableClass");

        // Write our table headers and the table body
        renderCalendarTableHeader(context, out, calComp, bundle);
        // The body takes the displayed month as a parameter but also reads the component's month;
        // both must agree for cells and row selectors to line up.
        renderCalendarTableBody(context, out, calComp, displayMonth, markedDays, bundle);

        out.endElement("table");

        // Render the associated form fields
        renderAssociatedFields(context, out, calComp);
    }

    /**
     * Finds the form containing the calendar by walking up its parents until
     * a form is found or the root is reached.
     * 
     * @param component the calendar
     * @return the form that contains the calendar, or null if there is none
     */
    private static UIForm findContainingForm(final UIComponent component)
    {
        // The walk starts with the component itself and stops at the first UIForm or at the root;
        // the root is returned only if it is itself a form.
        UIComponent parent = null;
        UIComponent child = component;
        do
        {
            parent = child;
            child = parent.getParent();
        }while(child != null && !(parent instanceof UIForm));
        if(parent instanceof UIForm)
        {
            return (UIForm) parent;
        }
        else
        {
            return null;
        }
    }

    /**
     * Renders the table headers (actually the thead only) of the
     * UICalendar.
     * 
     * @param context The current FacesContext.
     * @param out The ResponseWriter for rendering.
     * @param calComp The calendar component to render.
     * @param bundle a ResourceBundle to use for localization
     */
    private void renderCalendarTableHeader(final FacesContext context, final ResponseWriter out,
            final UICalendar calComp, final ResourceBundle bundle) throws IOException
    {
        String stringValue;
        final String clientId = calComp.getClientId(context);
        final Locale currentLocale = context.getViewRoot().getLocale();
        final boolean readOnly = calComp.isReadOnly();

        out.startElement("thead", calComp);

        // Title of the calendar traversing the thead.
        out.startElement("tr", calComp);
        out.startElement("td", calComp);

        // Seven day columns, plus one leading column for the week selectors when editable.
        stringValue = readOnly ? "7" : "8";
        out.writeAttribute("colspan", stringValue, null);

        appendClassAttribute(out, calComp, "headerClass");

        final Calendar cal = Calendar.getInstance(currentLocale);
        // Calendar months are zero-based, like the component's month, so no adjustment is needed
        // here.
        cal.set(calComp.getYear(), calComp.getMonth(), 1);
        final SimpleDateFormat headerFormat = new SimpleDateFormat("MMMM yyyy", currentLocale);
        stringValue = headerFormat.format(cal.getTime());

        // The title becomes a link only when an action or a single action listener is set.
        // Listeners added only through the listener list get the hidden field but no link.
        final boolean renderAction = calComp.getAction() != null || calComp.getActionListener() != null;

        if(renderAction)
        {
            out.startElement("a", calComp);

            // A string like this: javascript:document.getElementById('_AID2:com_torvevia_1')
            // .value='true';document.getElementById('_AID2').submit();
            final UIForm form = findContainingForm(calComp);
            // The link submits the containing form by its client id, so rendering fails outright
            // rather than emitting a link with nothing to submit.
            if(form == null)
            {
                throw new FacesException(new StringBuffer().append("Component ").append(clientId).append(" has an ").append(
                        "associated action without a containing form").toString());
            }

            // Flag the action in its hidden field, then submit the containing form.
            final String jsAction = new StringBuffer().append("javascript:document.getElementById('").append(
                                                                                                            Encoder.encodeJS(new StringBuffer().append(clientId).append(ACTION_POSTFIX).toString())).append("').").append(
                                                                                                                                                                                                                          "value='").append(Encoder.encodeJS(Boolean.TRUE.toString())).append("';").append(
                                                                                                                                                                                                                                                                                                                            "document.")
                    .append("getElementById('").append(Encoder.encodeJS(form.getClientId(context))).append("').submit();").toString();
            // The link first sets the hidden action field to "true", which decode checks before
            // queuing an ActionEvent.
            out.writeAttribute("href", jsAction, null);

            // Write onclick function.
            final String onClick = calComp.getOnClick();
            if(onClick != null)
            {
                out.writeAttribute("onclick", onClick, "onclick");
            }
        }

        // Written as text, so the localized "month year" title is escaped; the link wraps it only
        // when an action applies.
        out.writeText(stringValue, null);

        if(renderAction)
        {
            out.endElement("a");
        }

        out.endElement("td");
        out.endElement("tr");

        // Day headers (the names of the days of the week)
        out.startElement("tr", calComp);

        // If non-read-only display and the select
        // icon in the first column of the calendar
        // table.
        if(!readOnly)
        {
            // An empty header cell keeps the weekday names aligned over the day columns, past the
            // week-selector column.
            out.startElement("th", calComp);
            out.endElement("th");
        }

        final DateFormatSymbols localDateSymbols = new DateFormatSymbols(currentLocale);
        final String[] dayOfWeekStrings = localDateSymbols.getShortWeekdays();

        // This is the zero-based column of day 1, counted from the locale's first weekday. For a
        // Sunday-first locale and a month starting on Wednesday: (4 - 1 + 7) % 7 = 3.
        final int firstDateDay = (cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7;
        // This is the date of the first day in the month that falls in column 0. Continuing the
        // example: (8 - 3) % 7 = 5, a Sunday. When day 1 is in column 1 this gives 0, which a
        // lenient Calendar rolls back to the previous month's last day, still the right weekday.
        final int firstDayOfWeekDate = (8 - firstDateDay) % 7;

        // The maximum number of days in the month
        final int MAX_DAY = cal.getMaximum(Calendar.DAY_OF_MONTH);

        // Set a new calendar to the first day of week
        // and increment throughout headers.
        final Calendar dayOfWeekCounter = Calendar.getInstance(currentLocale);
        // Only the weekday of this counter is used, to pick each column's label.
        dayOfWeekCounter.set(calComp.getYear(), calComp.getMonth(), firstDayOfWeekDate);

        for(int i = 0; i < 7; i++)
        {
            out.startElement("th", calComp);
            appendClassAttribute(out, calComp, "dayHeaderClass");

            if(!readOnly)
            {
                out.startElement("a", calComp);
                // The first date, from 1 to 7, in column i. With 5 from the example above, i = 0
                // gives (5 + 0 + 6) % 7 + 1 = 5, and i = 3 gives 1 (the Wednesday).
                final int firstDayToToggle = (firstDayOfWeekDate + i + 6) % 7 + 1;

                // The column toggle steps by 7 from that date up to MAX_DAY. MAX_DAY is the
                // calendar's overall maximum (31 for Gregorian), not the length of this month.
                out.writeAttribute("href", new StringBuffer().append("javascript:").append(JS_NAMING_PREFIX).append(
                                                                                                    "toggleCellGroup(").append("'").append(clientId).append("'").append(",").append(
                                                                                                                                                                                    firstDayToToggle).append(",").append(MAX_DAY).append(", 7").append(")").toString(),
                                   null);
                out.writeAttribute("title", bundle.getString("calendar.label.selectcolumn"), null);
            }

            // The short weekday array is indexed by the DAY_OF_WEEK constants (SUNDAY = 1 to
            // SATURDAY = 7), and entry 0 is unused, so the field value indexes it directly.
            out.writeText(dayOfWeekStrings[dayOfWeekCounter.get(Calendar.DAY_OF_WEEK)], null);

            if(!readOnly)
            {
                out.endElement("a");
            }
            out.endElement("th");

            // Adding one to DAY_OF_WEEK moves to the next calendar day, so the labels follow the
            // locale's week order.
            dayOfWeekCounter.add(Calendar.DAY_OF_WEEK, 1);
        } // for-each day of week

        out.endElement("tr");
        out.endElement("thead");
        out.write('\n');
    }

    /**
     * Renders the table body of the calendar (everything bar the thead).
     * 
     * @param context The current FacesContext.
     * @param out The ResponseWriter for rendering.
     * @param calComp The calendar component to render.
     * @param displayMonth The month (0-based) to render
     * @param markedDays the days in the month that are marked
     * @param bundle a ResourceBundle to use for localization
     */
    private void renderCalendarTableBody(final FacesContext context, final ResponseWriter out,
            final UICalendar calComp, final int displayMonth, final boolean[] markedDays,
            final ResourceBundle bundle) throws IOException
    {
        final String clientId = calComp.getClientId(context);
        final Locale currentLocale = context.getViewRoot().getLocale();

        // The current month/year.
        final int currentMonth = calComp.getMonth();

        final Calendar cal = Calendar.getInstance(currentLocale);
        // This cursor starts at day 1 and advances only when a real day cell is written, so greyed
        // cells never consume a date.
        cal.set(calComp.getYear(), calComp.getMonth(), 1);

        // Body of the calendar.
        final int weekCount = calComp.getWeeksToRender();

        out.startElement("tbody", calComp);

        final Map attributes = calComp.getAttributes();

        // Set a new calendar to the first day of week
        // and increment down the cells in the day row.
        final Calendar dayOfWeekCounter = Calendar.getInstance(currentLocale);
        // Set to the locale's first weekday of the current week. Only its weekday is compared, and
        // it advances once per cell, cycling through the column weekdays row after row.
        dayOfWeekCounter.set(Calendar.DAY_OF_WEEK, dayOfWeekCounter.getFirstDayOfWeek());

        final boolean readOnly = calComp.isReadOnly();

        final DateFormat descFormat = DateFormat.getDateInstance(DateFormat.LONG, currentLocale);

        // Exactly weeksToRender rows are written. Rows past the end of the month come out fully
        // greyed, and days beyond the last row are not shown at all.
        for(int i = 0; i < weekCount; i++)
        {
            out.startElement("tr", calComp);

            // select icon in row
            if(!readOnly)
            {
                out.startElement("th", calComp);

                // Only of the correct month
                if(cal.get(Calendar.MONTH) == currentMonth)
                {
                    out.startElement("a", calComp);

                    // The cursor is at the first unwritten day, which is the first date of this
                    // row.
                    final int date = cal.get(Calendar.DATE);
                    int offset = 6;
                    // In the first row the span ends at the locale's last weekday. For example,
                    // day 1 on a Wednesday in a Sunday-first locale gives offset 3, so dates 1 to
                    // 4. Later rows span date to date + 6, which may run past the month's last
                    // day (29 gives 35).
                    if(i == 0)
                    {
                        offset = 6 - (cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7;
                    }

                    out.writeAttribute("href", new StringBuffer().append("javascript:").append(JS_NAMING_PREFIX).append(
                                                                                                                        "toggleCellGroup(").append("'").append(clientId).append("'").append(",").append(
                                                                                                                                                                                                                        date).append(",").append((date + offset)).append(",").append(1).append(")").toString(),
                                       null);
                    out.writeAttribute("title", bundle.getString("calendar.label.selectweek"), null);
                    // Written as text, so ">" is escaped as markup.
                    out.writeText(">", null);
                    out.endElement("a");
                }

                out.endElement("th");
            }

            // Write days.
            for(int j = 0; j < 7; j++)
            {
                out.startElement("td", calComp);

                // The class of the cell
                final StringBuffer classString = new StringBuffer();
                if(attributes.containsKey("dayCellClass"))
                {
                    classString.append(attributes.get("dayCellClass"));
                }

                String dateString;
                // A date is placed only when the cursor is in the displayed month and on this
                // column's weekday. This puts day 1 under its weekday and greys the cells before
                // it and after the last day.
                if(cal.get(Calendar.MONTH) == displayMonth && cal.get(Calendar.DAY_OF_WEEK) == dayOfWeekCounter.get(Calendar.DAY_OF_WEEK))
                {
                    // Day column for current month
                    dateString = Integer.toString(cal.get(Calendar.DATE));
                    // Each real day cell gets the id clientId_day, for example "cal1_15".
                    out.writeAttribute("id", new StringBuffer().append(clientId).append(
                                                                                        "_").append(dateString).toString(), null);

                    // Use Day of Month not Week!
                    final int day = cal.get(Calendar.DATE);
                    // The marked flags are zero-based, so day 15 reads entry 14. The marked class
                    // is appended after the day cell class, separated by a space.
                    if(markedDays[day - 1] && attributes.containsKey("markedDayClass"))
                    {
                        classString.append(' ').append(attributes.get("markedDayClass"));
                    }

                    // The class attribute is omitted entirely when neither class attribute is set.
                    if(classString.length() > 0)
                    {
                        out.writeAttribute("class", classString, null);
                    }

                    // Use the long date description in the tooltip
                    final String description = descFormat.format(cal.getTime());
                    // The tooltip is the locale's long date for this day.
                    out.writeAttribute("title", description, null);

                    if(!readOnly)
                    {
                        final String jsFunctionCall = new StringBuffer().append("javascript:").append(JS_NAMING_PREFIX).append(
                                                                                                                                "toggleDayCell(").append("'").append(clientId).append("'").append(
                                                                                                                                                                                                   ",").append(dateString).append(")").toString();
                        out.startElement("a", calComp);
                        out.writeAttribute("href", jsFunctionCall, null);

                        // The title describes what a click would do: deselect a marked day, select
                        // an unmarked one.
                        final String titleResource = markedDays[day - 1] ? "calendar.label.clicktodeselect" : "calendar.label.clicktoselect";
                        out.writeAttribute("title", bundle.getString(titleResource), null);
                    }

                    // Write the Date as content.
                    out.writeText(new Integer(day), null);

                    if(!readOnly)
                    {
                        out.endElement("a");
                    }

                    // The cursor advances only after a real day. Once it passes the month's end,
                    // its month no longer matches, so every remaining cell is greyed.
                    cal.add(Calendar.DATE, 1);
                }
                else
                {
                    // Not correct month and so greyed out.
                    if(attributes.containsKey("greyedDayClass"))
                    {
                        classString.append(' ').append(attributes.get("greyedDayClass"));
                    }

                    if(classString.length() > 0)
                    {
                        out.writeAttribute("class", classString, null);
                    }

                    // Written raw, so the entity is not escaped and the empty cell keeps its
                    // content.
                    out.write("&nbsp;");
                }

                out.endElement("td");

                // Advanced for every cell, greyed or not, to stay in step with the column.
                dayOfWeekCounter.add(Calendar.DAY_OF_WEEK, 1);
            } // for-each day

            out.endElement("tr");
            out.write('\n');
        } // for-each week

        out.endElement("tbody");
    }

    /**
     * Renders all the JavaScript that the calendar requires to keep track of it
     * state as well as scripts to handle clicks on cells.
     * 
     * @param context The current FacesContext.
     * @param out The ResponseWriter for rendering.
     * @param calComp The calendar component to render.
     * @param markedDays the marked days
     * @param bundle the resources used to ensure proper localization
     */
    private void renderHelperJavaScript(final FacesContext context, final ResponseWriter out,
            final UICalendar calComp, final boolean[] markedDays, final ResourceBundle bundle) throws IOException
    {
        final Locale currentLocale = context.getViewRoot().getLocale();
        final String clientId = calComp.getClientId(context);
        out.startElement("script", calComp);
        out.writeAttribute("language", "javascript", null);
        out.writeAttribute("type", "text/javascript", null);
        out.write('\n');
        out.write('\n');

        // Only print out this js once per page.
        final Map params = context.getExternalContext().getRequestMap();
        // The shared constants, strings and Calendar.js are written only by the first editable
        // calendar in a request. Later calendars add only their own keyed entries. The flag is set
        // only after everything is written, so a failure part way leaves it unset.
        if(!params.containsKey(CALENDAR_RENDERER_FLAG))
        {
            // The state numbers written here are the same constants decode compares submitted
            // states against, so the script and decode must agree on them.
            out.writeText(new StringBuffer().append(
                                                    "// Day states\n").append(
                                                                              "var ").append(JS_NAMING_PREFIX).append("state_NOTRUN").append(" = ").append(
                                                                                                                                                           JS_STATE_NOTRUNDAY).append("\n").append("var ").append(
                                                                                                                                                                                                                  JS_NAMING_PREFIX).append("state_RUN").append(" = ").append(JS_STATE_RUNDAY).append(
                                                                                                                                                                                                                                                                                                     "\n").append("var ").append(JS_NAMING_PREFIX).append("state_RUNADDED").append(
                                                                                                                                                                                                                                                                                                                                                                   " = ").append(
                                                                                                                                                                                                                                                                                                                                                                                 JS_STATE_RUNADDED).append("\n").append("var ").append(JS_NAMING_PREFIX).append("state_RUNREMOVED").append(
                                                                                                                                                                                                                                                                                                                                                                                                                                      " = ").append(
                                                                                                                                                                                                                                                                                                                                                                                                                                              JS_STATE_RUNREMOVED).append(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                          "\n").append(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                       "var ").append(JS_NAMING_PREFIX).append("strings_removeGroup").append(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                             " = '").append(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                            Encoder.encodeJS(bundle.getString("calendar.message.removegroup"))).append(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                              "';\n").append(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                             "var ").append(JS_NAMING_PREFIX).append("strings_clickToSelect").append(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                    " = '").append(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                   Encoder.encodeJS(bundle.getString("calendar.label.clicktoselect"))).append(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                             "';\n").append(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                            "var ").append(JS_NAMING_PREFIX).append("strings_clickToDeselect").append(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                           " = '").append(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                  Encoder.encodeJS(bundle.getString("calendar.label.clicktodeselect"))).append(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                  "';\n").toString(), null);

            // Write some javascript that the calendar depends on.
            Util.renderJSFile(out, this, RESOURCE_JS);

            // The last step is to set the request flag to true so that we
            // do not write out this stuff the next time.
            params.put(CALENDAR_RENDERER_FLAG, "true");
        }

        // The initial state array holds only RUNDAY or NOTRUNDAY; the RUNADDED and RUNREMOVED
        // values appear only in submitted day states.
        final StringBuffer jsStates = new StringBuffer();

        // A collection to hold information relating to the date groups written.
        // The key is the day, and the value is an Object[] of DateGroups.
        final Map dateGroups = new TreeMap();

        final Calendar cal = Calendar.getInstance(currentLocale);
        final int currentMonth = calComp.getMonth();
        final int currentYear = calComp.getYear();
        cal.set(currentYear, currentMonth, 1);

        // The -1 placeholder makes index N refer to day N. A 30-day month gives 31 entries: [ -1,
        // 0, 1, ...].
        jsStates.append("[ -1"); // Start the array with -1 so indices match day numbers
        // The loop ends when the cursor rolls into the next month, so the entry count follows the
        // month's actual length.
        while(cal.get(Calendar.MONTH) == currentMonth)
        {
            final int day = cal.get(Calendar.DATE);
            jsStates.append(", ");
            if(markedDays[day - 1])
            {
                // state is marked day
                jsStates.append(JS_STATE_RUNDAY);
                // pick up the date groups for this day
                dateGroups.put(new Integer(day), calComp.getModel().getDateGroups(currentYear, currentMonth, day));
            }
            else
            {
                // state is unmarked day
                jsStates.append(JS_STATE_NOTRUNDAY);
            }
            cal.add(Calendar.DATE, 1);
        }
        jsStates.append(']');

        out.write('\n');
        out.writeText(new StringBuffer().append(JS_NAMING_PREFIX).append("dayStates['").append(
                                                                                               Encoder.encodeJS(clientId)).append("']").append("=").append(jsStates.toString()).append(
                                                                                                                                                                                       ";").toString(), null);
        out.write('\n');

        // if there are any date groups, generate the info for them in JS format
        if(!dateGroups.isEmpty())
        {
            // make a container in JS first
            out.writeText(new StringBuffer().append(JS_NAMING_PREFIX).append("groupInfo['").append(
                                                                                                   Encoder.encodeJS(clientId)).append("']").append("=new Array();").toString(),
                          null);

            // now step through the stuff in the TreeMap
            final Set entrySet = dateGroups.entrySet();

            for(Iterator iter = entrySet.iterator(); iter.hasNext();)
            {
                final Map.Entry entry = (Map.Entry) iter.next();
                final StringBuffer groupInfoString = new StringBuffer();
                groupInfoString.append("[");

                // get the object[] coming up
                final Object[] groups = (Object[]) entry.getValue();
                for(int i = 0; i < groups.length; i++)
                {
                    // convert one of this object[] into the encoded JS
                    final CalendarModel.DateGroup group = (CalendarModel.DateGroup) groups[i];
                    // The buffer already holds "[", so a comma goes before every group except the
                    // first.
                    if(groupInfoString.length() > 1)
                    {
                        groupInfoString.append(",");
                    }
                    groupInfoString.append(JS_NAMING_PREFIX).append("GroupInfo(");
                    // The ID and flag are written as bare JavaScript literals; only the
                    // description is encoded and quoted. Example:
                    // _BOBJ_Calendar_GroupInfo(7,true,"Weekly").
                    groupInfoString.append(group.getID()).append(",");
                    // convert JVM bool to JS bool
                    groupInfoString.append(Boolean.toString(group.isRecurring())).append(",\"");
                    groupInfoString.append(Encoder.encodeJS(group.getDescription())).append("\")");
                }
                groupInfoString.append("]");

                // The key is the day number, giving for example
                // _BOBJ_Calendar_groupInfo['cal1'][15]=[...];
                out.writeText(new StringBuffer().append(
                                                        JS_NAMING_PREFIX).append("groupInfo['").append(Encoder.encodeJS(clientId)).append("']").append(
                                                                                                                                                      "[").append(entry.getKey()).append("]").append("=").append(groupInfoString).append(
                                                                                                                                                                                                                                         ";").toString(),
                              null);
                out.write('\n');
            }
        }

        out.write('\n');

        // Set the classes for different states of calendar day.
        renderClassNameSetter(context, out, calComp, "dayCell");

        // Each state's class is emitted only if its "<state>Class" attribute is set.
        renderClassNameSetter(context, out, calComp, "markedDay");

        renderClassNameSetter(context, out, calComp, "unmarkedDay");

        renderClassNameSetter(context, out, calComp, "newmarkedDay");

        out.endElement("script");
    }

    /**
     * Renders javascript to specify class names for different states of
     * the UICalendar.
     * 
     * @param context The current FacesContext.
     * @param out The ResponseWriter for rendering.
     * @param calComp The calendar component to render.
     * @param className The state name whose "Class" attribute is rendered
     */
    private void renderClassNameSetter(final FacesContext context, final ResponseWriter out,
            final UICalendar calComp, final String className) throws IOException
    {
        // The class attributes.
        final Object value = calComp.getAttributes().get(new StringBuffer().append(className).append("Class").toString());

        if(value != null)
        {
            // Example: markedDayClass "sel" on cal1 gives _BOBJ_Calendar_classes_markedDay['cal1']
            // = 'sel'; the value is written without encoding.
            out.writeText(new StringBuffer().append(JS_NAMING_PREFIX).append("classes_").append(className).append(
                                                                                                                 "['").append(calComp.getClientId(context)).append("']").append(" = '").append(value.toString()).append(
                                                                                                                                                                                                                        "';").toString(), null);
            out.write('\n');
        }
    }

    /**
     * Renders hidden form fields associated with a Calendar: a hidden day
     * states field when editable, and a hidden field recording whether the
     * action was invoked when an action is set.
     * 
     * @param context The current FacesContext.
     * @param out The ResponseWriter for rendering.
     * @param calComp The calendar component to render.
     */
    private void renderAssociatedFields(final FacesContext context, final ResponseWriter out, final UICalendar calComp) throws IOException
    {
        String stringValue;
        final String clientId = calComp.getClientId(context);

        // The day-states field exists only for editable calendars and is written with no value, so
        // decode receives it only when the page supplies one.
        if(!calComp.isReadOnly())
        {
            stringValue = new StringBuffer().append(clientId).append(DAY_STATES_POSTFIX).toString();
            renderHiddenInput(out, stringValue, stringValue, null);
        }

        // This condition is wider than the header's link condition, because it also counts
        // listeners from the listener list.
        if(calComp.getAction() != null || calComp.getActionListener() != null || calComp.getActionListeners().length > 0)
        {
            // Write a hidden input to store whether the action has
            // been invoked.
            stringValue = new StringBuffer().append(clientId).append(ACTION_POSTFIX).toString();
            renderHiddenInput(out, stringValue, stringValue, null);
        }
    }

    /**
     * Renders an HTML hidden input element.
     * 
     * @param out The ResponseWriter for rendering.
     * @param id The id of the hidden field.
     * @param name The name of the hidden field; the id is used when null.
     * @param value The hidden field's value.
     */
    private static void renderHiddenInput(final ResponseWriter out, final String id, final String name, final String value)
            throws IOException
    {
        String stringValue;

        // Name falls back to the id; every caller here passes the same string for both.
        if(name == null)
        {
            stringValue = id;
        }
        else
        {
            stringValue = name;
        }

        out.startElement("input", null);
        out.writeAttribute("id", id, null);
        out.writeAttribute("name", stringValue, null);
        out.writeAttribute("type", "hidden", null);
        if(value != null)
        {
            out.writeAttribute("value", value, null);
        }

        out.endElement("input");
    }

    /**
     * Function to append a class attribute to an element being written by the
     * supplied response writer.
     * 
     * @param out the response writer
     * @param calComp the UICalendar
     * @param classAttr the id of the attribute with a value matching the
     *        value of the class attribute
     * @throws IOException any exception thrown by the response writer when
     *         writing
     */
    private static void appendClassAttribute(final ResponseWriter out, final UICalendar calComp,
            final String classAttr) throws IOException
    {
        final Object classNameObj = calComp.getAttributes().get(classAttr);
        if(classNameObj != null)
        {
            out.writeAttribute("class", classNameObj.toString(), classAttr);
        }
    }

    /**
     * Tells whether the given date groups include a group with the given ID.
     * 
     * @param groups the date groups of a day, may be null
     * @param groupId the group ID to look for
     * @return true if one of the groups has the given ID
     */
    private static boolean containsGroup(final Object[] groups, final Integer groupId)
    {
        // A day with no groups holds none of the requested ones.
        if(groups == null)
        {
            return false;
        }
        for(int i = 0; i < groups.length; i++)
        {
            final CalendarModel.DateGroup group = (CalendarModel.DateGroup) groups[i];
            // Matched by decimal string form, so an ID of 7 matches the submitted "7" whatever its
            // numeric type.
            if(String.valueOf(group.getID()).equals(groupId.toString()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Does this component render children? True for the calendar.
     * 
     * @return true
     */
    public boolean getRendersChildren()
    {
        // Returning true makes JSF delegate child encoding to encodeChildren, which writes
        // nothing, so children are never rendered.
        return true;
    }

    /**
     * Applies the submitted day states to the calendar model and queues an
     * action event if the calendar's action was invoked.
     * 
     * @param context the current FacesContext
     * @param component the calendar component being decoded
     */
    public void decode(final FacesContext context, final UIComponent component)
    {
        String encodedDayStates;

        final String clientId = component.getClientId(context);
        final Object bareRequest = context.getExternalContext().getRequest();

        // Only servlet requests are decoded; otherwise no day states are applied and no action
        // event is queued.
        if(bareRequest instanceof HttpServletRequest)
        {
            final HttpServletRequest request = (HttpServletRequest) bareRequest;
            final UICalendar calComp = (UICalendar) component;

            // decode the day states
            encodedDayStates = request.getParameter(new StringBuffer().append(
                                                                              component.getClientId(context)).append(DAY_STATES_POSTFIX).toString());

            // A read-only calendar renders no day-states field and takes no day states.
            if(encodedDayStates != null && !calComp.isReadOnly())
            {
                // The format is entries separated by ";", each "day:state" or "day:state|id,id".
                // For example "15:2;16:3|7,9" marks day 15, then removes groups 7 and 9 where they
                // belong to day 16 and unmarks day 16. An empty value yields one entry without ":"
                // and is ignored.
                final String[] dayStateValues = encodedDayStates.split(";");
                final int year = calComp.getYear();
                final int month = calComp.getMonth();

                final Calendar monthCal = Calendar.getInstance(context.getViewRoot().getLocale());
                monthCal.set(year, month, 1);
                // The displayed month's real length bounds the accepted day numbers.
                final int daysInMonth = monthCal.getActualMaximum(Calendar.DAY_OF_MONTH);

                for(int i = 0; i < dayStateValues.length; i++)
                {
                    final String dayState = dayStateValues[i];
                    final int separatorPos = dayState.indexOf(":");

                    if(separatorPos != -1)
                    {
                        final String restOfData = dayState.substring(separatorPos + 1);

                        final int stateSeparatorPos = restOfData.indexOf("|");
                        final Set groupsToRemove = new HashSet();
                        final int day;
                        final int newState;

                        try
                        {
                            // Any unparsable part (day, state or a group id) skips the whole
                            // entry, including its group removals. A trailing "|" gives an empty
                            // id and so drops the entry.
                            day = Integer.parseInt(dayState.substring(0, separatorPos), 10);

                            if(stateSeparatorPos == -1)
                            {
                                // we've just got the state and no groups to remove
                                newState = Integer.parseInt(restOfData, 10);
                            }
                            else
                            {
                                newState = Integer.parseInt(restOfData.substring(0, stateSeparatorPos));

                                // groups coming up
                                final String encodedGroups = restOfData.substring(stateSeparatorPos + 1);
                                final String[] groupIds = encodedGroups.split(",");

                                for(int j = 0; j < groupIds.length; j++)
                                {
                                    final String groupId = groupIds[j];
                                    // The set collapses repeated group ids, so each is removed at
                                    // most once.
                                    groupsToRemove.add(Integer.valueOf(groupId, 10));
                                }

                            }
                        }
                        catch(NumberFormatException e)
                        {
                            continue;
                        }

                        // Out-of-range days are dropped before the model is touched.
                        if(day < 1 || day > daysInMonth)
                        {
                            continue;
                        }

                        final CalendarModel model = calComp.getModel();

                        // remove the desired groups of this day
                        if(!groupsToRemove.isEmpty())
                        {
                            // Only groups that belong to this day are removed; ids not on this day
                            // are ignored.
                            final Object[] dayGroups = model.getDateGroups(year, month, day);
                            for(Iterator iter = groupsToRemove.iterator(); iter.hasNext();)
                            {
                                final Integer groupId = (Integer) iter.next();
                                if(containsGroup(dayGroups, groupId))
                                {
                                    model.removeGroup(groupId);
                                }
                            }
                        }

                        // Group removals happen before the mark change. Only RUNADDED and
                        // RUNREMOVED alter marks; RUNDAY, NOTRUNDAY and any other number leave the
                        // day as it is.
                        if(newState == JS_STATE_RUNADDED)
                        {
                            calComp.getModel().markDay(year, month, day);
                        }
                        else if(newState == JS_STATE_RUNREMOVED)
                        {
                            calComp.getModel().removeMarkedDay(year, month, day);
                        }
                        // if it is the default, then do nothing
                    }
                }
            }

            // Decode the action key and queue an event if it had been previously
            // called.
            final String isActionInvokedStr = request.getParameter(new StringBuffer().append(clientId).append(ACTION_POSTFIX).toString());
            // An event is queued only when the hidden field holds exactly "true", as set by the
            // header link; an absent or other value queues nothing.
            if(isActionInvokedStr != null && isActionInvokedStr.equals(Boolean.TRUE.toString()))
            {
                calComp.queueEvent(new ActionEvent(calComp));
            }

        }
    }
}
