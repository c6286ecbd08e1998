/*
 * Stores, loads and pages through persons in the same way as the organisation service, with
 * ROLE_USER required. list searches the name parts, email and phone, and it filters on the active
 * flag through the view setting rather than a where clause, with active persons as the default.
 */
package io.github.eldevex.snl.core.services;

import com.blazebit.persistence.CriteriaBuilder;
import com.blazebit.persistence.CriteriaBuilderFactory;
import com.blazebit.persistence.PaginatedCriteriaBuilder;
import com.blazebit.persistence.view.EntityViewManager;
import com.blazebit.persistence.view.EntityViewSetting;

import io.github.eldevex.snl.core.api.domain.Person;
import io.github.eldevex.snl.core.api.domain.Person.CreateView;
import io.github.eldevex.snl.core.api.domain.Person.UpdateView;
import io.github.eldevex.snl.core.api.domain.Person.View;
import io.github.eldevex.snl.core.api.services.PersonService;
import io.github.eldevex.snl.core.api.services.util.PagedResult;

import jakarta.persistence.EntityManager;

import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@PreAuthorize("hasRole('ROLE_USER')")
public class PersonServiceImpl implements PersonService {

	private final EntityViewManager evm;

	private final EntityManager em;

	private final CriteriaBuilderFactory cbf;

	@Override
	@Transactional
	public CreateView save(CreateView value) {
		evm.save(em, value);
		return value;
	}

	@Override
	@Transactional
	public CreateView update(UpdateView value) {
		evm.save(em, value);
		return value;
	}

	@Override
	public Optional<CreateView> getById(UUID id) {
		return Optional.ofNullable(evm.find(em, CreateView.class, id));
	}

	@Override
	public PagedResult<View> list(String keyword, Boolean active, int start, int pageSize) {
		// The page index becomes a row offset, so page 3 with size 10 starts at row 30.
		start = pageSize * start;
		EntityViewSetting<View, PaginatedCriteriaBuilder<View>> settings = EntityViewSetting.create(View.class, start,
				pageSize);

		// The builder is rooted on the entity, and the View mapping is only applied later by
		// applySetting.
		CriteriaBuilder<Person> cb = cbf.create(em, Person.class).from(Person.class);

		if (StringUtils.isNotBlank(keyword)) {
			keyword = "%" + keyword + "%";
			// A person matches if any of the names, the email or the phone contains the keyword.
			cb.whereOr()
					.where("name.givenName").like(false).value(keyword).noEscape()
					.where("name.familyName").like(false).value(keyword).noEscape()
					.where("name.middleName").like(false).value(keyword).noEscape()
					.where("email").like(false).value(keyword).noEscape()
					.where("phone").like(false).value(keyword).noEscape()
					.endOr();
		}
		// Only active persons unless stated otherwise
		if (active == null) {
			// A null flag lists only active persons, while passing false lists inactive ones.
			active = true;
		}

		// id follows name as a tiebreaker so that page boundaries stay stable.
		cb.orderByAsc("name").orderByAsc("id");

		// The attribute filter is held in the setting and takes effect only when the setting is
		// applied below, so it must be added before that call.
		settings.addAttributeFilter("active", active);

		PaginatedCriteriaBuilder<View> query = evm.applySetting(settings, cb);

		// The count query supplies the total size and page count passed to the result.
		query.withCountQuery(true);
		return new PagedResult<>(query.getResultList(), query.getResultList().getTotalSize(),
				query.getResultList().getTotalPages());
	}

	public PersonServiceImpl(final EntityViewManager evm, final EntityManager em, final CriteriaBuilderFactory cbf) {
		this.evm = evm;
		this.em = em;
		this.cbf = cbf;
	}
}
