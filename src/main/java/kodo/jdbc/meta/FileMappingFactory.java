/*
 * Reads and writes object-relational mapping information as XML. The mappings come either from one
 * resource named by the file name setting, or from per-class files placed beside each class's
 * metadata file. setConfiguration must run before any other call, because it supplies the
 * configuration and class loader that parsing, serializing and class lookup use. readMapping fills
 * a caller's MappingInfoRepository through an XML parser. storeMappings assigns each class info
 * its target file and writes the repository through an XML serializer. dropMappings and
 * revertMappings first load the infos for the given types, then back up and delete, or revert, the
 * files that held them.
 */
package kodo.jdbc.meta;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;
import com.belridex.conf.Configurations;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.util.FatalInternalException;

import org.apache.commons.logging.Log;

import serp.util.Files;
import serp.util.Localizer;

/**
 * Factory that reads and stores mappings in mapping files.
 *
 */
public class FileMappingFactory implements MappingFactory, Configurable {

    private static final Localizer _loc = Localizer.forPackage(FileMappingFactory.class);

    private JDBCConfiguration _conf = null;
    private ClassLoader _loader = null;

    /**
     * When true, all mappings are read from and written to the one resource named by _fileName.
     * When false, each class uses its own file, derived from its metadata file.
     */
    private boolean _singleFile = false;
    /**
     * Used only in single-file mode: it is looked up as a class loader resource when reading, and
     * resolved through Configurations.getFile when storing.
     */
    private String _fileName = "package.mapping";

    public boolean isSingleFile() {
        return _singleFile;
    }

    public void setSingleFile(boolean singleFile) {
        _singleFile = singleFile;
    }

    public String getFileName() {
        return _fileName;
    }

    public void setFileName(String fileName) {
        _fileName = fileName;
    }

    public void setConfiguration(Configuration conf) {
        _conf = (JDBCConfiguration) conf;
        // The loader obtained here serves resource lookup, class loading in getMetaData and
        // single-file resolution, and it stays null until this method runs.
        _loader = _conf.getClassResolverInstance().getClassLoader(getClass(),
                null);
    }

    public void startConfiguration() {
    }

    public void endConfiguration() {
    }

    /**
     * Mirrors the single-file setting.
     */
    public boolean isSingleOperation() {
        return _singleFile;
    }

    public synchronized void readMapping(ClassMetaData type,
            MappingInfoRepository repos) {
        // A new parser is made for each call and bound to the caller's repository, so the parsed
        // infos land in repos; the method is synchronized on this factory.
        XMLMappingInfoParser parser = new XMLMappingInfoParser(_conf);
        parser.setRepository(repos);

        // resolve the configured mapping file if single file is set to true.
        try {
            if (_singleFile) {
                URL url = _loader.getResource(_fileName);

                // The return can be null if the file isn't in the
                // resource path.
                if (url != null) {
                    parser.parse(url);
                }
            } else {
                // In per-class mode the parser is given the described class itself rather than a
                // URL.
                parser.parse(type.getDescribedType());
            }
        } catch (IOException ioe) {
            // I/O failures are rethrown unchecked, with the message and cause kept.
            throw new FatalInternalException(ioe.toString(), ioe);
        }
    }

    public void storeMappings(MappingInfoRepository mappings,
            JDOMetaDataRepository repos) {
        // place each mapping in the file beside its metadata file
        if (!_singleFile) {
            // Each info is reassigned to the file derived from its class's metadata file, so an
            // info loaded from some other file is moved there.
            ClassMappingInfo[] infos = mappings.getMappingInfos();
            for (int i = 0; i < infos.length; i++) {
                ClassMetaData meta = getMetaData(infos[i], repos);
                File file = getMappingFile(meta);

                // Warns only when the info already had a source file whose absolute path differs
                // from the new one; a null source file is replaced without a warning.
                if ((infos[i].getSourceFile() != null)&&
                    !infos[i].getSourceFile().getAbsolutePath().
                    equals(file.getAbsolutePath())) {
                    _conf.getLog("kodo.MetaData").warn(
                        _loc.get("move-map-info", meta,
                            infos[i].getSourceFile(), file));
                }
                infos[i].setSourceFile(file);
            }
        }

        XMLMappingInfoSerializer ser = new XMLMappingInfoSerializer(_conf);
        ser.setRepository(mappings);

        try {
            // In single-file mode no source files were reassigned above, and the whole repository
            // is written to the one resolved file.
            if (_singleFile) {
                File file = Configurations.getFile(_fileName, _loader);
                ser.serialize(file, false, true);
            } else {
                ser.serialize();
            }
        } catch (IOException ioe) {
            throw new FatalInternalException(ioe.toString(), ioe);
        }
    }

    /**
     * Return the meta data for the given class info.
     */
    private ClassMetaData getMetaData(ClassMappingInfo info,
        JDOMetaDataRepository repos) {
        String clsName = info.getClassName();
        Class cls;
        try {
            // Loads and initializes the class through the configured loader, and any failure, such
            // as a missing class, becomes a FatalInternalException.
            cls = Class.forName(clsName, true, _loader);
        } catch (Exception e) {
            throw new FatalInternalException(e.toString(), e);
        }

        return repos.getMetaData(cls, null, true);
    }

    /**
     * Return the mappings file for the given meta data.
     */
    private File getMappingFile(ClassMetaData meta) {
        // Replace the last three characters of the metadata file's path
        // (its extension) with "mapping".
        File metaFile = meta.getSourceFile();
        // A class with no metadata source file cannot get a derived mapping file, so this is a
        // fatal error.
        if (metaFile == null)
            throw new FatalInternalException(_loc.get("no-srcfile",
                meta.getDescribedType()));

        String path = metaFile.getAbsolutePath();
        // Exactly three characters are dropped before "mapping" is appended, so /app/Foo.jdo
        // becomes /app/Foo.mapping.
        path = path.substring(0, path.length() - 3) + "mapping";
        return new File(path);
    }

    public boolean dropMappings(ClassMetaData[] types) {
        // An empty array does nothing and counts as success.
        if (types.length == 0)
            return true;
            
        // A fresh repository collects infos for just these types, and a type whose info an earlier
        // readMapping already loaded (as with a shared single file) is not read again.
        MappingInfoRepository infos = new MappingInfoRepository(_conf);
        for (int i = 0; i < types.length; i++)
            if (infos.getMappingInfo(types[i].getDescribedType(), false)
                == null)
                readMapping(types[i], infos);
        
        Log log = _conf.getLog("kodo.MetaData");
        Set removeFiles = new HashSet();

        for (int i = 0; i < types.length; i++) {
            ClassMappingInfo info = infos.getMappingInfo(types[i].
                getDescribedType(), false);
            // A type whose info cannot be removed or has no source file only gets a warning and
            // adds no file to delete.
            if (!infos.removeMappingInfo(info) || info.getSourceFile() == null)
                log.warn(_loc.get("no-file", types[i]));
            else
                removeFiles.add(info.getSourceFile());
        }
        
        // don't delete a file if any of the remaining classes map to it
        ClassMappingInfo[] remaining = infos.getMappingInfos();
        for (int i = 0; i < remaining.length; i++)
            removeFiles.remove(remaining[i].getSourceFile());
        // The remaining infos are written back before any file is deleted; the first type's
        // metadata repository is used for the metadata lookups.
        storeMappings(infos, types[0].getRepository());
        
        boolean dropAll = true;
        for (Iterator itr = removeFiles.iterator(); itr.hasNext();) {
            File file = (File) itr.next();
            // Each file is backed up before deletion, and a failed backup skips the delete. Like a
            // failed delete, it makes the result false while the loop goes on.
            if (Files.backup(file) == null) {
                log.warn(_loc.get("bad-bk-file", file));
                dropAll = false;
            } else if (!file.delete()) {
                log.warn(_loc.get("bad-del-file", file));
                dropAll = false;
            }
        }
        return dropAll;
    }
    
    public boolean revertMappings(ClassMetaData[] types) {
        if (types.length == 0)
            return true;

        MappingInfoRepository infos = new MappingInfoRepository(_conf);
        for (int i = 0; i < types.length; i++)
            if (infos.getMappingInfo(types[i].getDescribedType(), false)
                == null)
                readMapping(types[i], infos);

        Log log = _conf.getLog("kodo.MetaData");
        Set revertFiles = new HashSet();
        for (int i = 0; i < types.length; i++) {
            ClassMappingInfo info = infos.getMappingInfo(types[i].
                getDescribedType(), false);
            // Unlike dropMappings, the infos stay in the repository and nothing is stored again;
            // only the files are reverted.
            if (info == null || info.getSourceFile() == null)
                log.warn(_loc.get("no-file", types[i]));
            else
                revertFiles.add(info.getSourceFile());
        }

        boolean revertAll = true;
        for (Iterator itr = revertFiles.iterator(); itr.hasNext();) {
            File file = (File) itr.next();
            // A null result from Files.revert is logged with the same bad-bk-file message and
            // makes the result false.
            if (Files.revert(file) == null) {
                log.warn(_loc.get("bad-bk-file", file));
                revertAll = false;
            }
        }
        return revertAll;
    }
}
