package com.telrator.client.data.admin.resource;

import com.telrator.client.internal.CaJavaXmlCoder;
import com.telrator.client.internal.CaToken;

import java.util.List;

/**
 * The cache configuration of a resource: whether it is cached, how it is refreshed and cleared
 * and where the cached data is stored.
 */
public class CaCacheConfig extends CaJavaXmlCoder {

  /** How the cache is refreshed: its mode and, for a scheduled refresh, the schedule. */
  public static class Refresh extends CaJavaXmlCoder {
    private CaToken mode;
    private CaSchedule schedule;

    public CaToken getMode() {
      return mode;
    }

    public CaSchedule getSchedule() {
      return schedule;
    }
  }

  /** Where the cached data goes: its mode and, in a data source, the path and target tables. */
  public static class Storage extends CaJavaXmlCoder {
    private CaToken mode;
    private String storageDataSourcePath;
    private List<CaTargetPathTypePair> storageTargets;

    public CaToken getMode() {
      return mode;
    }

    public String getStorageDataSourcePath() {
      return storageDataSourcePath;
    }

    public List<CaTargetPathTypePair> getStorageTargets() {
      return storageTargets;
    }
  }

  private Boolean enabled;
  private Boolean configured;
  private Boolean incremental;
  private Long expirationPeriod;
  private CaToken clearRule;
  private Refresh refresh;
  private Storage storage;

  public Boolean getEnabled() {
    return enabled;
  }

  public Boolean getConfigured() {
    return configured;
  }

  public Boolean getIncremental() {
    return incremental;
  }

  public Long getExpirationPeriod() {
    return expirationPeriod;
  }

  public CaToken getClearRule() {
    return clearRule;
  }

  public Refresh getRefresh() {
    return refresh;
  }

  public Storage getStorage() {
    return storage;
  }
}
