/*
 * Tests of the in-memory schema model. The fields build schema S holding DEPT and EMP, with DEPT's
 * primary key on ID and a foreign key from EMP.DEPT_ID to DEPT.ID. JUnit makes a new instance for
 * each test method, so every test starts from this unchanged fixture. The tests check name lookup
 * that ignores case, what removals take with them, deep copies with reference counts, and SQL type
 * compatibility.
 */
package kodo.jdbc.schema;

import java.sql.Types;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The rules of the schema model: names, removal, copies and references.
 */
public class SchemaGroupTest
{
    private final SchemaGroup _group = new SchemaGroup ();
    private final Table _dept = _group.addSchema ("S").addTable ("DEPT");
    /**
     * The lowercase "s" finds the schema added as "S", so both tables end up in the same schema.
     */
    private final Table _emp = _group.getSchema ("s").addTable ("EMP");
    private final Column _deptId = _dept.addColumn ("ID");
    private final Column _empId = _emp.addColumn ("ID");
    private final Column _empDept = _emp.addColumn ("DEPT_ID");

    public SchemaGroupTest ()
    {
        // The constructor body runs after every field initializer, so the columns the keys need
        // already exist here.
        _dept.addPrimaryKey ("P_DEPT").setColumns (new Column[]{ _deptId });
        _emp.addForeignKey ("F_EMP").join (_empDept, _deptId);
    }

    @Test
    public void testNames ()
    {
        assertSame (_empDept, _emp.getColumn ("dept_id"));
        assertTrue (_emp.isNameTaken ("Dept_Id"));
        // The key name is known to the whole group, not just its table, and is matched without
        // regard to case.
        assertTrue (_group.isNameTaken ("f_emp"));
        assertSame (_emp, _group.findTable ("s.emp"));
        // An unqualified table name is found as well as the schema-qualified form.
        assertSame (_emp, _group.findTable ("EMP"));
        try
        {
            // "id" differs from the existing ID only in case, so it is rejected; the empty catch
            // is the expected path.
            _emp.addColumn ("id");
            fail ();
        }
        catch (IllegalArgumentException iae)
        {
        }

        // ID sat at index 0, so removing it frees the name and shifts DEPT_ID from index 1 down to
        // 0; a new ID is appended at index 1.
        assertTrue (_emp.removeColumn (_empId));
        assertFalse (_emp.isNameTaken ("ID"));
        assertEquals (0, _empDept.getIndex ());
        assertEquals (1, _emp.addColumn ("ID").getIndex ());
    }

    @Test
    public void testRemove ()
    {
        // removing a joined column drops the key; removing a table drops
        // the keys of other tables that join to it
        Index idx = _emp.addIndex ("I_EMP");
        idx.setColumns (new Column[]{ _empDept });
        // Both the index and the foreign key use DEPT_ID, so removing that column leaves EMP with
        // neither.
        _emp.removeColumn (_empDept);
        assertEquals (0, _emp.getIndexes ().length);
        assertEquals (0, _emp.getForeignKeys ().length);

        _emp.addForeignKey ("F2").join (_emp.addColumn ("D"), _deptId);
        assertEquals (1, _group.findExportedForeignKeys
            (_dept.getPrimaryKey ()).length);
        // Removing DEPT takes F2 with it, because F2 was the one key found exported from DEPT's
        // primary key.
        assertTrue (_dept.getSchema ().removeTable (_dept));
        assertEquals (0, _emp.getForeignKeys ().length);
        assertNull (_group.findTable ("DEPT"));
    }

    @Test
    public void testCloneAndUnused ()
    {
        // The clone is deep: its EMP is a new object, and the copied key points at the copy's DEPT
        // and the copy's column.
        SchemaGroup copy = (SchemaGroup) _group.clone ();
        Table emp = copy.findTable ("S.EMP");
        assertNotSame (_emp, emp);
        ForeignKey fk = emp.getForeignKeys ()[0];
        assertSame (copy.findTable ("DEPT"), fk.getPrimaryKeyTable ());
        assertSame (emp.getColumn ("DEPT_ID"), fk.getColumns ()[0]);
        assertTrue (fk.columnsMatch (new Column[]{ _empDept },
            new Column[]{ _deptId }, null));

        // the copy is on its own; only referenced parts survive
        fk.ref ();
        fk.refColumns ();
        emp.getColumn ("DEPT_ID").ref (3);
        copy.findTable ("DEPT").getPrimaryKey ().refColumns ();
        // Only parts given a reference survive. EMP's ID got none, so EMP drops from 2 columns to
        // 1, while the original EMP keeps both.
        copy.removeUnusedComponents ();
        assertEquals (3, emp.getColumn ("DEPT_ID").getPriority ());
        assertEquals (1, emp.getColumns ().length);
        assertEquals (1, emp.getForeignKeys ().length);
        assertEquals (2, _emp.getColumns ().length);
    }

    @Test
    public void testCompatible ()
    {
        // NUMERIC accepts BIGINT but not VARCHAR(10); VARCHAR accepts CLOB but not TIMESTAMP.
        _empId.setType (Types.NUMERIC);
        assertTrue (_empId.isCompatible (Types.BIGINT, 0));
        assertFalse (_empId.isCompatible (Types.VARCHAR, 10));
        _empDept.setType (Types.VARCHAR);
        assertTrue (_empDept.isCompatible (Types.CLOB, 0));
        assertFalse (_empDept.isCompatible (Types.TIMESTAMP, 0));
    }
}
