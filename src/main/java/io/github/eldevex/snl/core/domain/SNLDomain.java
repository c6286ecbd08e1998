/*
 * Empty marker interface that declares no methods for implementers.
 */
package io.github.eldevex.snl.core.domain;

public interface SNLDomain {

}
