/*
 * Finds and parses TopLink class description files, each at Class/<name>.xml under the project
 * directory, into IClass objects with their fields. Results are cached by name, and a name whose
 * file is missing is cached as a sentinel, so later lookups neither check the disk again nor parse
 * the file again. Parsing a class first loads its superclass through the same cache, so that
 * class's own fields are added after the inherited ones. The XML factory turns off entity
 * expansion and external entities.
 */
package kodo.jdbc.migration.toplink;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import serp.util.Localizer;

/**
 * This class is responsible for searching the project directory for
 * the class marked by the given schema.
 *
 */
public class TLClassParser {

    /**
     * Localizer used to get translatable Strings
     */
    private static final Localizer _loc =
        Localizer.forPackage(TLClassParser.class);

    /**
     * A private instance compared by identity, so it can never be confused with a cached IClass.
     */
    private static final Object NOT_FOUND = new Integer(Integer.MIN_VALUE);

    private static final String CLASS_DIR = "Class";

    private final Log _log;
    
    private final File _projectDir;
    
    /**
     * Each value is either an IClass or NOT_FOUND; a missing key means the name has not been
     * looked up yet.
     */
    private Map _classes = new HashMap();

    /**
     * getProjectDir needs a validated config and throws if the project directory does not exist,
     * so construction fails early in that case.
     */
    public TLClassParser(TopLinkConfig config) {
        _projectDir = config.getProjectDir();
        _log = config.getLog();
    }
    
    /**
     * Handles the Class specified by the schema file with the given
     * classname.
     *
     * @param clsName the short class name for a class description file
     */
    public IClass getClass(String clsName) {
        Object o = _classes.get(clsName);

        // A name already known to be missing returns null without touching the disk.
        if (o == NOT_FOUND) {
            return null;
        }

        if (o == null) {
            _log.info(_loc.get("prs-class-start", clsName));
            
            // For example, "Employee" resolves to <projectDir>/Class/Employee.xml.
            File f = new File(_projectDir,
                              CLASS_DIR + File.separatorChar +
                              clsName + ".xml");
            if (!f.exists()) {
                _log.info(_loc.get("prs-no-file", clsName));
                _classes.put(clsName, NOT_FOUND);
                return null;
            }
            
            // handleClass caches the result under the name read from the file, which is not
            // necessarily the same as clsName.
            o = handleClass(f);
            if (o == null) {
                _classes.put(clsName, NOT_FOUND);
            }
        }
        return (IClass)o;
    }

    /**
     * Parses the given class description file.
     *
     * @return the class described by the file
     */
    private IClass handleClass(File f) {
        Document doc;

        try {
            FileInputStream fis = new FileInputStream(f);

            DocumentBuilderFactory factory =
                DocumentBuilderFactory.newInstance();
            // do not resolve external entities
            factory.setExpandEntityReferences(false);
            // Parsers that reject these features throw ParserConfigurationException; parsing then
            // continues with only entity expansion turned off.
            try {
                factory.setFeature
                    ("http://xml.org/sax/features/external-general-entities",
                     false);
                factory.setFeature
                    ("http://xml.org/sax/features/external-parameter-entities",
                     false);
            } catch (ParserConfigurationException pce) {
                // parser does not support these features
            }
            doc = factory.newDocumentBuilder().parse(fis);
            fis.close();

        } catch (Exception e) {
            // Any I/O or parse failure is wrapped together with the file in the message.
            throw new MigrationException
                (_loc.get("prs-class-io", f), e);
        }
                                                   
        Element root = doc.getDocumentElement();
        IClass theClass = new IClass();

        theClass.setType(DOMHelper.getElementValueReq(root, "name", _loc.get("prs-class-name", f)));

        // When no superclass element is present, the superclass falls back to the name of
        // java.lang.Object, which ends the inheritance walk.
        theClass.setSuperType(DOMHelper.getElementValueSafe(root, "superclass", Object.class.getName()));

        if (!Object.class.getName().equals(theClass.getSuperType())) {
            // A superclass with no description file returns null, and the class then gets only its
            // own fields.
            IClass parent = getClass(theClass.getSuperType());

            if (parent != null) {
                IField[] fields = parent.getFields();
                
                for (int i = 0; i < fields.length; ++i) {
                    theClass.addField(fields[i]);
                }
            }
        }

        // getElementsByTagName in handleFields searches all descendants of the attributes element,
        // not only its direct children.
        handleFields(theClass, DOMHelper.getElement(root, "attributes"));
        _classes.put(theClass.getType(), theClass);
        return theClass;
    }

    /**
     * Adds the fields described below the given element to the class.
     */
    private void handleFields(IClass theClass, Element fieldRoot) {
        NodeList candidates = fieldRoot.getElementsByTagName("ClassAttribute");

        for (int i = 0; i < candidates.getLength(); ++i) {
            Element froot = (Element)candidates.item(i);

            IField field = new IField();
            Element type  = null;
            String baseType = null;
            int dim = -1;

            field.setName(DOMHelper.getElementValueReq(froot, 
                                                       "name",
                                                       _loc.get("prs-field-name",
                                                                theClass.getType())
                                                       ));

            // The value is read from the modifier/Modifier/modifier_code path and defaults to "2"
            // when absent; text that is not a number makes parseInt throw NumberFormatException.
            field.setModifiers
                (Integer.parseInt
                 (DOMHelper.getValueSafe
                  (DOMHelper.getElement(froot, 
                                        new String[]{ "modifier",
                                        "Modifier", 
                                        "modifier_code" }), "2")));

            type = DOMHelper.getElement(froot, 
                                        new String[]{ "attributeType", 
                                        "ArrayType" });
            baseType = 
                DOMHelper.getElementValueReq(type, "type", 
                                             _loc.get("prs-field-type", 
                                                      field.getName()));
            // Any positive dimensionality adds a single "[]", so type "int" with dimensionality 2
            // becomes "int[]".
            dim = Integer.parseInt
                (DOMHelper.getElementValueReq(type, "dimensionality",
                                              _loc.get("prs-field-dim")));
            if (dim > 0) {
                baseType = baseType + "[]";
            }


            field.setType(baseType);
            theClass.addField(field);

            // itemType is optional, so the element type is null when it is absent.
            field.setElementType(DOMHelper.getElementValue
                                 (froot, "itemType"));
        }
    }
}
