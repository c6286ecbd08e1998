/*
 * Runs a local SMTP server on a free port with one account and, before each test, rewrites the
 * mail configuration to point at it. Tests send through MailService, both directly and with a
 * prepared MimeMessageHelper, then read what the server received. The last test points at a port
 * with no server to check that send failures are not thrown.
 */
package io.github.eldevex.snl.core;

import static org.assertj.core.api.Assertions.assertThat;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import io.github.eldevex.snl.core.api.domain.Configuration;
import io.github.eldevex.snl.core.api.services.MailService;
import io.github.eldevex.snl.core.repositories.ConfigurationRepository;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.javamail.MimeMessageHelper;

/**
 * J9: mail through the MailService that plugins call, to a local SMTP server on a free port.
 */
class MailServiceTest extends ApiTest {

  /**
   * The account's user name and password match the ones configureMail stores, so the service can
   * log in.
   */
  @RegisterExtension
  static final GreenMailExtension SMTP = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())
      .withConfiguration(GreenMailConfiguration.aConfig().withUser("mailer", "secret"));

  @Autowired
  private MailService mailService;

  @Autowired
  private ConfigurationRepository configurationRepository;

  /**
   * Deleting every configuration in the mail category first leaves exactly one. A later call, like
   * the one in the failing-send test, therefore replaces the settings rather than adding a second
   * set.
   */
  private void configureMail(int port) {
    configurationRepository.deleteAll(configurationRepository.findAll().stream()
        .filter(c -> "CORE.SYSTEM.CONFIGURATION.MAIL".equals(c.getCategory())).toList());
    Configuration configuration = new Configuration();
    configuration.setCategory("CORE.SYSTEM.CONFIGURATION.MAIL");
    // Each pair becomes one key-value entry of the single configuration.
    for (String[] entry : new String[][] {{"MAIL.HOST", "localhost"}, {"MAIL.PORT", String.valueOf(port)},
        {"MAIL.USERNAME", "mailer"}, {"MAIL.PASSWORD", "secret"}}) {
      Configuration.Data data = new Configuration.Data();
      data.setKey(entry[0]);
      data.setValue(entry[1]);
      configuration.getData().add(data);
    }
    configurationRepository.save(configuration);
  }

  @BeforeEach
  void pointAtTheLocalServer() {
    configureMail(SMTP.getSmtp().getPort());
  }

  @Test
  void aMessageArrivesWithItsSubjectBodySenderAndRecipient() throws Exception {
    mailService.sendEmail("from@example.org", "to@example.org", "Hello", "Plain body", false, false);

    // Waits up to five seconds for one message to arrive; false fails the test.
    assertThat(SMTP.waitForIncomingEmail(5000, 1)).isTrue();
    MimeMessage message = SMTP.getReceivedMessages()[0];
    assertThat(message.getSubject()).isEqualTo("Hello");
    assertThat(GreenMailUtil.getBody(message)).isEqualTo("Plain body");
    assertThat(message.getFrom()[0].toString()).isEqualTo("from@example.org");
    assertThat(message.getAllRecipients()[0].toString()).isEqualTo("to@example.org");
  }

  @Test
  void htmlAndMultipartMessagesArrive() throws Exception {
    // With both flags true the message is expected to carry an HTML part.
    mailService.sendEmail("from@example.org", "to@example.org", "Html", "<b>bold</b>", true, true);
    MimeMessageHelper helper = mailService.getMimeMessageHelper(true);
    helper.setFrom("from@example.org");
    helper.setTo("other@example.org");
    helper.setSubject("Prepared");
    helper.setText("<i>prepared</i>", true);
    mailService.sendEmail(helper);

    assertThat(SMTP.waitForIncomingEmail(5000, 2)).isTrue();
    MimeMessage[] messages = SMTP.getReceivedMessages();
    // Subjects are checked in send order: the direct send first, the prepared helper second.
    assertThat(messages).extracting(MimeMessage::getSubject).containsExactly("Html", "Prepared");
    assertThat(GreenMailUtil.getWholeMessage(messages[0])).contains("<b>bold</b>", "text/html");
    assertThat(GreenMailUtil.getWholeMessage(messages[1])).contains("<i>prepared</i>");
  }

  @Test
  void aFailedSendIsNotThrown() {
    // Replaces the settings from the BeforeEach step with port 1, where the local server does not
    // listen.
    configureMail(1);

    mailService.sendEmail("from@example.org", "to@example.org", "Lost", "body", false, false);
    // A helper with no sender, recipient or subject is sent as well. The test passes only if
    // neither call throws and nothing arrives.
    mailService.sendEmail(mailService.getMimeMessageHelper(false));

    assertThat(SMTP.getReceivedMessages()).isEmpty();
  }
}
