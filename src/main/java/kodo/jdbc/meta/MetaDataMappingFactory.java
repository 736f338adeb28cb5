/*
 * Converts mapping information between class and field metadata extensions and mapping-info
 * objects, in both directions. readMapping reads the "jdbc-class-map" extension, the optional
 * version and class indicator extensions, and each declared field's "jdbc-field-map" extension
 * into a ClassMappingInfo that it adds to the repository. storeMappings does the reverse: it
 * rewrites those extensions from the infos and then serializes the metadata. dropMappings strips
 * the extensions and serializes, and revertMappings restores the source files from their backups.
 * setConfiguration must run before storing, dropping or reverting, because those paths read _conf.
 */
package kodo.jdbc.meta;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.meta.ClassMetaData;
import kodo.meta.Extensions;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.meta.JDOMetaDataSerializer;
import kodo.util.FatalInternalException;

import org.apache.commons.logging.Log;

import serp.util.Files;
import serp.util.Localizer;

/**
 * Mapping factory that integrates with Kodo
 * {@link JDOMetaDataRepository meta data}.
 *
 */
public class MetaDataMappingFactory
    implements MappingFactory, Configurable
{
    private static final Localizer _loc =
        Localizer.forPackage(MetaDataMappingFactory.class);

    /**
     * Set only by setConfiguration; storeMappings, addMappingExtensions, revertMappings and
     * dropMappings all dereference it, so it must be set before any of them is called.
     */
    private JDBCConfiguration _conf = null;

    public void setConfiguration(Configuration conf)
    {
        _conf = (JDBCConfiguration) conf;
    }

    public void startConfiguration() {
    }

    public void endConfiguration() {
    }

    public boolean isSingleOperation() {
        return false;
    }

    /**
     * A class with no "jdbc-class-map" string extension yields no info at all, even if it has
     * indicator or field extensions. The method is synchronized on the factory instance.
     */
    public synchronized void readMapping(ClassMetaData meta,
        MappingInfoRepository repos)
    {
        String type = meta.getStringExtension
            ("jdbc-class-map");
        if (type == null)
            return;

        ClassMappingInfo info = new ClassMappingInfo(meta.getDescribedType ().
            getName());
        info.setMappingType(type);

        Extensions exts = meta.getEmbeddedExtensions("jdbc-class-map", false);
        addExtensionAttributes(exts, info);

        type = meta.getStringExtension("jdbc-version-ind");
        MappingInfo ind;
        if (type != null) {
            ind = new MappingInfo();
            ind.setMappingType(type);
            exts = meta.getEmbeddedExtensions("jdbc-version-ind", false);
            addExtensionAttributes(exts, ind);
            info.setVersionIndicator(ind);
        }

        type = meta.getStringExtension("jdbc-class-ind");
        if (type != null) {
            ind = new MappingInfo();
            ind.setMappingType(type);
            exts = meta.getEmbeddedExtensions("jdbc-class-ind", false);
            addExtensionAttributes(exts, ind);
            info.setClassIndicator(ind);
        }

        // Only declared fields are read, and readField skips any field without a "jdbc-field-map"
        // value.
        FieldMetaData[] fmds = meta.getDeclaredFields();
        for (int i = 0; i < fmds.length; i++)
            readField(fmds[i].getName(), fmds[i], info);
        repos.addMappingInfo(info);
    }

    /**
     * Takes Extensions rather than FieldMetaData, so it serves both declared fields and embedded
     * blocks passed from addExtensionAttributes. Because the two methods call each other, embedded
     * mappings nest to any depth.
     */
    private void readField(String name, Extensions exts, MappingInfo info) {
        String type = exts.getStringExtension
            ("jdbc-field-map");
        if (type == null)
            return;

        FieldMappingInfo field = new FieldMappingInfo(name);
        field.setMappingType(type);
        // The field's attributes come from the block nested under its "jdbc-field-map" key, not
        // from the field's own extensions.
        exts = exts.getEmbeddedExtensions("jdbc-field-map",
            false);
        addExtensionAttributes(exts, field);
        info.addField(field);
    }

    /**
     * For example, a block holding "column"="ID" and "addr"="" adds the attribute column=ID, then
     * reads "addr" as an embedded field whose own "jdbc-field-map" sits inside the "addr" block.
     */
    private void addExtensionAttributes(Extensions ext, MappingInfo info) {
        String[] keys;
        String val;
        // A null block leaves the info without attributes.
        if (ext == null)
            return;

        keys = ext.getExtensionKeys();
        for (int i = 0; i < keys.length; i++) {
            val = ext.getStringExtension(keys[i]);
            // keys without a value hold embedded field mappings
            if (val == null || val.length() == 0)
                readField(keys[i], ext.getEmbeddedExtensions(keys[i], false),
                    info);
            else
                info.addAttribute(keys[i], ext.getStringExtension(keys[i]));
        }
    }

    /**
     * All metadata in the repository goes to the serializer, not only the mapped classes. An
     * IOException is rethrown unchecked as FatalInternalException.
     */
    public void storeMappings(MappingInfoRepository mappings,
        JDOMetaDataRepository repos)
    {
        addMappingExtensions(mappings, repos);
        JDOMetaDataSerializer ser = new JDOMetaDataSerializer(_conf);
        ser.addMetaDatas(repos);
        try
        {
            ser.serialize();
        } catch (IOException ioe)
        {
            throw new FatalInternalException(ioe.toString(), ioe);
        }
    }

    /**
     * For each info, the class is loaded through the configured resolver's loader and its metadata
     * fetched. Indicator extensions the info lacks are removed, so stale ones are not written out.
     * Extensions of fields that are absent from the info are left untouched.
     */
    void addMappingExtensions(MappingInfoRepository mappings,
        JDOMetaDataRepository repos)
    {
        ClassLoader loader = _conf.getClassResolverInstance().
            getClassLoader(getClass(), null);
        ClassMetaData meta;
        FieldMetaData fmd;
        ClassMappingInfo[] infos = mappings.getMappingInfos();
        FieldMappingInfo[] fields;
        Extensions exts;
        MappingInfo indInfo;
        for (int i = 0; i < infos.length; i++)
        {
            meta = getMetaData(infos[i], repos, loader);
            addExtensions(meta, "jdbc-class-map", infos[i]);

            indInfo = infos[i].getVersionIndicator();
            if (indInfo != null)
                addExtensions(meta, "jdbc-version-ind",
                    indInfo);
            else
                meta.removeExtension("jdbc-version-ind");

            indInfo = infos[i].getClassIndicator();
            if (indInfo != null)
                addExtensions(meta, "jdbc-class-ind",
                    indInfo);
            else
                meta.removeExtension("jdbc-class-ind");

            fields = infos[i].getFields();
            for (int j = 0; j < fields.length; j++) {
                fmd = meta.getDeclaredField(fields[j].getName());
                exts = addExtensions(fmd, "jdbc-field-map",
                    fields[j]);

                // Writes embedded fields inside the field's "jdbc-field-map" block, the shape that
                // readMapping reads back.
                addFields(exts, fields[j]);
            }
        }
    }

    /**
     * Each embedded field becomes a key with a null value, which addExtensionAttributes treats as
     * an embedded field on read. The recursion then writes deeper levels, so nested mappings
     * survive a store-then-read round trip.
     */
    private void addFields(Extensions exts, MappingInfo info) {
        Extensions embed;
        Extensions attrs;
        FieldMappingInfo[] fields = info.getFields();
        for (int i = 0; i < fields.length; i++) {
            exts.addExtension(fields[i].getName(), null);
            attrs = exts.getEmbeddedExtensions(fields[i].getName(), true);
            embed = addExtensions(attrs, "jdbc-field-map",
                fields[i]);
            addFields(embed, fields[i]);
        }
    }

    /**
     * Removing the key first discards old attributes instead of merging with them. The embedded
     * block is returned so callers can nest further entries in it.
     */
    private Extensions addExtensions(Extensions ext, String key,
        MappingInfo info)
    {
        ext.removeExtension(key);
        ext.addExtension(key, info.getMappingType());
        Extensions exts = ext.getEmbeddedExtensions(key, true);
        String[] attrNames = info.getAttributeNames();
        for (int i = 0; i < attrNames.length; i++)
            exts.addExtension(attrNames[i], info.getAttribute(attrNames[i]));

        return exts;
    }

    private ClassMetaData getMetaData (ClassMappingInfo info,
        JDOMetaDataRepository repos, ClassLoader loader)
    {
        String clsName = info.getClassName();
        Class cls;
        try
        {
            // Passing true runs the class's static initializers. Any failure, including
            // ClassNotFoundException, becomes a FatalInternalException.
            cls = Class.forName(clsName, true, loader);
        } catch (Exception e)
        {
            throw new FatalInternalException(e.toString(), e);
        }

        return repos.getMetaData(cls, null, true);
    }

    /**
     * Keeps going after a failure and returns false if any type has no source file or any revert
     * returns null. The set means a file shared by two classes is reverted once.
     */
    public boolean revertMappings(ClassMetaData[] types)
    {
        if (types.length == 0)
            return true;

        Log log = _conf.getLog("kodo.MetaData");
        boolean revertAll = true;
        Set revertFiles = new HashSet();
        File file;
        for (int i = 0; i < types.length; i++)
        {
            if (types[i].getSourceFile() == null)
            {
                log.warn(_loc.get("no-file", types[i]));
                revertAll = false;
            }
            else
                revertFiles.add(types[i].getSourceFile());
        }
        Iterator itr = revertFiles.iterator();
        while (itr.hasNext())
        {
            file = (File) itr.next();
            if (Files.revert(file) == null)
            {
                log.warn(_loc.get("bad-bk-file", file));
                revertAll = false;
            }
        }
        return revertAll;
    }

    /**
     * Removes the class-map, class-indicator and version-indicator extensions, plus each declared
     * field's "jdbc-field-map". Only the first type's repository is serialized. An empty array
     * returns true without serializing; otherwise the method returns true or throws on an
     * IOException.
     */
    public boolean dropMappings(ClassMetaData[] types)
    {
        if (types.length == 0)
            return true;

        FieldMetaData[] fmds;
        for (int i = 0; i < types.length; i++)
        {
            types[i].removeExtension("jdbc-class-map");
            types[i].removeExtension("jdbc-class-ind");
            types[i].removeExtension("jdbc-version-ind");
            fmds = types[i].getDeclaredFields();
            for (int j = 0; j < fmds.length; j++)
                fmds[j].removeExtension("jdbc-field-map");
        }

        JDOMetaDataSerializer ser = new JDOMetaDataSerializer(_conf);
        ser.addMetaDatas(types[0].getRepository());
        try {
            ser.serialize();
        } catch (IOException ioe) {
            throw new FatalInternalException(ioe.toString(), ioe);
        }
        return true;
    }
}
