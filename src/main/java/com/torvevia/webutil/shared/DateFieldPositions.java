package com.torvevia.webutil.shared;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Given a {@link java.text.SimpleDateFormat} pattern, figures
 * out the relative positions of the Year, Month and
 * Day fields, and returns the results as &quot;one-based&quot;
 * numbers (i.e Year is 1, 2, or 3 etc).<br/>
 * For example, given 'MM/dd/yy' as an
 * input, the year position will be 3, the month position
 * will be 1 and the day position will be 2.<br/>
 * Also can compute the delimiters used in a date
 * string given a {@link java.text.SimpleDateFormat} pattern
 * including non-digits such as whitespace.
 *
 */
public class DateFieldPositions {
    /**
     * Year pattern.
     */
    private static final Pattern YEAR_PATTERN = Pattern.compile("[Yy]+");

    /**
     * Month pattern.
     */
    private static final Pattern MONTH_PATTERN = Pattern.compile("[Mm]+");

    /**
     * Day pattern.
     */
    private static final Pattern DAY_PATTERN = Pattern.compile("[Dd]+");

    /**
     * Year position.
     */
    private final int yearPosition;

    /**
     * Month position.
     */
    private final int monthPosition;

    /**
     * Day position.
     */
    private final int dayPosition;

    /**
     * First delimiter.
     */
    private final String delimiter1;

    /**
     * Second delimiter.
     */
    private final String delimiter2;

    /**
     * Third delimiter.
     */
    private final String delimiter3;

    /**
     * Fourth delimiter.
     */
    private final String delimiter4;

    /**
     * @param dateFormat date format expected
     */
    public DateFieldPositions(String dateFormat) {
        // Each field is located by the first run of its letters in the pattern. The letter classes
        // match both cases, so for example 'm' counts as month and 'D' as day.
        final ArrayList positions = new ArrayList();
        positions.add(new DateFieldPosition(YEAR_PATTERN, dateFormat));
        positions.add(new DateFieldPosition(MONTH_PATTERN, dateFormat));
        positions.add(new DateFieldPosition(DAY_PATTERN, dateFormat));
        // Sorting by start index puts the fields in the order they appear in the pattern.
        Collections.sort(positions);

        int yearPos = 0;
        int monthPos = 0;
        int dayPos = 0;

        for (int i = 0; i < positions.size(); i++) {
            if (((DateFieldPosition) positions.get(i)).pattern.equals(YEAR_PATTERN)) {
                yearPos = i;
            } else if (((DateFieldPosition) positions.get(i)).pattern.equals(MONTH_PATTERN)) {
                monthPos = i;
            } else if (((DateFieldPosition) positions.get(i)).pattern.equals(DAY_PATTERN)) {
                dayPos = i;
            }
        }

        // List indices are zero-based; the getters report one-based positions.
        yearPosition = yearPos + 1;
        monthPosition = monthPos + 1;
        dayPosition = dayPos + 1;

        // delimiter1 is the text before the first field, delimiter2 and delimiter3 lie between the
        // fields, and delimiter4 follows the last field. For "dd.MM.yyyy" they are "", ".", ".",
        // "".
        delimiter1 = unquote(dateFormat.substring(0, ((DateFieldPosition) positions.get(0)).start));

        delimiter2 = unquote(dateFormat.substring(((DateFieldPosition) positions.get(0)).end,
                ((DateFieldPosition) positions.get(1)).start));

        delimiter3 = unquote(dateFormat.substring(((DateFieldPosition) positions.get(1)).end,
                ((DateFieldPosition) positions.get(2)).start));

        delimiter4 = unquote(dateFormat.substring(((DateFieldPosition) positions.get(2)).end));
    }

    /**
     * @return one based index of the year field
     */
    public int getYearPosition() {
        return yearPosition;
    }

    /**
     * @return one based index of the month field
     */
    public int getMonthPosition() {
        return monthPosition;
    }

    /**
     * @return one based index of the day field
     */
    public int getDayPosition() {
        return dayPosition;
    }

    /**
     * @return the first delimiter
     */
    public String getDelimiter1() {
        return delimiter1;
    }

    /**
     * @return the second delimiter
     */
    public String getDelimiter2() {
        return delimiter2;
    }

    /**
     * @return the third delimiter
     */
    public String getDelimiter3() {
        return delimiter3;
    }

    /**
     * @return the fourth delimiter
     */
    public String getDelimiter4() {
        return delimiter4;
    }

    /**
     * Strips one pair of surrounding single quotes from a delimiter.
     *
     * @param value delimeter string
     * @return unquoted string
     */
    private String unquote(String value) {
        // The length check stops a lone "'" (which both starts and ends with a quote) from being
        // stripped as a pair. "'.'" becomes ".".
        if (value.startsWith("'") && value.endsWith("'") && value.length() >= 2) {
            return value.substring(1, value.length() - 1);
        }

        return value;
    }

    /**
     * A date field and it's position in a Java date format.
     *
     */
    private class DateFieldPosition implements Comparable {
        /**
         * Pattern.
         */
        final Pattern pattern;

        /**
         * Start.
         */
        final int start;

        /**
         * End.
         */
        final int end;

        /**
         * @param pattern date pattern expected
         * @param dateFormat date format
         */
        DateFieldPosition(Pattern pattern, String dateFormat) {
            super();
            this.pattern = pattern;

            final Matcher m = this.pattern.matcher(dateFormat);
            // The result of find() is not checked. If the pattern lacks a field's letters, start()
            // throws IllegalStateException, so the pattern must contain year, month and day
            // letters.
            m.find();
            start = m.start();
            end = m.end();
        }

        /**
         * @return pattern
         */
        Pattern getPattern() {
            return pattern;
        }

        /**
         * @return starting position
         */
        int getStart() {
            return start;
        }

        /**
         * @return ending position
         */
        int getEnd() {
            return end;
        }

        /**
         * {@inheritDoc}
         */
        public int compareTo(Object o) {
            DateFieldPosition other = (DateFieldPosition) o;
            // Indices are small and non-negative, so subtraction cannot overflow. The three
            // patterns match different letters, so starts never tie.
            return start - other.start;
        }
    }
}
