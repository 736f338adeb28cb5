// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.jbuilder.node;

import com.borland.jbuilder.jot.JotPackages;
import com.borland.jbuilder.paths.ProjectPathSet;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.Url;

/**
 * A Java project: a source directory and an output directory under the
 * project directory.
 */
public class JBProject
    extends Project
{
    static
    {
        FileNode.registerFileNodeClass ("java", "Java source",
            JavaFileNode.class, null);
        FileNode.registerFileNodeClass ("class", "Java class",
            ClassFileNode.class, null);
    }

    private final ProjectPathSet _paths;
    private final JotPackages _jot;

    public JBProject (Url dir, String srcPath, String outPath)
    {
        super (dir);
        setProperty ("OutPath", outPath);
        Url out = dir.getRelativeUrl (outPath);
        _paths = new ProjectPathSet (new Url[]{ dir.getRelativeUrl
            (srcPath) }, new Url[]{ out });
        _jot = new JotPackages (this);
    }

    public ProjectPathSet getPaths ()
    {
        return _paths;
    }

    public JotPackages getJotPackages ()
    {
        return _jot;
    }
}
