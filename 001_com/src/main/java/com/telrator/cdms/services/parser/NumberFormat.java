/*
 * Compiles a template once, in parseTemplate, into flags and an integer-digit mask, then applies
 * it in both directions. parseNumericToString renders a number as text, and parseStringToNumeric
 * reads text back and checks it against the same digit counts. All fields are final, so an
 * instance does not change after it is built.
 */
package com.telrator.cdms.services.parser;

import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * A number format model such as 'FM$9,999.00MI': formats numbers as text (TO_CHAR) and reads
 * text written that way (TO_NUMBER). Elements: 9 (digit, blank when leading), 0 (digit), ',' or
 * G (group separator), '.' or D (decimal point), $ and L (currency), S (sign, leading or
 * trailing), MI (trailing minus), PR (negative in angle brackets), EEEE (scientific notation),
 * X (hexadecimal digit), FM (no padding).
 */
public class NumberFormat {

    private final String template;
    private final int integerDigits;
    private final int fractionDigits;
    private final boolean fillMode;
    private final boolean currency;
    private final boolean leadingSign;
    private final boolean trailingSign;
    private final boolean trailingMinus;
    private final boolean brackets;
    private final boolean scientific;
    private final int hexDigits;
    /**
     * The integer-part pattern of '9', '0' and ',' read before the decimal point, with G already
     * turned into ','.
     */
    private final String integerMask;

    private NumberFormat(String template, String integerMask, int fractionDigits, boolean fillMode, boolean currency,
                         boolean leadingSign, boolean trailingSign, boolean trailingMinus, boolean brackets,
                         boolean scientific, int hexDigits) {
        this.template = template;
        this.integerMask = integerMask;
        // Separators hold no digits, so '9,999' gives 4 integer digits.
        this.integerDigits = integerMask.replace(",", "").length();
        this.fractionDigits = fractionDigits;
        this.fillMode = fillMode;
        this.currency = currency;
        this.leadingSign = leadingSign;
        this.trailingSign = trailingSign;
        this.trailingMinus = trailingMinus;
        this.brackets = brackets;
        this.scientific = scientific;
        this.hexDigits = hexDigits;
    }

    public static NumberFormat parseTemplate(String template) throws FunctionException {
        String t = template.toUpperCase(Locale.ROOT);
        boolean fillMode = false;
        boolean currency = false;
        boolean leadingSign = false;
        boolean trailingSign = false;
        boolean trailingMinus = false;
        boolean brackets = false;
        boolean scientific = false;
        int hexDigits = 0;
        StringBuilder integerMask = new StringBuilder();
        int fractionDigits = 0;
        boolean inFraction = false;
        int j = 0;
        while (j < t.length()) {
            char c = t.charAt(j);
            // FM is accepted anywhere, but MI and PR only as the last two characters, so 'MI9' is
            // rejected on its M.
            if (t.startsWith("FM", j)) {
                fillMode = true;
                j += 2;
            } else if (t.startsWith("MI", j) && j + 2 == t.length()) {
                trailingMinus = true;
                j += 2;
            } else if (t.startsWith("PR", j) && j + 2 == t.length()) {
                brackets = true;
                j += 2;
            } else if (t.startsWith("EEEE", j)) {
                scientific = true;
                j += 4;
            } else if (c == 'S') {
                // A leading S must be first or directly after a leading FM, and a trailing S must
                // be the last character; any other S is rejected.
                if (j == 0 || (j == 2 && fillMode)) {
                    leadingSign = true;
                } else if (j == t.length() - 1) {
                    trailingSign = true;
                } else {
                    throw new FunctionException(3953130, new Object[] {template});
                }
                j++;
            } else if (c == '$' || c == 'L') {
                currency = true;
                j++;
            } else if (c == 'X') {
                hexDigits++;
                j++;
            } else if (c == '9' || c == '0') {
                if (inFraction) {
                    fractionDigits++;
                } else {
                    integerMask.append(c);
                }
                j++;
            } else if ((c == ',' || c == 'G') && !inFraction) {
                integerMask.append(',');
                j++;
            } else if ((c == '.' || c == 'D') && !inFraction) {
                inFraction = true;
                j++;
            } else {
                throw new FunctionException(3953130, new Object[] {template});
            }
        }
        return new NumberFormat(template, integerMask.toString(), fractionDigits, fillMode, currency, leadingSign,
            trailingSign, trailingMinus, brackets, scientific, hexDigits);
    }

    /**
     * Writes the number in this format (TO_CHAR); a number that does not fit gives '#'s.
     */
    public void parseNumericToString(Value in, Value out) {
        BigDecimal n = in.getBigDecimal();
        String s;
        if (hexDigits > 0) {
            String hex = n.setScale(0, RoundingMode.HALF_UP).toBigInteger().toString(16).toUpperCase(Locale.ROOT);
            // Negative input, or more hex digits than X's, gives hexDigits '#'s; otherwise the
            // result is left-padded with spaces to that width unless in fill mode, so 255 under
            // 'XXXX' gives '  FF'.
            s = n.signum() < 0 || hex.length() > hexDigits ? overflow(hexDigits) : (fillMode ? hex : String.format("%" + hexDigits + "s", hex));
            out.setString(s);
            return;
        }
        if (scientific) {
            s = String.format(Locale.ROOT, "%." + fractionDigits + "E", n.abs());
            // Pads a one-digit exponent to two digits, so E+5 becomes E+05.
            s = s.replaceFirst("E([+-])(\\d)$", "E$10$2");
        } else {
            BigDecimal abs = n.abs().setScale(fractionDigits, RoundingMode.HALF_UP);
            String digits = abs.toBigInteger().toString();
            if ("0".equals(digits) && integerMask.indexOf('0') < 0 && fractionDigits > 0) {
                // Oracle writes .5, not 0.5, unless the format asks for a zero
                digits = "";
            }
            // Too many integer digits give one more '#' than the template length, so 12345 under
            // '9,999' yields six '#'s.
            if (digits.length() > integerDigits) {
                out.setString(overflow(template.length() + 1));
                return;
            }
            StringBuilder integer = new StringBuilder();
            int d = digits.length() - 1;
            // Walks the mask right to left, taking digits from the right; past the digits, a
            // position prints '0' or ',' when forced, otherwise a space, which fill mode drops.
            // 1234.5 under '9,999.00' gives '1,234', and 5 under '0999' gives '0005'.
            for (int j = integerMask.length() - 1; j >= 0; j--) {
                // True when a '0' appears at or left of position j; zeros and separators then
                // print from there even after the digits run out.
                boolean zeroForced = integerMask.substring(0, j + 1).indexOf('0') >= 0;
                if (d >= 0 && integerMask.charAt(j) != ',') {
                    integer.insert(0, digits.charAt(d--));
                } else if (d >= 0 || zeroForced) {
                    integer.insert(0, integerMask.charAt(j) == ',' ? ',' : '0');
                } else if (!fillMode) {
                    integer.insert(0, ' ');
                }
            }
            s = integer.toString();
            if (fractionDigits > 0) {
                String f = abs.toPlainString();
                s = s + "." + f.substring(f.indexOf('.') + 1);
            }
        }
        if (currency) {
            // Currency drops the padding and always prints '$', whether the template used $ or L.
            s = "$" + s.trim();
        }
        boolean negative = n.signum() < 0;
        if (leadingSign) {
            s = (negative ? "-" : "+") + s.trim();
        } else if (trailingSign) {
            s = s + (negative ? "-" : "+");
        } else if (trailingMinus) {
            // Outside fill mode a positive value gets a trailing space, so it takes as many
            // characters as the negative form; -1234.5 under 'FM$9,999.00MI' gives '$1,234.50-'.
            s = s + (negative ? "-" : fillMode ? "" : " ");
        } else if (brackets) {
            s = negative ? "<" + s.trim() + ">" : (fillMode ? s : " " + s + " ");
        } else {
            // Outside fill mode, the '-' or a space goes right before the first non-blank
            // character, so 1234.5 under '9,999.00' prints ' 1,234.50'.
            s = fillMode ? (negative ? "-" : "") + s.trim() : s.replaceFirst("^( *)", "$1" + (negative ? "-" : " "));
        }
        out.setString(fillMode ? s.trim() : s);
    }

    private static String overflow(int n) {
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < n; j++) {
            sb.append('#');
        }
        return sb.toString();
    }

    /**
     * Reads text written in this format (TO_NUMBER) into out.
     */
    public void parseStringToNumeric(Value in, Value out) throws FunctionException {
        String s = in.toString().trim();
        boolean negative = false;
        if (brackets && s.startsWith("<") && s.endsWith(">")) {
            negative = true;
            s = s.substring(1, s.length() - 1);
        }
        // Trailing sign characters are taken off first; a leading '-' or '+' found afterwards then
        // decides the sign.
        if (s.endsWith("-") && (trailingMinus || trailingSign)) {
            negative = true;
            s = s.substring(0, s.length() - 1);
        } else if (s.endsWith("+") && trailingSign) {
            s = s.substring(0, s.length() - 1);
        }
        if (s.startsWith("-") || s.startsWith("+")) {
            negative = s.startsWith("-");
            s = s.substring(1);
        }
        if (s.startsWith("$") && currency) {
            s = s.substring(1);
        }
        // Separators are removed wherever they occur, so '1,2,34' reads as 1234.
        s = s.replace(",", "").trim();
        try {
            BigDecimal n = hexDigits > 0 ? new BigDecimal(new BigInteger(s, 16)) : new BigDecimal(s);
            // The digit-count check is skipped for EEEE and X formats. Otherwise 12345 against
            // '9,999' fails with 5 integer digits (precision minus scale), and 1.234 against
            // '9.99' fails on scale 3.
            if (!scientific && hexDigits == 0 && (n.precision() - n.scale() > integerDigits || n.scale() > fractionDigits)) {
                throw new FunctionException(3953120, new Object[] {in, template});
            }
            out.setBigDecimal(negative ? n.negate() : n);
        } catch (NumberFormatException e) {
            throw new FunctionException(3953120, new Object[] {in, template}, e);
        }
    }
}
