/*
 * Calls OrganisationService directly under a mock user with role USER. It saves organisations as
 * entity views and reads them back by id and through filtered, paged lists. The tests do not roll
 * back, so each one uses its own name prefix, and its keyword matches only its own rows. The last
 * test swaps the role to show the service refuses other roles.
 */
package io.github.eldevex.snl.core;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.blazebit.persistence.view.EntityViewManager;

import io.github.eldevex.snl.core.api.domain.Organisation;
import io.github.eldevex.snl.core.api.services.OrganisationService;
import io.github.eldevex.snl.core.api.services.util.PagedResult;

import java.time.LocalDate;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.test.context.support.WithMockUser;

/**
 * J7: organisations through the OrganisationService that plugins call.
 */
@WithMockUser(roles = "USER")
class OrganisationServiceTest extends ApiTest {

  @Autowired
  private OrganisationService organisationService;

  @Autowired
  private EntityViewManager evm;

  /**
   * The email is the name with spaces turned into dots, so "J7.L Gamma" gets the local part
   * J7.L.Gamma, which the email keyword check later matches.
   */
  private Organisation.CreateView save(String name, String type, LocalDate validityDate) {
    Organisation.CreateView organisation = evm.create(Organisation.CreateView.class);
    organisation.setName(name);
    organisation.setType(type);
    organisation.setEmail(name.replace(' ', '.') + "@example.org");
    organisation.setPhone("555");
    organisation.setValidityDate(validityDate);
    organisation.setActive(true);
    return organisationService.save(organisation);
  }

  private PagedResult<Organisation.ShortView> list(String keyword, String type, Boolean valid, int page, int size) {
    // The third argument, the active filter, is left null here; the activity test passes it
    // directly.
    return organisationService.list(keyword, type, null, valid, page, size);
  }

  @Test
  void organisationsAreSavedUpdatedReadAndListed() {
    UUID id = save("J7 Alpha", "HOSPITAL", null).getId();
    // Changes go through an update view referenced by id, not through the create view that save
    // returned.
    Organisation.UpdateView update = evm.getReference(Organisation.UpdateView.class, id);
    update.setName("J7 Alpha Two");
    organisationService.update(update);

    assertThat(organisationService.getById(id).map(Organisation.CreateView::getName)).contains("J7 Alpha Two");
    assertThat(organisationService.getById(UUID.randomUUID())).isEmpty();
    // The lower-case keyword still finds the mixed-case name, so keyword matching ignores case.
    assertThat(list("alpha two", null, null, 0, 10).data()).extracting(Organisation.ShortView::getId).containsExactly(id);
  }

  @Test
  void listsFilterByKeywordTypeAndValidityInPages() {
    save("J7.L Beta", "HOSPITAL", LocalDate.now().minusDays(1));
    save("J7.L Gamma", "CLINIC", LocalDate.now().plusDays(1));
    save("J7.L Delta", "HOSPITAL", null);

    // Type HOSPITAL keeps Beta and Delta, listed by name.
    assertThat(list("j7.l", "HOSPITAL", null, 0, 10).data()).extracting(Organisation.ShortView::getName)
        .containsExactly("J7.L Beta", "J7.L Delta");
    // Beta's date, yesterday, drops it, while Gamma's date, tomorrow, and Delta's missing date
    // keep them.
    assertThat(list("j7.l", null, true, 0, 10).data()).extracting(Organisation.ShortView::getName)
        .containsExactly("J7.L Delta", "J7.L Gamma");
    assertThat(list("J7.L.Gamma@", null, null, 0, 10).data()).hasSize(1);
    // Pages count from 0 and the names sort Beta, Delta, Gamma, so page 1 of size 2 holds only
    // Gamma. The totals still cover all three rows, which gives two pages.
    PagedResult<Organisation.ShortView> page = list("j7.l", null, null, 1, 2);
    assertThat(page.data()).extracting(Organisation.ShortView::getName).containsExactly("J7.L Gamma");
    assertThat(page.totalSize()).isEqualTo(3);
    assertThat(page.totalPages()).isEqualTo(2);
  }

  @Test
  void listsOnlyOrganisationsOfTheAskedActivity() {
    save("J7-A Open", null, null);
    Organisation.UpdateView closed = evm.getReference(Organisation.UpdateView.class, save("J7-A Closed", null, null).getId());
    closed.setActive(false);
    organisationService.update(closed);

    assertThat(organisationService.list("j7-a", null, true, null, 0, 10).data())
        .extracting(Organisation.ShortView::getName).containsExactly("J7-A Open");
    assertThat(organisationService.list("j7-a", null, false, null, 0, 10).data())
        .extracting(Organisation.ShortView::getName).containsExactly("J7-A Closed");
  }

  @Test
  @WithMockUser(roles = "GUEST")
  void needsTheUserRole() {
    // The GUEST role on this method overrides the class-level USER role, and the call is refused
    // with AccessDeniedException.
    assertThatThrownBy(() -> list(null, null, null, 0, 10)).isInstanceOf(AccessDeniedException.class);
  }
}
