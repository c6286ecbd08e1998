/*
 * Looks up an exposed component by its UUID name and returns it mapped to its entity view. The
 * query is a Blaze-Persistence criteria query on the injected entity manager, with the view
 * settings applied when it runs.
 */
package io.github.eldevex.snl.core.services;

import com.blazebit.persistence.CriteriaBuilder;
import com.blazebit.persistence.CriteriaBuilderFactory;
import com.blazebit.persistence.view.EntityViewManager;
import com.blazebit.persistence.view.EntityViewSetting;

import io.github.eldevex.snl.core.domain.ExposedComponent;

import jakarta.persistence.EntityManager;

import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class WebComponentService {
    private final EntityManager em;
    private final EntityViewManager evm;
    private final CriteriaBuilderFactory cbf;

    public Optional<ExposedComponent.View> findByName(final UUID name) {
        final EntityViewSetting<ExposedComponent.View, CriteriaBuilder<ExposedComponent.View>> settings = EntityViewSetting.create(ExposedComponent.View.class);
        CriteriaBuilder<ExposedComponent> cb = cbf.create(em, ExposedComponent.class);
        cb.where("name").eq(name);
        // Only the first row is used if several share the name, and no match gives an empty
        // Optional.
        return evm.applySetting(settings, cb).getResultList().stream().findFirst();
    }

    public WebComponentService(final EntityManager em, final EntityViewManager evm, final CriteriaBuilderFactory cbf) {
        this.em = em;
        this.evm = evm;
        this.cbf = cbf;
    }
}
