package io.github.eldevex.snl.core.web.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Query parameters of a paged search; a page and size left out take 0 and 10.
 */
@Getter
@Setter
public class SearchParams {

  private String keyword;

  private Boolean active;

  /**
   * Pages count from zero, so startPage 1 with pageSize 10 skips the first ten.
   */
  private int startPage = 0;

  private int pageSize = 10;
}
