/*
 * Sends mail through a JavaMailSender that is rebuilt from the mail configuration entries on every
 * call, so each send or message creation reads the current settings. The six-argument sendEmail
 * builds a UTF-8 message itself, while other callers take a helper from getMimeMessageHelper, fill
 * it and hand it back to the one-argument sendEmail. Send failures are logged at warn level and
 * not rethrown, so callers get no signal that a message was lost.
 */
package io.github.eldevex.snl.core.services;

import io.github.eldevex.snl.core.api.services.ConfigurationService;
import io.github.eldevex.snl.core.api.services.MailService;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mail.MailException;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class MailServiceImpl implements MailService {

    private static final Logger LOG = LoggerFactory.getLogger(MailServiceImpl.class);

    private final ConfigurationService configurationService;

    @Override
    public void sendEmail(final String from, final String to, final String subject, final String content, final boolean isMultipart, final boolean isHtml) {
        // Logs the full message content at debug level, so bodies appear in logs whenever debug is
        // on.
        LOG.debug("Send email[multipart '{}' and html '{}'] to '{}' with subject '{}' and content={}",
                isMultipart, isHtml, to, subject, content);

        final JavaMailSender javaMailSender = getJavaMailSender();

        final MimeMessage mimeMessage = javaMailSender.createMimeMessage();

        try {
            // With isMultipart true the helper sets up a multipart structure for attachments or
            // inline parts; this constructor can throw MessagingException, caught below.
            final MimeMessageHelper message = new MimeMessageHelper(mimeMessage,
                    isMultipart, StandardCharsets.UTF_8.name());

            message.setTo(to);
            message.setFrom(from);
            message.setSubject(subject);
            // isHtml selects text/html over text/plain for the body.
            message.setText(content, isHtml);

            javaMailSender.send(mimeMessage);
            LOG.debug("Sent email to User '{}'", to);
        } catch (final MailException | MessagingException e) {
            // Both the checked MessagingException and the runtime MailException end here, so the
            // method returns normally even when nothing was sent.
            LOG.warn("Email could not be sent to user '{}'", to, e);
        }
    }

    @Override
    public void sendEmail(final MimeMessageHelper message) {
        Assert.notNull(message, "Message cannot be null");
        final MimeMessage mimeMessage = message.getMimeMessage();
        try {
            // Only MailException is caught; any other runtime failure from sending propagates to
            // the caller.
            getJavaMailSender().send(mimeMessage);
        } catch (final MailException e) {
            try {
                // Reading the recipients can itself throw; the send failure is then logged without
                // them.
                LOG.warn("Email could not be sent to user '{}'", mimeMessage.getAllRecipients(), e);
            } catch (final MessagingException ignored) {
                LOG.warn("Email could not be sent", e);
            }
        }
    }

    @Override
    public MimeMessageHelper getMimeMessageHelper(final boolean isMultipart) {
        final MimeMessage mimeMessage = getJavaMailSender().createMimeMessage();
        try {
            return new MimeMessageHelper(mimeMessage,
                    isMultipart, StandardCharsets.UTF_8.name());
        } catch (MessagingException messagingException) {
            // Wrapped in an unchecked RuntimeException, so callers of this method never see a
            // MessagingException directly.
            throw new RuntimeException(messagingException);
        }
    }


    /**
     * Builds a mail sender from the mail settings held by the configuration service.
     *
     * @return configured {@link JavaMailSender}
     */
    private JavaMailSender getJavaMailSender() {
        // Each setting falls back to a default when absent: host localhost, username and password
        // admin, protocol smtp.
        final String host = configurationService.getValueAsStringForKey("CORE.SYSTEM.CONFIGURATION.MAIL", "MAIL.HOST").orElse("localhost");
        // The numeric value is truncated to int, so a stored 587.0 gives port 587, and 25.0 is
        // used when the key is missing.
        final int port = configurationService.getValueAsNumericForKey("CORE.SYSTEM.CONFIGURATION.MAIL", "MAIL.PORT").orElse(25.0).intValue();
        final String username = configurationService.getValueAsStringForKey("CORE.SYSTEM.CONFIGURATION.MAIL", "MAIL.USERNAME").orElse("admin");
        final String password = configurationService.getValueAsStringForKey("CORE.SYSTEM.CONFIGURATION.MAIL", "MAIL.PASSWORD").orElse("admin");
        final String protocol = configurationService.getValueAsStringForKey("CORE.SYSTEM.CONFIGURATION.MAIL", "MAIL.PROTOCOL").orElse("smtp");
        // These three flags stay Optional so that a missing key adds no property and the JavaMail
        // default applies; the STARTTLS flags are stored as the strings true or false.
        final Optional<Boolean> starttlsEnabled = configurationService.getValueAsBooleanForKey("CORE.SYSTEM.CONFIGURATION.MAIL", "MAIL.STARTTLS_ENABLED");
        final Optional<Boolean> starttlsRequired = configurationService.getValueAsBooleanForKey("CORE.SYSTEM.CONFIGURATION.MAIL", "MAIL.STARTTLS_REQUIRED");
        final Optional<Boolean> debug = configurationService.getValueAsBooleanForKey("CORE.SYSTEM.CONFIGURATION.MAIL", "MAIL.ENABLE_DEBUG");

        // A fresh sender per call means a changed setting takes effect on the next message without
        // a restart.
        final JavaMailSenderImpl sender = new JavaMailSenderImpl();

        sender.setHost(host);
        sender.setPort(port);
        sender.setUsername(username);
        sender.setPassword(password);

        final Properties props = sender.getJavaMailProperties();
        props.put("mail.transport.protocol", protocol);
        // StringUtils.equals is null-safe and case-sensitive, so only the exact value smtps turns
        // on mail.smtp.auth.
        if (StringUtils.equals(protocol, "smtps")) {
            props.put("mail.smtp.auth", "true");
        }

        starttlsEnabled.ifPresent(enabled -> props.put("mail.smtp.starttls.enable", enabled.toString()));
        starttlsRequired.ifPresent(required -> props.put("mail.smtp.starttls.required", required.toString()));

        debug.ifPresent(enabled -> props.put("mail.debug", enabled));

        return sender;

    }

    public MailServiceImpl(final ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }
}
