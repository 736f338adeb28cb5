/*
 * Generates option classes at run time as bytecode, one class per property type of the
 * configuration. Each property type gets one class, and expert properties get a separate class.
 * Each class extends GenericSettings and gets a getter and a setter for every property of its
 * group, plus a matching BeanInfo class. The classes are defined in one bytecode project and
 * loaded through a loader bound to it, and one instance of each is returned. main runs the same
 * generation against a fresh JDBC configuration and writes the class files to disk.
 */
package kodo.jdbc.integration.netbeans;

import com.belridex.conf.BooleanValue;
import com.belridex.conf.Configuration;
import com.belridex.conf.IntValue;
import com.belridex.conf.Value;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;

import kodo.jdbc.conf.JDBCConfigurationImpl;

import org.apache.commons.lang.StringUtils;
import org.openide.options.SystemOption;

import serp.bytecode.BCClass;
import serp.bytecode.BCClassLoader;
import serp.bytecode.BCMethod;
import serp.bytecode.Code;
import serp.bytecode.Project;
import serp.util.Strings;

/**
 * Helps generate {@link SystemOption}s.
 */
class SubSettingsHelper {

    private static final String EXPERT = "-expert";

    private Project _project = new Project();
    /**
     * The loader defines classes from _project and delegates to GenericSettings' loader, so the
     * generated subclasses can resolve their superclass.
     */
    private BCClassLoader _loader =
        new BCClassLoader(_project, GenericSettings.class.getClassLoader());

    SystemOption[] generateOptions() {
        return generateOptions(false);
    }

    /**
     * In debug mode a fresh JDBCConfigurationImpl is used instead of the shared mutable settings
     * configuration.
     */
    private SystemOption[] generateOptions(boolean debug) {
        Configuration conf = (debug) ? new JDBCConfigurationImpl()
            : KodoSettings.getMutableConfiguration();
        conf.setCaching(false);
        Value[] values = conf.getValues();
        PropertyDescriptor[] pds = conf.getPropertyDescriptors();

        // load into a sorted set of property types
        Set settings = new TreeSet();
        for (int i = 0; i < pds.length; i++) {
            settings.add(getKey(pds[i]));
        }

        // create the option classes
        Collection options = new LinkedList();
        for (Iterator i = settings.iterator(); i.hasNext();) {
            options.add(buildInstance((String) i.next(), values, pds));
        }
        return (SystemOption[]) options.toArray
            (new SystemOption[options.size()]);
    }

    /**
     * A descriptor of property type Cache yields "Cache", or "Cache-expert" when it is marked
     * expert.
     */
    private String getKey(PropertyDescriptor pd) {
        String type = (String) pd.getValue("propertyType");
        return (pd.isExpert()) ? type + EXPERT
            : type;
    }

    /**
     * Takes the expert suffix off the key, builds the class, and adds accessors only for
     * descriptors with the same type and expert flag. It relies on all[i] and pds[i] describing
     * the same property. On any failure it prints the stack trace and returns null for that type.
     */
    private SystemOption buildInstance(String type, Value[] all,
        PropertyDescriptor[] pds) {
        // get the cleaned class name
        boolean expert = false;
        if (type.endsWith(EXPERT)) {
           expert = true;
           type = type.substring(0, type.length() - EXPERT.length());
        }
        StringBuffer name = new StringBuffer();
        name.append(Strings.getPackageName(GenericSettings.class));
        name.append('.');
        name.append(type);
        if (expert) {                    
            name.append("Advanced");
        }
        // "Cache-expert" becomes <package>.CacheAdvanced. Any '-' left in the name becomes 'Z', so
        // a type "A-B" gives <package>.AZB.
        String fullName = cleanClassName(name.toString());

        // create the class
        BCClass bc = _project.loadClass(fullName);
        bc.setSuperclass(GenericSettings.class);
        addConstructor(bc, type, expert);
        for (int i = 0; i < pds.length; i++) {
            if (expert == pds[i].isExpert()
                && type.equals(pds[i].getValue("propertyType"))) {
                addMethods(bc, all[i], pds[i]);
            }
        }

        // create the support bean class
        buildBeanInfo(fullName, type, expert);

        // try to instantiate the option class
        try {
            // Loading with initialization defines the option class; loading the BeanInfo as well
            // defines it through the same loader next to the option class.
            Class beanClass = Class.forName(fullName, true, _loader);
            Class.forName(fullName + "BeanInfo", true, _loader);
            return (SystemOption) beanClass.newInstance();
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Emits a public no-argument constructor that calls GenericSettings(type, expert) with
     * constants, the same shape as TestSettings' hand-written constructor.
     */
    private void addConstructor(BCClass bc, String type, boolean expert) {
        BCMethod cons = bc.declareMethod("<init>", void.class, null);
        cons.makePublic();
        Code code = cons.getCode(true);
        code.aload().setLocal(0);
        code.constant().setValue(type);
        code.constant().setValue(expert);
        code.invokespecial().setMethod(GenericSettings.class,
        	"<init>", void.class, new Class[]{ String.class, boolean.class });
        code.vreturn();
        code.calculateMaxStack();
        code.calculateMaxLocals();
    }

    /**
     * For property foo this emits getFoo() and setFoo(x). Each pushes the property name as a
     * constant and calls the static get/set helper chosen by getModifier. For a BooleanValue the
     * calls are getBooleanProperty(String) and setBooleanProperty(String, boolean).
     */
    private void addMethods(BCClass bc, Value value, PropertyDescriptor pd) {
        Class type = getType(value);
        String name = "get" + StringUtils.capitalize(pd.getName());
        BCMethod method = bc.declareMethod(name, type, null);
        method.makePublic();
        Code code = method.getCode(true);
        code.constant().setValue(value.getProperty());
        code.invokestatic().setMethod("get" + getModifier(value) + "Property",
            type, new Class[]{ String.class });
        code.xreturn().setType(type);
        code.calculateMaxStack();
        code.calculateMaxLocals();

        name = "set" + StringUtils.capitalize(pd.getName());
        method = bc.declareMethod(name, void.class, new Class[]{ type });
        method.makePublic();
        code = method.getCode(true);
        code.constant().setValue(value.getProperty());
        // Int and boolean arguments are loaded with an integer load, anything else with a
        // reference load, so the bytecode matches the parameter's JVM type.
        if (int.class.equals(getType(value))) {
            code.iload().setParam(0);
        } else if (boolean.class.equals(getType(value))) {
            code.iload().setParam(0);
        } else {
            code.aload().setParam(0);
        }
        code.invokestatic().setMethod("set" + getModifier(value)
            + "Property", void.class, new Class[]{ String.class, type });
        code.vreturn();
        code.calculateMaxStack();
        code.calculateMaxLocals();
    }

    private void buildBeanInfo(String beanClass, String type, boolean expert) {
        BCClass bc = _project.loadClass(beanClass + "BeanInfo", null);
        bc.setSuperclass(GenericSettingsBeanInfo.class);
        BCMethod cons = bc.declareMethod("<init>", void.class, null);
        cons.makePublic();
        Code code = cons.getCode(true);
        code.aload().setLocal(0);
        code.constant().setValue(type);
        code.constant().setValue(expert);
        code.invokespecial().setMethod(GenericSettingsBeanInfo.class,
        	"<init>", void.class, new Class[]{ String.class, boolean.class });
        code.vreturn();
        code.calculateMaxStack();
        code.calculateMaxLocals();
    }

    /**
     * An IntValue with aliases is exposed as a String so that its symbolic alias names can be
     * used. Other IntValues are exposed as int, BooleanValues as boolean, and everything else as a
     * String.
     */
    private Class getType(Value value) {
	if (value instanceof IntValue) {
	    if (value.getAliases().length > 0) {
		return String.class;
	    }
	    return int.class;
	} else if (value instanceof BooleanValue) {
	    return boolean.class;
	}
        return String.class;
    }

    private String getModifier(Value value) {
        Class type = getType(value);
        if (int.class.equals(type)) {
            return "Int";
        } else if (boolean.class.equals(type)) {
            return "Boolean";
        }
        return "String";
    }

    private String cleanClassName(String name) {
        return name.replace('-', 'Z');
    }

    /**
     * Writes every class in the project, both option and BeanInfo classes, to a .class file in the
     * current directory, named after its class name.
     */
    public static void main(String[] args)
	throws Exception {
	SubSettingsHelper helper = new SubSettingsHelper();
	helper.generateOptions(true);
	BCClass[] classes = helper._project.getClasses();
	for (int i = 0; i < classes.length; i++) {
            classes[i].write(new File(Strings.getClassName(classes[i].
                getName()) + ".class"));
        }
    }
}
