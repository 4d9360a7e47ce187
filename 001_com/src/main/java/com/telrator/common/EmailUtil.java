/*
 * Sends mail through JavaMail using SMTP settings read from server configuration, with helpers to
 * split an address list and to check whether mail is set up. sendMessage validates its arguments
 * and reads host and port. It fills in a configured sender when none is passed and adds STARTTLS
 * and a password authenticator when configuration asks for authentication. It then builds a plain
 * or multipart message and hands it to Transport.send. A missing host, sender or user name ends
 * the call with a log line, not an exception.
 */
package com.telrator.common;

import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.security.EncryptedString;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class EmailUtil {

	static Logger logger = Logger.getLogger("EmailUtil");

	// java mail API for message types
	public static final String MESSAGE_TEXT_PLAIN = "text/plain";
	public static final String MESSAGE_TEXT_HTML  = "text/html";

	/**
	 * parse a single string of addresses of the form  "addr1, addr2, addr3" and
	 * return an array of each address
	 * 
	 * @param addresses
	 *            comma (,) or semicolon (;) delimited e-mail addresses
	 */
	public static String[] parseDelimitedAddresses(String addresses) {
		if (addresses == null) {
			return null;
		}
		
		Vector addsList = new Vector();
		String[] adds;
		// Without any delimiter the whole string comes back as a one-element array, untrimmed;
		// otherwise it is split on both characters. For example, "a;b,,c" gives a, b and c because
		// StringTokenizer skips empty runs, while "a, ,b" keeps a blank middle entry, since the
		// space token trims to empty.
		if (addresses.indexOf(',') < 0 && addresses.indexOf(';') < 0) {
			adds = new String[] { addresses };
			
		} else {
			StringTokenizer st = new StringTokenizer(addresses, ",;");
			while (st.hasMoreTokens()) {
				String comp = st.nextToken().trim();
				addsList.addElement(comp);
			}
			adds = new String[addsList.size()];
			int ii = 0;
			for (Iterator tt = addsList.iterator(); tt.hasNext(); ii++) {
				adds[ii] = (String) tt.next();
			}
		}
		return adds;
	}

	
	/**
	 * Throws IllegalArgumentException before reading any configuration when to is null or empty or
	 * content or contentType is null; subject, replyTo, cc, bcc and attachments may be null.
	 */
	public static void sendMessage(String from,
			String replyTo,
			String[] to,
			String[] cc,
			String[] bcc,
			String subject,
			String content,
			String contentType,
			File[] attachments)
					throws AddressException, MessagingException {

		if ( to == null || to.length == 0 || content == null || contentType == null ) {
			logger.debug("sendEmailMessage: Message must have a recipient and some content!");
			throw new IllegalArgumentException("EmailUtil: to, content, and contentType must be non-null");
		}

		String smtphost = NewConfig.getString("/server/config/email/smtpHost");
		int smtpport = NewConfig.getInteger("/server/config/email/smtpPort");
		if(smtphost == null)
		{
			logger.debug("sendEmailMessage: No smtp server. Returning.");
			return;
		}
		
		// A caller's from is used as given; only a null one falls back to the configured address,
		// which is trimmed and must not be blank.
		if ( from == null ) {
			from = NewConfig.getString("/server/config/email/messageFromAddress");
			if (from == null) {
				logger.log("sendEmailMessage: No from address. Returning.");
				return;
			}

			from = from.trim();
			if(from.equals(""))
			{
				logger.log("sendEmailMessage: No from address. Returning.");
				return;
			}
		}
		
		Properties props = new Properties();
		props.put("mail.smtp.host", smtphost);
		// Stored as a String because Properties.getProperty returns null for values that are not
		// strings.
		props.put("mail.smtp.port", "" + smtpport);
		props.put("mail.transport.protocol", "smtp");

		
		Authenticator smtpAuthenticator = null;
		// See if the SMTP server requires authentication.
		boolean smtpAuthRequired = NewConfig.getBoolean("/server/config/email/smtpAuthRequired");
		// With authentication on, STARTTLS and SMTP auth are enabled together; otherwise the
		// session gets a null authenticator.
		if( smtpAuthRequired ){
			
			String smtpAuthUser = NewConfig.getString("/server/config/email/smtpAuthUserName");
			if (smtpAuthUser == null) {
				logger.debug("sendEmailMessage: No smtp server authentication user name specified. Returning.");
				return;
			}
			
			EncryptedString encryptedPassword = NewConfig.getPasswordString("/server/config/email/smtpAuthUserPassword");
			// A missing stored password leaves the empty string, so the user name is sent with an
			// empty password.
			String smtpAuthUserPassword = "";
			if (encryptedPassword != null) {
				smtpAuthUserPassword = encryptedPassword.getClearText();
			}
			
			props.put("mail.smtp.starttls.enable", "true");
			props.put("mail.smtp.auth", "true");
			
			smtpAuthenticator = new SMTPAuthenticator(smtpAuthUser, smtpAuthUserPassword); 
		}

		javax.mail.Session session = javax.mail.Session.getInstance(props, smtpAuthenticator);

		Message msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(from));
		msg.setSubject(subject);
		msg.setSentDate(new Date());

		if ( replyTo != null) {
			InternetAddress[] replyToAddrs = new InternetAddress[] { new InternetAddress(replyTo) };
			msg.setReplyTo(replyToAddrs);
		} 

		// An empty attachments array is treated like null, and the content becomes the whole
		// message body.
		if (attachments != null && attachments.length > 0 ) {

			msg.setContent( EmailUtil.createMultipartMessage(content, contentType, attachments) );
		
		} else {
	
			msg.setContent(content, contentType);	
		}
		
		
		// Each entry must hold one address; InternetAddress throws AddressException on bad syntax
		// before anything is sent, so split combined strings with parseDelimitedAddresses first.
		InternetAddress[] toAddrs  = new InternetAddress[to.length];
		for ( int ii=0; ii<to.length; ii++ )
		{
			toAddrs[ii] = new InternetAddress(to[ii]);	
		}
		msg.setRecipients(Message.RecipientType.TO, toAddrs);

		if ( cc != null )
		{
			InternetAddress[] ccAddrs  = new InternetAddress[cc.length];
			for ( int ii=0; ii<cc.length; ii++ )
			{
				ccAddrs[ii] = new InternetAddress(cc[ii]);	
			}
			msg.setRecipients(Message.RecipientType.CC, ccAddrs);
		}
		
		if ( bcc != null )
		{
			InternetAddress[] bccAddrs  = new InternetAddress[bcc.length];
			for ( int ii=0; ii<bcc.length; ii++ )
			{
				bccAddrs[ii] = new InternetAddress(bcc[ii]);	
			}
			msg.setRecipients(Message.RecipientType.BCC, bccAddrs);
		}
		
		Transport.send(msg);
	}

	
	/**
	 * The text part always comes first; each non-null file follows as an attachment named after
	 * the file, and null entries are skipped.
	 */
	private static Multipart createMultipartMessage(String content, String contentType, File[] attachments) throws MessagingException {
		
		MimeMultipart mp = new MimeMultipart();
		
		MimeBodyPart b1 = new MimeBodyPart();
		b1.setContent(content, contentType);
		mp.addBodyPart(b1);
		
		for ( int ii=0; ii<attachments.length; ii++ ) {
			
			File file = attachments[ii];
			if (file == null)
				continue;
			
			MimeBodyPart part = new MimeBodyPart();
			FileDataSource fds = new FileDataSource(file);
			part.setDataHandler(new DataHandler(fds));
			part.setFileName(file.getName());
			part.setDisposition(Part.ATTACHMENT);
			
			mp.addBodyPart(part);
		}

        return mp;
    }


	/**
	 * Can email be sent? A test of sorts adequate for simple validation.
	 */
	public static boolean isEmailConfigured() {
		// Unlike sendMessage, values that are blank after trimming count as missing; port and
		// authentication settings are not checked.
		String smtphost = NewConfig.getString("/server/config/email/smtpHost");
		String from = NewConfig.getString("/server/config/email/messageFromAddress");
		if (smtphost == null || from == null)
			return false;
		smtphost = smtphost.trim();
		from = from.trim();
		if (smtphost.length() == 0 || from.length() == 0)
			return false;
		return true;
	}

	/**
	 * Returns the same user name and clear-text password for every request JavaMail makes.
	 */
	private static class SMTPAuthenticator extends Authenticator {

		String smtpAuthUser;
		String smtpAuthUserPassword;
		public SMTPAuthenticator(String user, String password) {
			smtpAuthUser = user;
			smtpAuthUserPassword = password;
		}
		
		public PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(smtpAuthUser, smtpAuthUserPassword);
		}
	}
	
}
