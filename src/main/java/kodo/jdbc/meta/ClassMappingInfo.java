package kodo.jdbc.meta;

import com.belridex.meta.SourceTracker;

import java.io.File;

/**
 * Holds mapping information for a mapped class: its version and class
 * indicators and the source file it was read from.
 */
public class ClassMappingInfo
    extends kodo.jdbc.meta.MappingInfo
    implements Comparable, SourceTracker {

    /**
     * The sole ordering key for compareTo, so two infos for the same class compare as equal.
     */
    private final String _className;

    /**
     * Null until set; callers must allow for absent indicator info.
     */
    private MappingInfo _versionInd = null;
    private MappingInfo _classInd = null;
    private File _sourceFile = null;

    /**
     * Construct for the given class.
     */
    public ClassMappingInfo(String className) {
        _className = className;
    }

    /**
     * Return the name of the class described by this mapping.
     */
    public String getClassName() {
        return _className;
    }

    /**
     * Return the version indicator info, if any.
     */
    public MappingInfo getVersionIndicator() {
        return _versionInd;
    }

    /**
     * Set the version indicator info.
     */
    public void setVersionIndicator(MappingInfo version) {
        _versionInd = version;
    }

    /**
     * Return the class indicator info, if any.
     */
    public MappingInfo getClassIndicator() {
        return _classInd;
    }

    /**
     * Set the class indicator info.
     */
    public void setClassIndicator(MappingInfo ind) {
        _classInd = ind;
    }

    public File getSourceFile() {
        return _sourceFile;
    }

    public void setSourceFile(File sourceFile) {
        _sourceFile = sourceFile;
    }

    /**
     * Compare this mapping's class name to the given mapping.
     */
    public int compareTo(Object other) {
        // Orders by class name only. The argument must be a ClassMappingInfo, and both class names
        // must be non-null.
        return getClassName().compareTo(((ClassMappingInfo) other).
            getClassName());
    }
}
