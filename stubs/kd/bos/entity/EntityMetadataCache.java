/*
 * Stand-in for the host platform's metadata cache (the platform is not available here): an entity
 * has metadata when the store holds objects of it.
 */
package kd.bos.entity;

import kd.bos.orm.DataStore;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return entityName != null && DataStore.has(entityName) ? new MainEntityType(entityName) : null;
    }
}
