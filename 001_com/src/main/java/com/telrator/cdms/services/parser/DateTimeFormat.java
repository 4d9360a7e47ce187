/*
 * Compiles a template once into a list of elements, then uses it both to write values and to read
 * them. parse scans the template left to right: quoted text and single non-letter characters
 * become literal elements, and format elements are matched case-insensitively, longest first.
 * format converts the incoming Joda date, time or timestamp to a java.time LocalDateTime and
 * appends each element's text. parseDate walks the same elements over the input, consuming
 * characters and filling fields that start at 1970-01-01 00:00:00. fillModeHonored is the only
 * mutable state; it is set after parse and read only by format.
 */
package com.telrator.cdms.services.parser;

import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;

import java.sql.Time;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A date/time format model such as 'YYYY-MM-DD HH24:MI:SS.FF3': formats DATE, TIME and TIMESTAMP
 * values as text and reads them back. Elements: YYYY YYY YY Y RRRR RR, MM MON MONTH, DD DDD D DY
 * DAY, Q, HH HH12 HH24, MI, SS SSSSS, FF FF1..FF9, AM PM A.M. P.M., FM (fill mode), "text" and
 * punctuation. MON, MONTH, DY and DAY follow the case the element is written in.
 */
public class DateTimeFormat {

    public static final String[] DAY3_LOWER_ARRAY = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
    /**
     * Monday-first, so DayOfWeek value minus one is the index.
     */
    public static final String[] DAY_CAMEL_ARRAY = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
    /**
     * Each name is padded to nine characters, the length of September. MONTH prints the padded
     * form while fill is on, and reading trims it first.
     */
    public static final String[] PADDED_MONTH_CAMEL_ARRAY = {"January  ", "February ", "March    ", "April    ", "May      ",
        "June     ", "July     ", "August   ", "September", "October  ", "November ", "December "};

    /**
     * Each element comes before any shorter element it starts with: SSSSS before SS, YYYY before
     * YYY before YY before Y, HH24 before HH, FF1 before FF. The parser takes the first match, so
     * DDD is read as one element rather than DD then D.
     */
    private static final String[] ELEMENTS = {"SSSSS", "MONTH", "RRRR", "YYYY", "HH24", "HH12", "A.M.", "P.M.", "FF1", "FF2",
        "FF3", "FF4", "FF5", "FF6", "FF7", "FF8", "FF9", "YYY", "DDD", "MON", "DAY", "YY", "RR", "MM", "DD", "DY", "HH", "MI",
        "SS", "FF", "AM", "PM", "FM", "Y", "D", "Q"};

    /** An element: its name (upper case), how it was written, or literal text (name null). */
    private static final class Element {
        final String name;
        final String text;

        Element(String name, String text) {
            this.name = name;
            this.text = text;
        }
    }

    private final List<Element> elements;
    private final int baseType;
    private final boolean lenient;
    /**
     * False by default, which makes FM have no effect on format.
     */
    private boolean fillModeHonored;

    private DateTimeFormat(List<Element> elements, int baseType, boolean lenient) {
        this.elements = elements;
        this.baseType = baseType;
        this.lenient = lenient;
    }

    public static DateTimeFormat parse(String template, int baseType, boolean allowTextElements) throws FunctionException {
        return parse(template, baseType, allowTextElements, false);
    }

    /**
     * @param allowTextElements whether day names, day numbers and quarters may be used (they are
     *        skipped when reading a value)
     * @param lenient whether, when reading, any punctuation matches any punctuation and numbers
     *        may have fewer digits
     */
    public static DateTimeFormat parse(String template, int baseType, boolean allowTextElements, boolean lenient) throws FunctionException {
        List<Element> list = new ArrayList<Element>();
        int j = 0;
        while (j < template.length()) {
            char c = template.charAt(j);
            // Double-quoted text becomes one literal without its quotes; a quote with no closing
            // quote rejects the template.
            if (c == '"') {
                int end = template.indexOf('"', j + 1);
                if (end < 0) {
                    throw badTemplate(template);
                }
                list.add(new Element(null, template.substring(j + 1, end)));
                j = end + 1;
                continue;
            }
            // Any other non-letter, such as -, /, :, a space or a digit, becomes a one-character
            // literal.
            if (!Character.isLetter(c)) {
                list.add(new Element(null, String.valueOf(c)));
                j++;
                continue;
            }
            String found = null;
            for (String e : ELEMENTS) {
                // The match ignores case. The element keeps the written spelling so that format
                // can copy its case.
                if (template.regionMatches(true, j, e, 0, e.length())) {
                    found = e;
                    break;
                }
            }
            // Letters that start no element reject the template, as do DY, DAY, D and Q when text
            // elements are not allowed.
            if (found == null || (!allowTextElements && ("DY".equals(found) || "DAY".equals(found) || "D".equals(found) || "Q".equals(found)))) {
                throw badTemplate(template);
            }
            list.add(new Element(found, template.substring(j, j + found.length())));
            j += found.length();
        }
        return new DateTimeFormat(list, baseType, lenient);
    }

    private static FunctionException badTemplate(String template) {
        return new FunctionException(3953030, new Object[] {template});
    }

    /**
     * With fill mode honored, FM switches off the padding of the elements that follow it.
     */
    public void setIsFillModeHonored(boolean fillModeHonored) {
        this.fillModeHonored = fillModeHonored;
    }

    public String formatDate(org.joda.time.LocalDate date) {
        // The time is midnight, so minutes and seconds print zeros and HH12 prints 12.
        return format(LocalDateTime.of(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(), 0, 0));
    }

    public String formatTime(Value value) {
        org.joda.time.LocalTime t = value.getLocalTime();
        // The date is fixed at 1970-01-01 and milliseconds are scaled to nanoseconds, so FF digits
        // past the third are zero.
        return format(LocalDateTime.of(1970, 1, 1, t.getHourOfDay(), t.getMinuteOfHour(), t.getSecondOfMinute(),
            t.getMillisOfSecond() * 1000000));
    }

    public String formatDateTime(Value value) {
        org.joda.time.LocalDateTime t = value.getLocalTimestamp();
        int nanos = value.getNanoSeconds();
        // The value's nanoseconds win when positive. Otherwise milliseconds are scaled, for
        // example 250 ms gives 250000000 ns.
        return format(LocalDateTime.of(t.getYear(), t.getMonthOfYear(), t.getDayOfMonth(), t.getHourOfDay(),
            t.getMinuteOfHour(), t.getSecondOfMinute(), nanos > 0 ? nanos : t.getMillisOfSecond() * 1000000));
    }

    private String format(LocalDateTime t) {
        StringBuilder sb = new StringBuilder();
        // Starts padded. Each FM changes this only when fill mode is honored.
        boolean fill = true;
        for (Element e : elements) {
            if (e.name == null) {
                sb.append(e.text);
                continue;
            }
            String n = e.name;
            if ("FM".equals(n)) {
                // With fillModeHonored false this is always true, so padding never switches off.
                // With it true, each FM flips the state, and a second FM restores padding.
                fill = !fillModeHonored || !fill;
            } else if ("YYYY".equals(n) || "RRRR".equals(n)) {
                sb.append(pad(t.getYear(), 4, fill));
            } else if ("YYY".equals(n) || "YY".equals(n) || "RR".equals(n) || "Y".equals(n)) {
                // Truncated years are always zero-padded, whatever FM says. For 2005, YY gives 05
                // and YYY gives 005.
                int digits = n.length();
                sb.append(pad(t.getYear() % (int) Math.pow(10, digits), digits, true));
            } else if ("MM".equals(n)) {
                sb.append(pad(t.getMonthValue(), 2, fill));
            } else if ("MONTH".equals(n)) {
                String m = PADDED_MONTH_CAMEL_ARRAY[t.getMonthValue() - 1];
                // Padded to nine characters while fill is on, and trimmed otherwise: May prints as
                // 'May      ' or as 'May'.
                sb.append(withCase(fill ? m : m.trim(), e.text));
            } else if ("MON".equals(n)) {
                // Always the first three letters, written as SEP, Sep or sep according to the
                // written case.
                sb.append(withCase(PADDED_MONTH_CAMEL_ARRAY[t.getMonthValue() - 1].substring(0, 3), e.text));
            } else if ("DD".equals(n)) {
                sb.append(pad(t.getDayOfMonth(), 2, fill));
            } else if ("DDD".equals(n)) {
                sb.append(pad(t.getDayOfYear(), 3, fill));
            } else if ("D".equals(n)) {
                // Numbering starts on Sunday: Sunday (7) gives 1, Monday (1) gives 2, and Saturday
                // (6) gives 7.
                sb.append(t.getDayOfWeek().getValue() % 7 + 1);
            } else if ("DAY".equals(n)) {
                String d = DAY_CAMEL_ARRAY[t.getDayOfWeek().getValue() - 1];
                // %-9s pads on the right to nine characters, the length of Wednesday.
                sb.append(withCase(fill ? String.format("%-9s", d) : d, e.text));
            } else if ("DY".equals(n)) {
                sb.append(withCase(DAY_CAMEL_ARRAY[t.getDayOfWeek().getValue() - 1].substring(0, 3), e.text));
            } else if ("Q".equals(n)) {
                // Months 1 to 3 give quarter 1; May gives (5 + 2) / 3 = 2.
                sb.append((t.getMonthValue() + 2) / 3);
            } else if ("HH".equals(n) || "HH12".equals(n)) {
                // 12-hour clock: hour 0 prints 12, and hour 13 prints 01 while padded.
                int h = t.getHour() % 12;
                sb.append(pad(h == 0 ? 12 : h, 2, fill));
            } else if ("HH24".equals(n)) {
                sb.append(pad(t.getHour(), 2, fill));
            } else if ("MI".equals(n)) {
                sb.append(pad(t.getMinute(), 2, fill));
            } else if ("SS".equals(n)) {
                sb.append(pad(t.getSecond(), 2, fill));
            } else if ("SSSSS".equals(n)) {
                // Seconds since midnight, so 01:01:01 gives 03661.
                sb.append(pad(t.toLocalTime().toSecondOfDay(), 5, fill));
            } else if (n.startsWith("FF")) {
                // FF alone means nine digits; FFn takes n from its third character.
                int digits = n.length() == 2 ? 9 : n.charAt(2) - '0';
                // The nanoseconds are padded to nine digits and then cut, not rounded. With FF3,
                // 123456789 gives 123 and 5000000 gives 005.
                sb.append(pad(t.getNano(), 9, true).substring(0, digits));
            } else if ("AM".equals(n) || "PM".equals(n)) {
                // AM and PM are interchangeable in the template; the hour alone picks the word.
                sb.append(withCase(t.getHour() < 12 ? "AM" : "PM", e.text));
            } else if ("A.M.".equals(n) || "P.M.".equals(n)) {
                sb.append(withCase(t.getHour() < 12 ? "A.M." : "P.M.", e.text));
            }
        }
        return sb.toString();
    }

    private static String pad(long n, int width, boolean fill) {
        // There is no truncation, so a number wider than width prints in full.
        String s = Long.toString(n);
        if (!fill) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        for (int j = s.length(); j < width; j++) {
            sb.append('0');
        }
        return sb.append(s).toString();
    }

    /**
     * The word in the case of the element as written: all upper, all lower or capitalized.
     */
    private static String withCase(String word, String written) {
        // Whether the element is all upper case is judged by its second character. MON gives an
        // upper-case word, Mon leaves the capitalized word unchanged, and mon gives lower case.
        if (written.equals(written.toUpperCase(Locale.ROOT)) && written.length() > 1
            && Character.isUpperCase(written.charAt(1))) {
            return word.toUpperCase(Locale.ROOT);
        }
        if (Character.isLowerCase(written.charAt(0))) {
            return word.toLowerCase(Locale.ROOT);
        }
        return word;
    }

    /**
     * Reads a value written in this format into out, as a DATE, TIME or TIMESTAMP by the base
     * type the format was made for.
     */
    public void parseDate(String input, Value out) throws FunctionException {
        // Fields missing from the format keep these defaults. A date-only format therefore reads
        // midnight, and a time-only format reads 1970-01-01.
        int year = 1970;
        int month = 1;
        int day = 1;
        int hour = 0;
        int minute = 0;
        int second = 0;
        int nano = 0;
        boolean pm = false;
        boolean twelveHour = false;
        int p = 0;
        try {
            for (Element e : elements) {
                if (e.name == null) {
                    // In lenient mode a punctuation literal matches any run of non-alphanumeric
                    // characters, including an empty run. Otherwise a literal must match exactly,
                    // with case ignored.
                    if (lenient && e.text.trim().length() > 0 && !Character.isLetterOrDigit(e.text.charAt(0))) {
                        while (p < input.length() && !Character.isLetterOrDigit(input.charAt(p))) {
                            p++;
                        }
                    } else if (input.regionMatches(true, p, e.text, 0, e.text.length())) {
                        p += e.text.length();
                    } else {
                        throw mismatch(input);
                    }
                    continue;
                }
                String n = e.name;
                if ("FM".equals(n)) {
                    continue;
                }
                if ("MONTH".equals(n) || "MON".equals(n)) {
                    int found = -1;
                    // Tries each month's full name, then its first three letters; the first month
                    // that matches wins. March consumes 5 characters and Mar consumes 3.
                    for (int m = 0; m < 12 && found < 0; m++) {
                        String name = PADDED_MONTH_CAMEL_ARRAY[m].trim();
                        if (input.regionMatches(true, p, name, 0, name.length())) {
                            found = m;
                            p += name.length();
                        } else if (input.regionMatches(true, p, name, 0, 3)) {
                            found = m;
                            p += 3;
                        }
                    }
                    if (found < 0) {
                        throw mismatch(input);
                    }
                    month = found + 1;
                    continue;
                }
                if ("DAY".equals(n) || "DY".equals(n)) {
                    // Day names are not checked, only skipped as a run of letters.
                    while (p < input.length() && Character.isLetter(input.charAt(p))) {
                        p++;
                    }
                    continue;
                }
                if ("AM".equals(n) || "PM".equals(n) || "A.M.".equals(n) || "P.M.".equals(n)) {
                    twelveHour = true;
                    // A P at the cursor means afternoon. The cursor moves by the element's own
                    // length: 2 for AM, 4 for A.M.
                    pm = input.regionMatches(true, p, "P", 0, 1);
                    p += n.length();
                    continue;
                }
                // Maximum digits per element: n for FFn and 9 for FF, 5 for SSSSS, 3 for DDD and
                // YYY, 4 for YYYY and RRRR, 1 for D, Q and Y, and 2 for all others.
                int width = n.startsWith("FF") ? (n.length() == 2 ? 9 : n.charAt(2) - '0')
                    : "SSSSS".equals(n) ? 5 : "DDD".equals(n) || "YYY".equals(n) ? 3
                    : n.equals("YYYY") || n.equals("RRRR") ? 4 : n.equals("D") || n.equals("Q") || n.equals("Y") ? 1 : 2;
                int start = p;
                while (p < input.length() && p - start < width && Character.isDigit(input.charAt(p))) {
                    p++;
                }
                // Reading no digit is always an error. A short number is allowed only in lenient
                // mode or for FF and YYYY, so '5' for MM fails unless lenient.
                if (p == start || (!lenient && p - start < width && !n.startsWith("FF") && !"YYYY".equals(n))) {
                    throw mismatch(input);
                }
                // At most nine digits are taken, so parseInt cannot overflow.
                int v = Integer.parseInt(input.substring(start, p));
                if ("YYYY".equals(n) || "RRRR".equals(n)) {
                    // RRRR given one or two digits uses the RR century window: 49 gives 2049 and
                    // 50 gives 1950. Otherwise the number read is the year.
                    year = p - start <= 2 && "RRRR".equals(n) ? (v < 50 ? 2000 + v : 1900 + v) : v;
                } else if ("RR".equals(n)) {
                    year = v < 50 ? 2000 + v : 1900 + v;
                } else if ("YYY".equals(n) || "YY".equals(n) || "Y".equals(n)) {
                    int mod = (int) Math.pow(10, n.length());
                    // Puts the digits into the current year's decade, century or millennium. For
                    // example, YY 7 read in 2024 gives 2024 / 100 * 100 + 7 = 2007.
                    year = LocalDate.now().getYear() / mod * mod + v;
                } else if ("MM".equals(n)) {
                    month = v;
                } else if ("DD".equals(n)) {
                    day = v;
                } else if ("DDD".equals(n)) {
                    // Uses the year read so far, so the year element must come before DDD in the
                    // template or the default 1970 applies. A day number out of range throws and
                    // is reported as a mismatch.
                    LocalDate d = LocalDate.ofYearDay(year, v);
                    month = d.getMonthValue();
                    day = d.getDayOfMonth();
                } else if ("HH".equals(n) || "HH12".equals(n)) {
                    hour = v;
                    twelveHour = true;
                } else if ("HH24".equals(n)) {
                    hour = v;
                } else if ("MI".equals(n)) {
                    minute = v;
                } else if ("SS".equals(n)) {
                    second = v;
                } else if ("SSSSS".equals(n)) {
                    // Splits seconds since midnight: 3661 gives 01:01:01.
                    hour = v / 3600;
                    minute = v / 60 % 60;
                    second = v % 60;
                } else if (n.startsWith("FF")) {
                    // Scales by the digits actually read, so '5' under FF3 gives 500000000 ns.
                    nano = v * (int) Math.pow(10, 9 - (p - start));
                }
            }
            // Only whitespace may follow the last element.
            if (p < input.length() && input.substring(p).trim().length() > 0) {
                throw mismatch(input);
            }
            if (twelveHour) {
                // 12 AM becomes 0, 12 PM stays 12, and 3 PM becomes 15.
                hour = hour % 12 + (pm ? 12 : 0);
            }
            // Built for every kind of result, so java.time rejects bad values such as month 13 or
            // 30 February before out is written.
            LocalDateTime checked = LocalDateTime.of(year, month, day, hour, minute, second, nano);
            // 261 stores a date and 268 a time; any other base type stores a timestamp. The
            // timestamp keeps milliseconds in the Joda value and the full nanoseconds separately.
            if (baseType == 261) {
                out.setLocalDate(new org.joda.time.LocalDate(year, month, day));
            } else if (baseType == 268) {
                out.setTime(Time.valueOf(checked.toLocalTime()));
            } else {
                out.setLocalTimestamp(new org.joda.time.LocalDateTime(year, month, day, hour, minute, second, nano / 1000000));
                out.setNanoSeconds(nano);
            }
        } catch (java.time.DateTimeException e) {
            // Range errors from java.time get the same error code as a text mismatch for this base
            // type.
            throw new FunctionException(mismatchCode(), new Object[] {input}, e);
        }
    }

    private int mismatchCode() {
        // One error code per kind of result, chosen by base type in the same way as the output.
        return baseType == 261 ? 3953000 : baseType == 268 ? 3953010 : 3953020;
    }

    private FunctionException mismatch(String input) {
        return new FunctionException(mismatchCode(), new Object[] {input});
    }
}
