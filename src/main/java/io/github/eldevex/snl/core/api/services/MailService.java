package io.github.eldevex.snl.core.api.services;

import org.springframework.mail.javamail.MimeMessageHelper;

/**
 * Sends mail through the SMTP server of the CORE.SYSTEM.CONFIGURATION.MAIL configuration.
 */
public interface MailService {

  /**
   * isMultipart must be true for a message with attachments.
   */
  void sendEmail(String from, String to, String subject, String content, boolean isMultipart, boolean isHtml);

  void sendEmail(MimeMessageHelper message);

  /**
   * MimeMessageHelper refuses attachments unless created in multipart mode.
   */
  MimeMessageHelper getMimeMessageHelper(boolean isMultipart);
}
