/*
 * Stores, loads and pages through organisations using Blaze-Persistence entity views over a JPA
 * entity manager, and the class-level check requires ROLE_USER for its methods. save and update
 * both write the given view through the view manager inside a transaction and return that same
 * instance, while getById wraps the lookup in an Optional. list builds a criteria query from
 * optional filters and a fixed order, then applies a paginated view setting with a count query so
 * the result carries totals.
 */
package io.github.eldevex.snl.core.services;

import com.blazebit.persistence.CriteriaBuilder;
import com.blazebit.persistence.CriteriaBuilderFactory;
import com.blazebit.persistence.PaginatedCriteriaBuilder;
import com.blazebit.persistence.view.EntityViewManager;
import com.blazebit.persistence.view.EntityViewSetting;

import io.github.eldevex.snl.core.api.domain.Organisation;
import io.github.eldevex.snl.core.api.domain.Organisation.CreateView;
import io.github.eldevex.snl.core.api.domain.Organisation.ShortView;
import io.github.eldevex.snl.core.api.domain.Organisation.UpdateView;
import io.github.eldevex.snl.core.api.services.OrganisationService;
import io.github.eldevex.snl.core.api.services.util.PagedResult;

import jakarta.persistence.EntityManager;

import java.time.LocalDate;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@PreAuthorize("hasRole('ROLE_USER')")
public class OrganisationServiceImpl implements OrganisationService {

	private final EntityViewManager evm;

	private final EntityManager em;

	private final CriteriaBuilderFactory cbf;

	@Override
	@Transactional
	public CreateView save(CreateView value) {
		// The view manager writes the view's state, and the argument itself is returned, not a
		// reloaded copy.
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
		// A lookup that finds no row gives null, which becomes an empty Optional.
		return Optional.ofNullable(evm.find(em, CreateView.class, id));
	}

	@Override
	public PagedResult<ShortView> list(String keyword, String type, Boolean active, Boolean valid, int start,
			int pageSize) {
		// start arrives as a page index and becomes a row offset, so page 2 with size 20 starts at
		// row 40.
		start = pageSize * start;
		EntityViewSetting<ShortView, PaginatedCriteriaBuilder<ShortView>> settings = EntityViewSetting
				.create(ShortView.class, start, pageSize);

		CriteriaBuilder<ShortView> cb = cbf.create(em, ShortView.class).from(Organisation.class);

		if (StringUtils.isNotBlank(keyword)) {
			// The wildcards make this a substring search, like(false) makes it case-insensitive,
			// and with noEscape any % or _ in the keyword also acts as a wildcard.
			keyword = "%" + keyword + "%";
			cb.whereOr()
					.where("name").like(false).value(keyword).noEscape()
					.where("phone").like(false).value(keyword).noEscape()
					.where("email").like(false).value(keyword).noEscape()
					.endOr();
		}
		if (StringUtils.isNotBlank(type)) {
			cb.where("type").eq(type);
		}
		// A null flag leaves both active and inactive organisations in the result.
		if (active != null) {
			cb.where("active").eq(active);
		}

		// Valid means no validity date or one that has not passed yet
		if (Objects.equals(valid, true)) {
			// Runs only when valid is exactly true; null or false adds no validity filter.
			cb.whereOr()
					.where("validityDate").isNull()
					.where("validityDate").ge(LocalDate.now())
					.endOr();
		}

		// Sorting by id after name breaks ties between equal names, so pages neither repeat nor
		// skip rows.
		cb.orderByAsc("name").orderByAsc("id");

		PaginatedCriteriaBuilder<ShortView> query = evm.applySetting(settings, cb);
		// Without the count query, the total size and page count would not be filled in.
		query.withCountQuery(true);
		return new PagedResult<>(query.getResultList(), query.getResultList().getTotalSize(),
				query.getResultList().getTotalPages());
	}

	public OrganisationServiceImpl(final EntityViewManager evm, final EntityManager em,
			final CriteriaBuilderFactory cbf) {
		this.evm = evm;
		this.em = em;
		this.cbf = cbf;
	}

}
