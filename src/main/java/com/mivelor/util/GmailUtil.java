/*
 * Builds a two-part MIME e-mail, with text plus one JPEG attachment, and sends it through the
 * Gmail API. createEmailWithAttachment makes the message, and sendMessage serialises it and posts
 * it for the given user id.
 */
package com.mivelor.util;

import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Sends the motion alert e-mail through the Gmail API.
 */
public class GmailUtil {

    public static MimeMessage createEmailWithAttachment(String to, String from, String subject, String bodyText,
                                                        byte[] attachment, String attachmentName) throws MessagingException {
        // A default JavaMail session with empty properties is enough here, because the message is
        // only built and serialised, never sent over SMTP.
        MimeMessage email = new MimeMessage(Session.getDefaultInstance(new Properties(), null));
        email.setFrom(new InternetAddress(from));
        email.addRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(to));
        email.setSubject(subject);

        MimeBodyPart textPart = new MimeBodyPart();
        textPart.setText(bodyText);
        MimeBodyPart filePart = new MimeBodyPart();
        // The attachment is always labelled image/jpeg, whatever bytes are passed.
        filePart.setDataHandler(new DataHandler(new ByteArrayDataSource(attachment, "image/jpeg")));
        filePart.setFileName(attachmentName);

        // A default multipart is "mixed": the text part comes first as the body, then the picture
        // as an attachment.
        MimeMultipart multipart = new MimeMultipart();
        multipart.addBodyPart(textPart);
        multipart.addBodyPart(filePart);
        email.setContent(multipart);
        return email;
    }

    /**
     * Sends the message as the raw base64url form the Gmail API takes.
     */
    public static Message sendMessage(Gmail service, String userId, MimeMessage email) throws MessagingException, IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        email.writeTo(buffer);
        Message message = new Message();
        message.encodeRaw(buffer.toByteArray());
        // execute() is a blocking network call, so this must run off the main thread; API errors
        // surface as IOException.
        return service.users().messages().send(userId, message).execute();
    }
}
