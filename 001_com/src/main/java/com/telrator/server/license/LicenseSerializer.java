/*
 * Writes one CswLicense as a "license" XML element through XmlWriter, with its children in a fixed
 * order: id, product, version, creationDate, activationDate, duration, expirationDate, type,
 * restriction, owner, valid, encryptionStrength. Timestamps held as yyyyMMdd strings, or
 * dd-MMM-yyyy for expirations, are turned into calendars and encoded with XsdCoder. Null values
 * are replaced by defaults, so only activationDate and expirationDate can be left out.
 */
package com.telrator.server.license;

import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.xsd.XsdCoder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Utility methods to help license serializing.
 *
 * 
 */
public class LicenseSerializer
{
    /**
     * Serialize an XML license for output
     *
     * @param NAMESPACE
     * 			XML namespace to use
     * @param writer
     * 			Writer for the xml output.
     * @param license
     * 			The CompositeFlexLicense or CompositeLicense
     * @param isValid
     * 			true if license is valid
     *
     * @throws XmlException
     */
    public static void seralizeLicense(String NAMESPACE, XmlWriter writer, CswLicense license, boolean isValid) throws XmlException
    {
        writer.writeStartElement("license" , NAMESPACE);
        writer.writeElement("id" 				, NAMESPACE, license.getEncryptedLicense());
        writer.writeElement("product" 			, NAMESPACE, license.getComponentName());
        writer.writeElement("version" 			, NAMESPACE, license.getComponentVersion());

        Calendar c = null;
        // Creation timestamp is read as yyyyMMdd: characters 0–3 are the year, 4–5 the month, and
        // 6–7 the day.
        String   s = license.getCreationTimestamp();
        if (s != null) {
            int yr   = Integer.parseInt(s.substring(0, 4));
            // Calendar months count from zero, so month text "03" becomes 2.
            int mth  = Integer.parseInt(s.substring(4, 6)) - 1;
            int day  = Integer.parseInt(s.substring(6, 8));
            c   = new GregorianCalendar(yr, mth, day);
            writer.writeElement("creationDate"	, NAMESPACE, XsdCoder.encodeDateTime(c));
        }
        else
            writer.writeElement("creationDate"	, NAMESPACE, XsdCoder.encodeDateTime(new GregorianCalendar()));

        // The activation calendar is kept because a trial license without an expiration derives
        // its expiration from it further down.
        Calendar activation = null;
        c = null;
        s = license.getActivationTimestamp();
        if (s != null) {
            int yr   = Integer.parseInt(s.substring(0, 4));
            int mth  = Integer.parseInt(s.substring(4, 6)) - 1;
            int day  = Integer.parseInt(s.substring(6, 8));
            c   = new GregorianCalendar(yr, mth, day);
            activation = c;
            writer.writeElement("activationDate", NAMESPACE, XsdCoder.encodeDateTime(c));
        }

        // A null duration is written as "0", the keyword "forever" as "-1", and any other text
        // unchanged.
        String duration = license.getDuration();
        if (duration == null)
            writer.writeElement("duration"   , NAMESPACE, "0");
        else
            writer.writeElement("duration"   , NAMESPACE, duration.equals(LicenseConstants.KEYWORD_IGNORE_DURATION) ? "-1" : duration);

        c = null;
        String   s2 = license.getExpiration();
        // A null, empty or "never" expiration falls through to the trial branch;
        // CompositeFlexLicense stores permanent licenses as "never".
        if (s2 != null && s2.length() > 0 && !s2.equalsIgnoreCase("never")) {
            try {
                // Tries the dd-MMM-yyyy form first; if parsing fails, the catch block reads the
                // text as yyyyMMdd instead.
                writer.writeElement("expirationDate", NAMESPACE, XsdCoder.encodeDateTime(new SimpleDateFormat("dd-MMM-yyyy").parse(s2)));
            }
            catch (ParseException e) {
                int yr  = Integer.parseInt(s2.substring(0, 4));
                int mth  = Integer.parseInt(s2.substring(4, 6)) - 1;
                int day  = Integer.parseInt(s2.substring(6, 8));
                c   = new GregorianCalendar(yr, mth, day);
                writer.writeElement("expirationDate", NAMESPACE, XsdCoder.encodeDateTime(c));
            }
        } else if (LicenseManager.TYPE_TRIAL.equalsIgnoreCase(license.getType())) {
			// Only applies when an activation date exists and the duration starts with a digit.
			// For example, a duration of "30" writes the activation date plus 30 days. Other
			// licenses with no expiration get no expirationDate element.
			if (activation != null && Character.isDigit(duration.charAt(0))) {
				// trial expiration is the activation date plus the duration in days
				int days = Integer.parseInt(license.getDuration());
				// This changes the activation calendar in place; it is not used again afterwards.
				activation.add(Calendar.DAY_OF_YEAR, days);
				writer.writeElement("expirationDate", NAMESPACE, XsdCoder.encodeDateTime(activation));
			}
        }

        // A null type is written as "0", the value of LicenseManager.TYPE_UNRESTRICTED.
        if (license.getType() == null)
            writer.writeElement("type" 				, NAMESPACE, "0");
        else
            writer.writeElement("type" 				, NAMESPACE, license.getType());
        
        // The restriction element is always written as "temp", whatever the license holds.
        writer.writeElement("restriction"               , NAMESPACE, "temp");

        if (license.getOwner() == null)
            writer.writeElement("owner"              , NAMESPACE, "");
        else
            writer.writeElement("owner"              , NAMESPACE, license.getOwner());

        writer.writeElement("valid" 			, NAMESPACE, Boolean.toString(isValid));

        // A missing strength is written as the literal text "null", not left empty.
        if (license.getEncryptionStrength() == null)
            writer.writeElement("encryptionStrength", NAMESPACE, "null");
        else
            writer.writeElement("encryptionStrength", NAMESPACE, license.getEncryptionStrength());

        writer.writeEndElement("license" , NAMESPACE);
    }
}
