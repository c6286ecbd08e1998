package io.github.eldevex.snl.core.api.services.util;

import java.util.List;

/**
 * One page of a list, with the size of the whole list and its number of pages.
 */
public record PagedResult<T>(List<T> data, long totalSize, int totalPages) {
}
