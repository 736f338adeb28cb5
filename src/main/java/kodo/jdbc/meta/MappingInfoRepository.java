package kodo.jdbc.meta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import kodo.jdbc.conf.JDBCConfiguration;

import serp.util.Localizer;

/**
 * This class provides ORM information to the {@link MappingRepository} without
 * any of its computed information.  Basically it is the method by which
 * we allow explicit definition of mapping data, while still using the
 * same repository machinery.
 *
 */
public class MappingInfoRepository {

    private static final Localizer _loc = Localizer.forPackage 
        (MappingInfoRepository.class);

    private final JDBCConfiguration _conf;
    /**
     * Keyed by class name rather than Class, so entries survive across class loaders and iterate
     * in name order.
     */
    private final Map _mappings = new TreeMap();

    /**
     * Constructor.
     */
    public MappingInfoRepository(JDBCConfiguration conf) {
        _conf = conf;
    }

    /**
     * Return the mapping info matching the given type, or null if none. If 
     * <code>mustExist</code> is true, then throws an exception
     * if no info matches.
     */
    public synchronized ClassMappingInfo getMappingInfo(Class cls, 
        boolean mustExist) {
        // A null class with mustExist still raises the not-found error; the message receives the
        // null class.
        if (cls == null && mustExist)
            throw new MappingInfoNotFoundException(_loc.get("no-map", cls));
        if (cls == null)
            return null;

        // Lookup goes by the class's fully qualified name, matching the key that addMappingInfo
        // uses.
        ClassMappingInfo mapping = (ClassMappingInfo) _mappings.get 
            (cls.getName());
        if (mapping != null)
            return mapping;
        if (!mustExist)
            return null;
        throw new MappingInfoNotFoundException(_loc.get("no-map", cls), cls);
    }

    /**
     * Return all stored class mappings.
     */
    public synchronized ClassMappingInfo[] getMappingInfos() {
        Collection mappings = new ArrayList(_mappings.size());
        // Null values are skipped so the returned array never holds null entries.
        f:
        for (Iterator itr = _mappings.values().iterator(); itr.hasNext();) {
            Object mapping = itr.next();
            if (mapping == null)
                continue f;
            mappings.add(mapping);
        }
        return (ClassMappingInfo[]) mappings.toArray
            (new ClassMappingInfo[mappings.size()]);
    }

    /**
     * Add a mapping info to the repository.
     */
    public synchronized void addMappingInfo(ClassMappingInfo mapping) {
        // A later info for the same class name replaces the earlier one; null is ignored.
        if (mapping != null)
            _mappings.put(mapping.getClassName(), mapping);
    }

    /**
     * Add the mapping info for a constructed mapping.
     */
    public void addMappingInfo(ClassMapping mapping) {
        // Builds a detached info tree from a constructed mapping, so a runtime mapping can be
        // stored as if it had been defined explicitly.
        if (mapping == null)
            return;

        // add mapping
        ClassMappingInfo info = new ClassMappingInfo
            (mapping.getDescribedType().getName());
        info.setMappingType(mapping.getMappingType());
        mapping.toMappingInfo(info);

        // add version/class indicator info
        if (mapping.getPCSuperclass() == null) {
            // Version and class indicators are copied only for the root of a persistent hierarchy;
            // subclasses carry none of their own.
            if (mapping.getVersionIndicator() != null) {
                MappingInfo version = new MappingInfo();
                version.setMappingType(mapping.getVersionIndicator().
                    getMappingType());
                mapping.getVersionIndicator().toMappingInfo(version);
                info.setVersionIndicator(version);
            }
            if (mapping.getClassIndicator() != null) {
                MappingInfo cls = new MappingInfo();
                cls.setMappingType(mapping.getClassIndicator().
                    getMappingType());
                mapping.getClassIndicator().toMappingInfo(cls);
                info.setClassIndicator(cls);
            }
        }

        // add fields
        FieldMapping[] fields = mapping.getDeclaredFieldMappings();
        // Only declared fields are copied; inherited fields stay with the superclass's info.
        for (int i = 0; i < fields.length; i++) {
            FieldMappingInfo field = new FieldMappingInfo
                (fields[i].getName());
            field.setMappingType(fields[i].getMappingType());
            fields[i].toMappingInfo(field);
            info.addField(field);
        }

        // Stored under the described type's name, replacing any info already kept for that class.
        addMappingInfo(info);
    }

    /**
     * Add the given mappings.
     */
    public void addMappingInfos(MappingInfoRepository repos) {
        if (repos == null)
            return;
        // Takes a snapshot first, so adding from this same repository does not change the map
        // while it is being walked.
        ClassMappingInfo[] mappings = repos.getMappingInfos();
        for (int i = 0; i < mappings.length; i++)
            addMappingInfo(mappings[i]);
    }

    /**
     * Load all class define mappings from the given repository.
     * This is a convenience method: {@link #addMappingInfo} will be called
     * for all mappings in the given repository.
     */
    public void addMappingInfos(MappingRepository repos) {
        if (repos == null)
            return;
        ClassMapping[] mappings = repos.getMappings();
        for (int i = 0; i < mappings.length; i++)
            addMappingInfo(mappings[i]);
    }

    /**
     * Remove the mapping from the repository.
     */
    public synchronized boolean removeMappingInfo(ClassMappingInfo mapping) {
        if (mapping == null)
            return false;
        return _mappings.remove(mapping.getClassName()) != null;
    }

    /**
     * Remove the mapping from the repository.
     */
    public synchronized boolean removeMappingInfo(Class cls) {
        if (cls == null)
            return false;
        return _mappings.remove(cls.getName()) != null;
    }

    /**
     * Remove the mapping from the repository.
     */
    public boolean removeMappingInfo(ClassMapping mapping) {
        // This method and the next one are not synchronized, unlike the other removals.
        if (mapping == null)
            return false;
        return _mappings.remove(mapping.getDescribedType().getName())
            != null;
    }

    /**
     * Remove the mapping from the repository, by class type name.
     */
    public boolean removeMappingInfo(String className) {
        return _mappings.remove(className) != null;
    }

    /**
     * Remove the given mappings.
     */
    public boolean removeMappingInfos(MappingInfoRepository repos) {
        if (repos == null)
            return false;

        // Each removal runs before the OR, so every mapping is removed even after one has
        // succeeded.
        boolean removed = false;
        ClassMappingInfo[] mappings = repos.getMappingInfos();
        for (int i = 0; i < mappings.length; i++)
            removed = removeMappingInfo(mappings[i]) || removed;
        return removed;
    }

    /**
     * Remove all class defined mappings from the given repository.
     * This is a convenience method: {@link #removeMappingInfo} will be called
     * for all mappings in the given repository.
     */
    public boolean removeMappingInfos(MappingRepository repos) {
        if (repos == null)
            return false;

        // Same pattern: every mapping is removed, and the result is true if any one was present.
        boolean removed = false;
        ClassMapping[] mappings = repos.getMappings();
        for (int i = 0; i < mappings.length; i++)
            removed = removeMappingInfo(mappings[i]) || removed;
        return removed;
    }

    /**
     * Clear all mapping.
     */
    public void clear() {
        _mappings.clear();
    }
}
