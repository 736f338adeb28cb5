package kodo.jdbc.migration.kodo2.conf;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import serp.util.Services;

/**
 * This is a simple default implementation of the
 * {@link Configuration} interface, supporting bean properties to configure
 * JDBCs and register info used in the {@link java.beans.BeanInfo} interface.
 */
public class SimpleConfiguration
    extends DefaultConfiguration {

    protected static final boolean EXPERT_OPTION = true;
    protected static final boolean BASIC_OPTION = false;

    protected static final String TYPE_GENERAL = "config-general";
    protected static final String TYPE_JDO = "config-jdo";
    protected static final String TYPE_CONNECTING = "config-connecting";
    protected static final String TYPE_OPTIMIZATION = "config-optimization";

    private transient Object _connectionFactory = null;
    private transient Object _connectionFactory2 = null;
    private transient PrintWriter _logWriter = null;

    private transient boolean _loadDefaults = false;

    // values are registered in this order, which is the order of getValues()
    private final List values = new LinkedList();
    /**
     * Field initializers run in text order, so the values list above must stay declared before the
     * first addValue call. Otherwise registration fails on a null list. This call also runs
     * getKnownDriverList before any subclass constructor body, so an override sees its own fields
     * still unset.
     */
    private final StringValue connectionDriverName = addValue(
        "javax.jdo.option.ConnectionDriverName",
        Configuration.class, null, getKnownDriverList(), (Class) null,
        TYPE_CONNECTING, BASIC_OPTION);
    private final StringValue connectionURL = addValue(
        "javax.jdo.option.ConnectionURL",
        Configuration.class, null, getKnownConnectionURLList(),
        TYPE_CONNECTING, BASIC_OPTION);
    private final StringValue connectionUserName = addValue(
        "javax.jdo.option.ConnectionUserName",
        Configuration.class, null, TYPE_CONNECTING, BASIC_OPTION);
    private final StringValue connectionPassword = addValue(
        "javax.jdo.option.ConnectionPassword",
        Configuration.class, null, TYPE_CONNECTING, BASIC_OPTION);
    private final StringValue connectionProperties = addValue(
        "com.belridex.kodo.ConnectionProperties",
        Configuration.class, null, TYPE_CONNECTING, BASIC_OPTION);

    private final StringValue connectionFactory2Properties = addValue(
        "com.belridex.kodo.ConnectionFactory2Properties",
        Configuration.class, null, TYPE_CONNECTING, EXPERT_OPTION);

    // pooled connection properties
    private final StringValue connectionFactoryName = addValue(
        "javax.jdo.option.ConnectionFactoryName",
        Configuration.class, null, TYPE_CONNECTING, BASIC_OPTION);
    {
        // This runs right after the field above is registered. A blank name then reads as null, so
        // getConnectionFactory does not try a lookup of "".
        connectionFactoryName.setGetEmpty(StringValue.GET_EMPTY_NULL);
    }

    private final StringValue connectionFactoryName2 = addValue(
        "javax.jdo.option.ConnectionFactory2Name",
        Configuration.class, null, TYPE_CONNECTING, EXPERT_OPTION);
    {
        connectionFactoryName2.setGetEmpty(StringValue.GET_EMPTY_NULL);
    }

    /**
     * Pool defaults are 10 connections at most, 0 at least, and a 30000 ms wait.
     */
    private final IntegerValue maxPool = addValue(
        "javax.jdo.option.MaxPool",
        Configuration.class, 10, TYPE_OPTIMIZATION, EXPERT_OPTION);
    private final IntegerValue minPool = addValue(
        "javax.jdo.option.MinPool",
        Configuration.class, 0, TYPE_OPTIMIZATION, EXPERT_OPTION);
    private final IntegerValue msWait = addValue(
        "javax.jdo.option.MsWait",
        Configuration.class, 30000, TYPE_CONNECTING, EXPERT_OPTION);

    private final StringValue persistentTypes = addValue(
        "com.belridex.kodo.PersistentTypes",
        Configuration.class, null, TYPE_GENERAL, EXPERT_OPTION);

    /**
     * Constructor.
     */
    public SimpleConfiguration() {
        this(true);
    }

    /**
     * Constructor.
     *
     * @param loadSystemDefaults whether the defaults are loaded
     */
    public SimpleConfiguration(boolean loadSystemDefaults) {
        // All field initializers have already registered every value by this point, so defaults
        // are loaded onto a complete list.
        _loadDefaults = loadSystemDefaults;
        initDefaults();
    }

    /**
     * Loads the defaults if this configuration was constructed to do so.
     */
    public void initDefaults() {
        if (_loadDefaults) {
            loadDefaults();
        }
    }

    /**
     * Constructor.
     *
     * @param props The properties to configure this object with.
     */
    public SimpleConfiguration(Properties props) {
        // System defaults are not loaded; only the given props are read on top of each value's
        // initial default.
        this(false); // no defaults
        fromProperties(props);
    }

    /**
     * Returns a new array in registration order, so changes to it do not affect the registered
     * values.
     */
    public Value[] getValues() {
        return (Value[]) values.toArray(new Value[values.size()]);
    }

    private void addValue(Value value) {
        values.add(value);
    }

    protected StringValue addValue(String property, Class clazz,
        String def, String type, boolean expert) {
        return addValue(property, clazz, def,
            (String[]) null, type, expert);
    }

    protected ClassValue addValue(String property, Class clazz,
        String def, Class intf, String type, boolean expert) {
        // Allowed values come from whatever Services reports as implementors of intf.
        return addValue(property, clazz, def, Services.getImplementors(intf),
            intf, type, expert);
    }

    protected ClassValue addValue(String property, Class clazz,
        String def, String[] implementors, Class intf, String type,
        boolean expert) {
        ClassValue ret = new ClassValue(property, def, implementors,
            clazz, expert, type);
        addValue(ret);
        return ret;
    }

    protected StringValue addValue(String property, Class clazz,
        String def, String[] allowed, String type, boolean expert) {
        StringValue ret = new StringValue(property, def, allowed,
            clazz, expert, type);
        addValue(ret);
        return ret;
    }

    protected IntegerValue addValue(String property, Class clazz,
        int def, String type, boolean expert) {
        IntegerValue ret = new IntegerValue(property, def, clazz,
            expert, type);
        addValue(ret);
        return ret;
    }

    protected DoubleValue addValue(String property, Class clazz,
        double def, String type, boolean expert) {
        DoubleValue ret = new DoubleValue(property, def, clazz,
            expert, type);
        addValue(ret);
        return ret;
    }

    protected BooleanValue addValue(String property, Class clazz,
        boolean def, String type, boolean expert) {
        BooleanValue ret = new BooleanValue(property, def, clazz,
            expert, type);
        addValue(ret);
        return ret;
    }

    /**
     * The connection user name.
     */
    public void setConnectionUserName(String connectionUserName) {
        // Every setter of a registered value checks the frozen state before changing anything.
        checkFrozen();
        this.connectionUserName.set(connectionUserName);
    }

    /**
     * The connection user name.
     */
    public String getConnectionUserName() {
        return connectionUserName.get();
    }

    /**
     * The connection password.
     */
    public void setConnectionPassword(String connectionPassword) {
        checkFrozen();
        this.connectionPassword.set(connectionPassword);
    }

    /**
     * The connection password.
     */
    public String getConnectionPassword() {
        return connectionPassword.get();
    }

    /**
     * The Connection URL.
     */
    public void setConnectionURL(String connectionURL) {
        checkFrozen();
        this.connectionURL.set(connectionURL);
    }

    /**
     * The Connection URL.
     */
    public String getConnectionURL() {
        return connectionURL.get();
    }

    /**
     * The Connection Driver Name.
     */
    public void setConnectionDriverName(String driverName) {
        checkFrozen();
        connectionDriverName.set(driverName);
    }

    /**
     * The Connection Driver Name.
     */
    public String getConnectionDriverName() {
        return connectionDriverName.get();
    }

    /**
     * Callback to provide a list of all the driver classes for the
     * auto-completing drop-down the ConnectionDriverName getter.
     */
    protected String[] getKnownDriverList() {
        // A single blank entry, so the drop-down always has at least one choice.
        return new String[]{""};
    }

    /**
     * Callback to provide a list of known connection URLs for the
     * auto-completing drop-down the ConnectionURL getter.
     */
    protected String[] getKnownConnectionURLList() {
        return new String[]{""};
    }

    /**
     * The maximum number of connections in the pool.
     */
    public void setMaxPool(int maxPool) {
        checkFrozen();
        this.maxPool.set(maxPool);
    }

    /**
     * The maximum number of connections in the pool.
     */
    public void setMaxPool(Integer maxPool) {
        // A null Integer is ignored and the current value is kept.
        if (maxPool != null)
            setMaxPool(maxPool.intValue());
    }

    /**
     * The maximum number of connections in the pool.
     */
    public int getMaxPool() {
        return maxPool.get();
    }

    /**
     * The minimum number of connections in the pool.
     */
    public void setMinPool(int minPool) {
        checkFrozen();
        this.minPool.set(minPool);
    }

    /**
     * The minimum number of connections in the pool.
     */
    public void setMinPool(Integer minPool) {
        if (minPool != null)
            setMinPool(minPool.intValue());
    }

    /**
     * The minimum number of connections in the pool.
     */
    public int getMinPool() {
        return minPool.get();
    }

    /**
     * The time in milliseconds to wait for a free
     * connection in the pool.
     */
    public void setMsWait(int msWait) {
        checkFrozen();
        this.msWait.set(msWait);
    }

    /**
     * The time in milliseconds to wait for a free
     * connection in the pool.
     */
    public void setMsWait(Integer msWait) {
        if (msWait != null)
            setMsWait(msWait.intValue());
    }

    /**
     * The time in milliseconds to wait for a free
     * connection in the pool.
     */
    public int getMsWait() {
        return msWait.get();
    }

    /**
     * The name of a variable holding a ConnectionFactory.
     */
    public void setConnectionFactoryName(String connectionFactoryName) {
        checkFrozen();
        this.connectionFactoryName.set(connectionFactoryName);
    }

    /**
     * The name of a variable holding a ConnectionFactory.
     */
    public String getConnectionFactoryName() {
        return connectionFactoryName.get();
    }

    /**
     * This is a reference to a connection factory (a pooled data source).
     */
    public void setConnectionFactory(Object factory) {
        // A factory set here takes precedence over ConnectionFactoryName, because the lookup only
        // happens while this field is null.
        _connectionFactory = factory;
    }

    /**
     * A comma separated list of persistent type names.
     */
    public void setPersistentTypes(String persistentTypes) {
        checkFrozen();
        this.persistentTypes.set(persistentTypes);
    }

    /**
     * A comma separated list of persistent type names.  Null
     * returns null.
     */
    public String getPersistentTypes() {
        return persistentTypes.get();
    }

    /**
     * The persistent type names, split on commas and whitespace.
     */
    public String[] getPersistentTypeNames() {
        String types = persistentTypes.get();
        // Returns null rather than an empty array when no types are configured.
        if (types == null || types.length() == 0)
            return null;

        List typeList = new LinkedList();
        // Commas, spaces, tabs and newlines all separate names, so "a.B, c.D\n e.F" gives {"a.B",
        // "c.D", "e.F"}.
        StringTokenizer tok = new StringTokenizer(types, ", \t\n");
        while (tok.hasMoreTokens())
            typeList.add(tok.nextToken());

        // Input made only of separators, such as " , ", yields no tokens and also returns null.
        if (typeList.size() == 0)
            return null;
        return (String[]) typeList.toArray(new String[typeList.size()]);
    }

    /**
     * The connection factory, looked up by name if none was set.
     */
    public synchronized Object getConnectionFactory() {
        // The lookup runs lazily and its result is cached. If it returns null, it is tried again
        // on the next call. The name is read through the getter, so a blank name counts as no
        // name.
        if (_connectionFactory == null && getConnectionFactoryName() != null)
        _connectionFactory = Configurations.lookup(getConnectionFactoryName());
        return _connectionFactory;
    }

    /**
     * The name of a variable holding a second ConnectionFactory.
     */
    public void setConnectionFactory2Name(String connectionFactoryName2) {
        checkFrozen();
        this.connectionFactoryName2.set(connectionFactoryName2);
    }

    /**
     * The name of a variable holding a second ConnectionFactory.
     */
    public String getConnectionFactory2Name() {
        return connectionFactoryName2.get();
    }

    /**
     * This is a reference to a connection factory (a pooled data source).
     */
    public void setConnectionFactory2(Object factory) {
        _connectionFactory2 = factory;
    }

    /**
     * This is a reference to a connection factory (a pooled data source).
     */
    public synchronized Object getConnectionFactory2() {
        if (_connectionFactory2 == null && getConnectionFactory2Name() != null)
        _connectionFactory2 = 
            Configurations.lookup(getConnectionFactory2Name());
        return _connectionFactory2;
    }

    /**
     * A <code>Properties</code> instance based on the String form of the
     * connection properties.
     */
    public Properties getConnectionPropertiesProps() {
        // Returns null rather than an empty Properties when the string is null or empty.
        String propStr = getConnectionProperties();
        if (propStr == null || propStr.length() == 0)
            return null;

        Properties props = new Properties();
        props.putAll(Configurations.parseOptions(propStr));
        return props;
    }

    /**
     * The connection properties, in the form read by
     * {@link Configurations#parseOptions}.
     */
    public void setConnectionProperties(String connectionProperties) {
        checkFrozen();
        this.connectionProperties.set(connectionProperties);
    }

    /**
     * The connection properties, in the form read by
     * {@link Configurations#parseOptions}.
     */
    public String getConnectionProperties() {
        return connectionProperties.get();
    }

    /**
     * The properties of the second connection factory.
     */
    public void setConnectionFactory2Properties
        (String connectionFactory2Properties) {
        checkFrozen();
        this.connectionFactory2Properties.set(connectionFactory2Properties);
    }

    /**
     * The properties of the second connection factory.
     */
    public String getConnectionFactory2Properties() {
        return connectionFactory2Properties.get();
    }

    /////////////////////
    // BeanInfo methods
    /////////////////////

    public BeanInfo[] getAdditionalBeanInfo() {
        return new BeanInfo[0];
    }

    public BeanDescriptor getBeanDescriptor() {
        return new BeanDescriptor(getClass());
    }

    public int getDefaultEventIndex() {
        return 0;
    }

    public int getDefaultPropertyIndex() {
        return 0;
    }

    public EventSetDescriptor[] getEventSetDescriptors() {
        return new EventSetDescriptor[0];
    }

    public Image getIcon(int kind) {
        return null;
    }

    public MethodDescriptor[] getMethodDescriptors() {
        return new MethodDescriptor[0];
    }

    /**
     * One descriptor per registered value, in registration order. An introspection failure
     * surfaces as FatalInternalException.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        PropertyDescriptor[] descs = new PropertyDescriptor[values.size()];
        int index = 0;
        for (Iterator i = values.iterator(); i.hasNext();) {
            descs[index++] = ((Value) i.next()).getDescriptor();
        }
        return descs;
    }
}
