/*
 * REST API under /api for managing plugins at runtime, plus a GraphQL subscription that signals
 * reloads. Every operation goes to PluginService. Installing takes two calls: uploadPlugins
 * returns an UploadState listing the updates found in the uploaded file, and the client posts that
 * state back to installPlugins, which returns InstallState results. Optional lookups, including
 * enable and disable, answer 404 Not Found when empty.
 */
package io.github.eldevex.snl.core.web;

import io.github.eldevex.snl.core.domain.WebRemote;
import io.github.eldevex.snl.core.services.PluginService;
import io.github.eldevex.snl.core.services.model.InstallState;
import io.github.eldevex.snl.core.services.model.PluginDetail;
import io.github.eldevex.snl.core.services.model.UploadState;

import java.util.List;
import java.util.UUID;

import org.springframework.graphql.data.method.annotation.SubscriptionMapping;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import reactor.core.publisher.Flux;

@RestController
@RequestMapping("/api")
public class PluginResource {

  private final PluginService pluginService;

  public PluginResource(final PluginService pluginService) {
    this.pluginService = pluginService;
  }

  @GetMapping("/plugins")
  public List<PluginDetail> getPlugins() {
    // The whole list is returned with no paging or filtering.
    return pluginService.getPlugins();
  }

  @GetMapping("/plugins/{id}")
  public ResponseEntity<PluginDetail> getPlugin(@PathVariable("id") UUID id) {
    return ResponseEntity.of(pluginService.getById(id));
  }

  @PostMapping("/plugins/{id}/enable")
  public ResponseEntity<PluginDetail> enable(@PathVariable UUID id) {
    // Returns the plugin detail the service produced, or 404 when its Optional is empty.
    return ResponseEntity.of(pluginService.enable(id));
  }

  @PostMapping("/plugins/{id}/disable")
  public ResponseEntity<PluginDetail> disable(@PathVariable UUID id) {
    return ResponseEntity.of(pluginService.disable(id));
  }

  @PostMapping("/plugins/{pluginId}/start")
  public int start(@PathVariable UUID pluginId) {
    // Start, stop, reload and reload-all send the service's int result as the body unchanged; the
    // service defines what the number means.
    return pluginService.startPlugin(pluginId);
  }

  @PostMapping("/plugins/{pluginId}/stop")
  public int stop(@PathVariable UUID pluginId) {
    return pluginService.stopPlugin(pluginId);
  }

  @PostMapping("/plugins/{pluginId}/uninstall")
  public void uninstall(@PathVariable UUID pluginId) {
    // Returns no body, so a successful uninstall answers 200 with empty content.
    pluginService.uninstallPlugin(pluginId);
  }

  @PostMapping("/plugins/{pluginId}/reload")
  public int reload(@PathVariable UUID pluginId) {
    return pluginService.reloadPlugin(pluginId);
  }

  @PostMapping("/plugins/reload-all")
  public int reloadAll() {
    return pluginService.reloadAll();
  }

  @PostMapping(value = "/plugins/upload", consumes = { "multipart/form-data" })
  public UploadState uploadPlugins(@RequestParam("file") MultipartFile file) throws Exception {
    return pluginService.uploadPlugins(file);
  }

  @PostMapping(value = "/plugins/install")
  public List<InstallState> installPlugins(@RequestBody UploadState uploadState) throws Exception {
    // The body is the UploadState from a previous upload call, with its updates list bound from
    // JSON.
    return pluginService.installPlugins(uploadState);
  }

  @GetMapping("/plugins/web-remotes")
  public List<WebRemote> getWebRemotes() {
    return pluginService.getWebRemotes();
  }

  /**
   * GraphQL subscription that signals plugin reloads. distinctUntilChanged() suppresses only
   * repeats in a row, so each subscriber sees true for every change.
   */
  @SubscriptionMapping
  public Flux<Boolean> reload() {
    return pluginService.getGenerator().distinctUntilChanged();
  }

}
