/*
 * Writes a BCClass over the compiled class file that NetBeans associates with that class's source.
 * write locks the target file, streams the class into it, then closes the stream and releases the
 * lock in nested finally blocks. findFileObjectForType goes from the class name to the source
 * ClassElement, then to its JavaDataObject, then to the first compiled class file.
 */
package kodo.jdbc.integration.netbeans;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

import kodo.enhance.BytecodeWriter;

import org.netbeans.modules.java.JavaDataObject;
import org.openide.filesystems.FileLock;
import org.openide.filesystems.FileObject;
import org.openide.nodes.Node;
import org.openide.src.ClassElement;
import org.openide.src.Element;

import serp.bytecode.BCClass;

/**
 * Writes {@link BCClass} data to the compiled class file of the
 * type in the file system.
 */
public class NetBeansBytecodeWriter
    implements BytecodeWriter {

    /**
     * Write the given class file.
     */
    public void write(BCClass type) throws IOException {
        final FileObject fo = findFileObjectForType(type);
        FileLock lock = fo.lock();
        try {
            OutputStream out = fo.getOutputStream(lock);
            try {
                type.write(out);
            } finally {
                out.close();
            }
        } finally {
            // The lock is released only while it is still valid, since releasing a lock that is no
            // longer valid is pointless.
            if (lock.isValid())
                lock.releaseLock();
        }
    }

    private FileObject findFileObjectForType(BCClass c) {
        final ClassElement ce = ClassElement.forName(c.getName());
        final Node.Cookie cookie = ((Element)ce).getCookie(JavaDataObject.class);

        if (cookie == null)
            return null;
        else {
            Collection compiled = ((JavaDataObject)cookie).getCompiledClasses();
            // A missing or empty set of compiled classes yields null, the same as a source element
            // with no JavaDataObject.
            if (compiled == null || compiled.size() <= 0)
                return null;

            // Only the first compiled file in the collection's iteration order is used as the
            // write target.
            return (FileObject)compiled.iterator().next();
        }
    }
}
