/*
 * Takes a snapshot, in one constructor pass, of a resource's caching configuration and of details
 * of its storage data source. Identity fields and the pull-based-incremental flag are always
 * filled; if caching is not configured, the constructor stops there with isConfigured false.
 * Otherwise it resolves the storage data source from its path and records its id and owner. It
 * then checks whether the time columns of the source's status and tracking tables have base type
 * 267. Finally it copies storage targets, storage type, bucket mode, index handling and refresh
 * callbacks from CacheApi.
 */
package com.telrator.server.api.core;

import com.telrator.common.api.ApiException;
import com.telrator.common.cache.CacheConstants;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.services.security.IdentityService;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.User;

import java.util.Map;

/**
 * 
 * This class captures all meta information about a resource and the config that is relevant for caching.
 *
 */

public class CacheMetaInfo {
    
    private static Logger logger = Logger.getLogger(CacheMetaInfo.class);
    
    public final boolean isConfigured;
    
    public final String resourcePath;
    
    public final int resourceId;
    
    public final short resourceType;

    /**
     * Stays 0, like every later field, when the storage data source lookup returns null.
     */
    public int dsId; //Cache DS Id
    public String dsPath; //Cache DS path
    public String dsStatusTable; // status table of the storage data source
    public String dsTrackingTable; // tracking table of the storage data source
    
    public int userId; //Cache DS's user id
    public Map<String,String> storageTargets;
    
    public boolean isAuto;
    private String storageType;
    /**
     * Filled only for resources of type 3; otherwise it stays 0.
     */
    public int procedureVariantLimit;
    //Time columns of the status and tracking tables may be varchar
    public boolean isCreateTimeVarchar;
    /**
     * These flags stay false unless the matching table resolves and has the needed columns.
     */
    public boolean isClearTimeVarchar;
    public boolean isFinishTimeVarchar;
    public boolean isStartTimeVarchar;
    
    public String firstRefreshCallback;
    public String secondRefreshCallback;

    
    private CacheConstants.BucketMode bucketMode;
    
    private boolean dropCreateIdx;
    
    public final boolean isPullBasedIncremental;

    /**
     * Use this when you already have the resource in memory, so you don't need to lookup
     * @param resource - resource must exist
     * @throws ApiException if the storage data source is invalid or not accessible
     */
    public CacheMetaInfo(Metadata resource) throws ApiException {
       
        
        if (resource == null) {
            throw new IllegalArgumentException("Resource cannot be null");
        }
        this.resourceId = resource.getId();
        this.resourcePath = resource.getPath().toString();
        this.resourceType = resource.getType();
        if (resourceType == 3) {
            this.procedureVariantLimit = CacheApi.getCacheProcedureLimit(resource);
        }
        // Read before the configuration check so that it is set even for resources without
        // caching, since final fields must be assigned on both paths.
        this.isPullBasedIncremental = CacheApi.MetaData.isPullBasedIncremental(resource);

        if (!CacheApi.isCacheConfigured(resource)) {
            this.isConfigured = false;
            return;
        }
        this.isConfigured = true;
        
        dsPath = CacheApi.getStorageSource(resource);
        
        Resource ds = null;
        Path p = null;
        // A malformed storage path is logged and surfaces as ApiException 9901151, carrying the
        // path.
        try {
            p = new Path(dsPath);
        } catch (RuntimeException ex) {
            logger.log("Failed to get data source by String:" + dsPath, ex);
            throw new ApiException("IllegalState", 
                    9901151, new Object[]{dsPath});
        }
      
        try {
            ds = resource.getConnection().getResource(p, (short) 8,
                    1);
            // A missing data source ends construction quietly. isConfigured is already true, but
            // every field derived from the data source keeps its default.
            if(ds == null){
                return;
            }
            dsId = ds.getId();
            userId = ds.getUserId();
        } catch (RuntimeException ex) {
            logger.log("Failed to get data source by Path:" + p, ex);
            // The error names the user in context with their domain, or gives "undefined" for both
            // when that user cannot be found.
            final IdentityService idService = IdentityService.Provider.getInstance();
            final User u = resource.getConnection().getUser(idService.getUserIdInContext());
            if (u == null) {
                throw new ApiException("IllegalState", 
                        9901161,
                                new Object[]{dsPath, "undefined", "undefined"});
            }
            throw new ApiException("IllegalState",
                    9901161, 
                            new Object[]{dsPath, u.getName(), u.getDomain().getName()});
        }
        
        dsStatusTable = CacheApi.getDataSourceStatusTable(ds);
        if (dsStatusTable != null) {
            Table t = (Table)resource.getConnection().getResource(new Path(dsStatusTable), (short) 2);
            // All three columns must exist before any flag is set; a table missing one leaves all
            // three false.
            if (t != null && t.getColumn("finishtime") != null
                    && t.getColumn("cleartime") != null && t.getColumn("starttime") != null) {
                this.isFinishTimeVarchar = (267 == t.getColumn("finishtime").getDataType().getBaseType());             
                this.isClearTimeVarchar = (267 == t.getColumn("cleartime").getDataType().getBaseType());
                this.isStartTimeVarchar = (267 == t.getColumn("starttime").getDataType().getBaseType());
            }       
        }
        
        dsTrackingTable = CacheApi.getDataSourceTrackingTable(ds);
        if (dsTrackingTable != null) {
            Table t = (Table)resource.getConnection().getResource(new Path(dsTrackingTable), (short) 2);
            if (t != null && t.getColumn("createtime") != null) {
                this.isCreateTimeVarchar = (267 == t.getColumn("createtime").getDataType().getBaseType());      
            }       
        }
        storageTargets = CacheApi.getStorageTargets(resource);
        storageType = CacheApi.getStorageType(resource);
        // Uses an exact, case-sensitive match on AUTOMATIC; a null storage type gives false.
        isAuto = "AUTOMATIC".equals(storageType);
        bucketMode = CacheApi.getBucketMode(resource);
        dropCreateIdx = CacheApi.getDropCreateIndex(resource);
        firstRefreshCallback = CacheApi.MetaData.getFirstRefreshCallback(resource);
        secondRefreshCallback = CacheApi.MetaData.getSecondRefreshCallback(resource);
    }
    
    public String getStorageType() {
        return storageType;
    }
    
    public boolean isInOTPSMode() {
        // A null or any other storage type gives false.
        return "DATA_SOURCE_OTPS".equals(getStorageType());
    }

    CacheConstants.BucketMode getBucketMode() {
        return bucketMode;
    }

    boolean dropCreateIndexes() {
        return dropCreateIdx;
    }
}
