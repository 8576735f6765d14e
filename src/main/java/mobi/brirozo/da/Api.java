package mobi.brirozo.da;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import mobi.brirozo.da.device.Config;
import mobi.brirozo.da.device.DetectionData;
import mobi.brirozo.da.device.DeviceApi;
import mobi.brirozo.da.device.PropertyPool;
import mobi.brirozo.da.exception.ClientPropertiesException;
import mobi.brirozo.da.exception.IncorrectPropertyTypeException;
import mobi.brirozo.da.exception.InvalidPropertyException;
import mobi.brirozo.da.exception.JsonException;
import mobi.brirozo.da.exception.UnknownPropertyException;

/**
 * Any call made to the API would use functions in this class. This class
 * contains all the functions that one would need to read the data
 * file and use the data in it for all the useragents that are valid.
 */
public class Api {
    /**
     * Holds the last tree loaded by getTreeFromFile. It is static, so one cache serves every
     * caller in the class loader.
     */
    private static HashMap cachedTree = null;

    /**
     * Returns a tree built from the string passed as a parameter.
     * By default it contains all the user agent properties, unless
     * you use an overloaded version of this function.
     *
     * @param binaryData a String containing the data to be loaded
     * @return the tree constructed from the data read
     * @throws JsonException if the data cannot be read
     */
    public static HashMap getTreeFromString(final String binaryData) throws JsonException {
        // Changeable user agent properties are included by default. Trees built from a string are
        // never cached.
        return getTreeFromString(binaryData, true);
    }

    /**
     * Returns a tree built from the string passed as a parameter.
     *
     * @param binaryData                         a String containing the data to be loaded
     * @param includeChangeableUserAgentProperties include changeable user agent properties such as
     *                                           IsMobile
     * @return the tree constructed from the data read
     * @throws JsonException if the data cannot be read
     */
    public static HashMap getTreeFromString(final String binaryData,
                                            final boolean includeChangeableUserAgentProperties)
            throws JsonException {
        final HashMap tree = new HashMap();

        try {
            final Config config = new Config();
            config.setIncludeUaProps(includeChangeableUserAgentProperties);

            final DeviceApi deviceApi = new DeviceApi(config);
            // Encoded as UTF-8, the charset the loader reads.
            deviceApi.loadDataFromStream(new ByteArrayInputStream(
                    binaryData.getBytes("UTF-8")));

            // Every reader in this class looks up the DeviceApi under the key "api". A map without
            // that entry makes them fail with a NullPointerException.
            tree.put("api", deviceApi);
            return tree;
        } catch (JsonException ex1) {
            // JsonException is rethrown unchanged to keep its own code and message. Anything else,
            // including a NullPointerException for a null binaryData, becomes code 100 and the
            // original cause is dropped.
            throw ex1;
        } catch (Exception ex) {
            throw new JsonException(JsonException.BAD_DATA, "Could not load JSON data");
        }
    }

    /**
     * Returns a tree built from the data held in the file at the filename
     * passed as a parameter. By default it caches the tree in memory
     * which means that the data is not reloaded in every call to
     * getTreeFromFile() function. The tree will also contain all of the user agent
     * properties, unless you use an overloaded version of this funciton.
     *
     * @param filename the name of the file that holds the data
     * @return the tree constructed from the data read
     * @throws JsonException if the data cannot be read
     */
    public static HashMap getTreeFromFile(final String filename) throws JsonException, IOException {
        // The defaults are to reuse the cache when present and to include the changeable user
        // agent properties.
        return getTreeFromFile(filename, false, true);
    }

    /**
     * Returns a tree built from a file which name corresponds to the parameter
     * passed to this function. Unless reload is set, a previously cached tree
     * is returned instead of reading the file again.
     *
     * @param filename the name of the file that holds the data
     * @param reload   a flag indicating if the data should be reloaded
     * @return the tree constructed from the data read
     * @throws JsonException if the data cannot be read
     */
    public static synchronized HashMap getTreeFromFile(final String filename, final boolean reload)
            throws JsonException, IOException {
        // If the tree is loaded already and we don't want to reload it
        if (!reload && cachedTree != null) {
            // The cached tree is returned whatever filename is passed, and it is shared with the
            // three-argument overload. Callers get the same map instance, so changing it changes
            // what later callers receive.
            return cachedTree;
        }

        final HashMap fakeTree = new HashMap();

        // Otherwise load it into memory
        try {
            final DeviceApi deviceApi = new DeviceApi();
            deviceApi.loadDataFromFile(filename);

            fakeTree.put("api", deviceApi);

            // As in the other overload, the cache changes only after a successful load.
            cachedTree = fakeTree;
            return fakeTree;
        } catch (JsonException ex) {
            throw ex;
        } catch (IOException ex) {
            // IOException passes through unchanged, so callers can tell an unreadable file from
            // unreadable content, which becomes code 100.
            throw ex;
        } catch (Exception ex) {
            throw new JsonException(JsonException.BAD_DATA, "Could not load JSON data");
        }
    }

    /**
     * Returns a tree built from a file which name corresponds to the parameter
     * passed to this function. The data can either be loaded directly from the file
     * or taken from the cached tree, which means that the data is not loaded every
     * time a call to getTreeFromFile() is made.
     *
     * @param filename                         the name of the file that holds the data
     * @param reload                           a flag indicating if the data should be reloaded
     * @param includeChangeableUserAgentProperties include changeable user agent properties such as
     *                                         IsMobile
     * @return the tree constructed from the data read
     * @throws JsonException if the data cannot be read
     */
    public static synchronized HashMap getTreeFromFile(final String filename, final boolean reload,
                                          final boolean includeChangeableUserAgentProperties)
            throws JsonException, IOException {
        // If the tree is loaded already and we don't want to reload it
        if (!reload && cachedTree != null) {
            // This overload is synchronized on the Api class, so two of its callers cannot both
            // find the cache empty and load at once. A cached tree is returned whatever filename
            // or includeChangeableUserAgentProperties value is passed; only reload forces a read
            // with the new settings.
            return cachedTree;
        }

        final HashMap fakeTree = new HashMap();

        // Otherwise load it into memory
        try {
            final Config config = new Config();
            config.setIncludeUaProps(includeChangeableUserAgentProperties);

            final DeviceApi deviceApi = new DeviceApi(config);
            deviceApi.loadDataFromFile(filename);

            fakeTree.put("api", deviceApi);

            // The cache is replaced only after the load has succeeded. A failed reload throws and
            // leaves the previous tree in place.
            cachedTree = fakeTree;
            return fakeTree;
        } catch (JsonException ex) {
            throw ex;
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new JsonException(JsonException.BAD_DATA, "Could not load JSON data");
        }
    }

    /**
     * Returns a string containing the time and date of when the data was
     * generated, in UTC.
     *
     * @param tree the tree constructed from the data
     * @return a string containing the generation date and time of the data
     */
    public static String getTreeGeneration(final HashMap tree) {
        // A map not built by this class has no "api" entry, so deviceApi is null and the next line
        // throws a NullPointerException.
        final DeviceApi deviceApi = (DeviceApi) tree.get("api");

        // The data holds seconds, and the long literal makes the multiplication 64-bit. A
        // timestamp of 1,000,000,000 gives 1,000,000,000,000 milliseconds, far above the int
        // maximum of 2,147,483,647, which an int product would wrap.
        final Date date = new Date(deviceApi.getDataCreationTimestamp() * 1000L);
        final DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Pinned to UTC so the output does not follow the host's default time zone. A new
        // SimpleDateFormat is built on each call, so no formatter instance is shared between
        // threads.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Returns the tree generation as unix timestamp
     *
     * @param tree the tree constructed from the data
     * @return the datafile generation as a unix timestamp
     */
    public static int getTreeGenerationAsTimestamp(final HashMap tree) {
        final DeviceApi deviceApi = (DeviceApi) tree.get("api");
        return deviceApi.getDataCreationTimestamp();
    }

    /**
     * Returns the revision number of this Api.java file, parsed from the
     * $Rev$ keyword, or 0 if the keyword holds no number.
     *
     * @return the revision of this Api.java file
     */
    public static int getApiRevision() {
        final String keyword = "$Rev$";
        return revisionFromKeyword(keyword);
    }

    /**
     * Extracts the revision number from an expanded revision keyword.
     *
     * @param keyword the revision keyword
     * @return the revision number, or 0 if it cannot be parsed
     */
    private static int revisionFromKeyword(final String keyword) {
        try {
            // The keyword expands to the form "$Rev: 1234 $". Dropping the first six characters
            // leaves "1234 $", the dollar becomes a space, and trimming gives "1234". The
            // unexpanded "$Rev$" has only five characters, so substring throws and the catch
            // returns 0.
            return Integer.parseInt((keyword.substring(6)).replace('$', ' ').trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the revision number of the DataFile that is passed to it.
     *
     * @param tree the tree built from the data file
     * @return the revision of the datafile that has been passed to this function as an integer
     */
    public static int getTreeRevision(final HashMap tree) {
        final DeviceApi deviceApi = (DeviceApi) tree.get("api");
        return deviceApi.getDataRevision();
    }

    /**
     * Returns a list of all the property names along with their type that are
     * valid for the current Api object which is passed as a parameter.
     *
     * @param tree the tree object loaded with the data
     * @return a HashMap containing the types of all property names that are loaded
     */
    public static HashMap listProperties(final HashMap tree) {
        final DeviceApi deviceApi = (DeviceApi) tree.get("api");

        final HashMap types = new HashMap();
        final Set<PropertyName> allNames = deviceApi.getPropertyNames();
        for (PropertyName propName : allNames) {
            // The map is keyed by property name. Each value is the type name from
            // getPropertyTypeAsString, not the numeric id.
            types.put(propName.getName(), getPropertyTypeAsString(propName.getDataTypeId()));
        }

        return types;
    }

    /**
     * Returns a HashMap containing all the properties loaded in the tree of a
     * particular useragent passed to the function.
     *
     * @param tree      the tree loaded with the data
     * @param userAgent the user agent key for which the properties need to be matched against
     * @return a HashMap containing all properties for this useragent
     */
    public static HashMap getProperties(final HashMap tree, final String userAgent) {
        // api is the datastructure that we store the tree in
        final DeviceApi deviceApi = (DeviceApi) tree.get("api");

        // convert the Properties object into a HashMap from String to String
        return getPropsAsHashMap(deviceApi.getProperties(userAgent));
    }

    /**
     * This method returns the same as the function getProperties(), which
     * is a hashmap of the properties and their values with respect to a
     * particular useragent. When cookies are given, client side properties
     * are also taken from them.
     *
     * @param tree      the tree loaded with the data
     * @param userAgent the useragent key for which the properties need to be matched against
     * @param cookies   the cookies (separated by a semi-colon) which contain the client side properties
     * @return a HashMap containing all properties for this useragent including any client side properties
     * @throws ClientPropertiesException if there is an issue with any of the client site property files
     */
    public static HashMap getProperties(final HashMap tree, final String userAgent,
                                        final String cookies) throws ClientPropertiesException {
        // api is the datastructure that we store the tree in
        final DeviceApi deviceApi = (DeviceApi) tree.get("api");

        // convert the Properties object into a HashMap from String to String
        return getPropsAsHashMap(cookies == null ? deviceApi.getProperties(userAgent)
                : deviceApi.getProperties(userAgent, getClientSideProperties(cookies)));
    }

    /**
     * Returns a typed property set for the property set
     * associated with the user agent. Client side properties are
     * excluded.
     *
     * @param tree      the tree loaded with the data
     * @param userAgent the user agent to use in property selection
     * @return property set for the user agent, or null on error
     */

    public static HashMap getPropertiesAsTyped(final HashMap tree, final String userAgent) {
        // Every exception is swallowed here and reported as null. This includes a
        // NumberFormatException from a malformed integer or double value, so a bad value and a
        // failed lookup look the same to the caller.
        try {
            return getPropertiesAsTyped(tree, userAgent, null);
        } catch (Exception x) {
            return null;
        }
    }

    /**
     * Returns a typed property set for the property set
     * associated with the user agent. Client side properties loaded
     * using the cookie if specified.
     *
     * @param tree      the tree loaded with the data
     * @param userAgent the user agent to use in property selection
     * @param cookies   the cookie to check for client side data
     * @return property set for the user agent
     * @throws ClientPropertiesException if there is an issue with any of the client site property files
     */

    public static HashMap getPropertiesAsTyped(final HashMap tree, final String userAgent,
                                               final String cookies)
            throws ClientPropertiesException {
        final DeviceApi deviceApi = (DeviceApi) tree.get("api");

        // A null cookie string skips client side properties entirely. A non-null one, even an
        // empty one, goes through the cookie lookup, which can throw ClientPropertiesException
        // when it holds the client side properties cookie.
        final Properties propsIn = cookies == null ? deviceApi.getProperties(userAgent)
                : deviceApi.getProperties(userAgent, getClientSideProperties(cookies));

        HashMap propsOut = new HashMap();

        for (Iterator it = propsIn.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry pairs = (Map.Entry) it.next();

            final Property prop = (Property) pairs.getValue();
            final String valStr = prop.asString();
            // data type ids: 0 boolean, 3 integer, 6 double
            switch (prop.getDataTypeId()) {
                case DataType.BOOLEAN:
                    // A value is true if it is "1" or starts with t or T, so "true" and "TRUE" are
                    // true while "0" and "false" are false. An empty value makes charAt throw,
                    // which the three-argument overload lets escape and the two-argument overload
                    // turns into null.
                    boolean bVal = (valStr.equals("1") || Character.toLowerCase(valStr.charAt(0)) == 't');
                    propsOut.put(pairs.getKey(), bVal);
                    break;
                case DataType.INTEGER:
                    // A non-numeric value or one outside the int range throws
                    // NumberFormatException. The two-argument overload turns that into null.
                    propsOut.put(pairs.getKey(), Integer.parseInt(valStr));
                    break;
                case DataType.DOUBLE:
                    propsOut.put(pairs.getKey(), Double.parseDouble(valStr));
                    break;
                default:
                    propsOut.put(pairs.getKey(), valStr);
                    break;
            }
        }

        return propsOut;
    }

    /**
     * The same as the function getPropertyAsString(), but without a type check.
     *
     * @param tree      the tree built from the data
     * @param userAgent the useragent key for which the data needs to be matched against
     * @param property  the name of the property for the matching useragent
     * @return the value of the property as a string
     * @throws InvalidPropertyException if the property is valid but has no value for this user agent
     * @throws UnknownPropertyException if the property name is not known
     */
    public static String getProperty(final HashMap tree, final String userAgent,
                                     final String property) throws InvalidPropertyException, UnknownPropertyException {
        try {
            return getProperty(tree, userAgent, null, property);
        } catch (ClientPropertiesException x) {
            // With null cookies the four-argument overload takes the cookie-free lookup. If
            // ClientPropertiesException still arrives, the caller sees null, with no exception.
            return null;
        }
    }

    /**
     * The same as the function getPropertyAsString(), but without a type check.
     * It also takes the cookies passed as parameters and tries to perform client
     * side property detection to extract the correct property values for the HTTP request.
     *
     * @param tree      the tree built from the data
     * @param userAgent the useragent key for which the data needs to be matched against
     * @param cookies   the cookies passed for client side property detections
     * @param property  the name of the property for the matching useragent
     * @return the value of the property as a string
     * @throws InvalidPropertyException  if the property is valid but has no value for this user agent
     * @throws UnknownPropertyException  if the property name is not known
     * @throws ClientPropertiesException if there is a clientside properties error
     */
    public static String getProperty(final HashMap tree, final String userAgent,
                                     final String cookies, final String property)
            throws InvalidPropertyException, UnknownPropertyException, ClientPropertiesException {
        // api is the datastructure that we store the tree in
        final DeviceApi deviceApi = (DeviceApi) tree.get("api");

        final Properties props = cookies == null ? deviceApi.getProperties(userAgent)
                : deviceApi.getProperties(userAgent, getClientSideProperties(cookies));

        final Property propertyObj = props.get(property);
        // A missing entry means either that the user agent has no value for a loaded property, or
        // that the name is not loaded at all. The name set decides which of the two exceptions is
        // thrown.
        if (propertyObj == null) {
            // check that the property has been loaded
            final Set names = listProperties(tree).keySet();
            if (names.contains(property)) {
                throw new InvalidPropertyException("The property \"" + property +
                        "\" does not exist for the User-Agent:\"" + userAgent + "\"");
            } else {
                throw new UnknownPropertyException("The property \"" + property +
                        "\" is not known in this tree.");
            }
        }

        // Returned as text with no type check, so any type id is accepted here.
        return propertyObj.asString();
    }

    /**
     * Returns the value associated with the property as a string.
     *
     * @param tree      the tree built from the data
     * @param userAgent the useragent key for which the data needs to be matched against
     * @param property  the name of the property for the matching useragent
     * @return the value of the property as a string
     * @throws IncorrectPropertyTypeException if the specified property is not of string type
     * @throws InvalidPropertyException       if the property is valid but has no value for this user agent
     * @throws UnknownPropertyException       if the property name is not known
     */
    public static String getPropertyAsString(final HashMap tree, final String userAgent,
                                             final String property) throws IncorrectPropertyTypeException,
            InvalidPropertyException, UnknownPropertyException {
        try {
            return getPropertyAsString(tree, userAgent, null, property);
        } catch (ClientPropertiesException x) {
            // A ClientPropertiesException surfaces as null, with no exception.
            return null;
        }
    }

    /**
     * Returns the value associated with the property as a string.
     *
     * @param tree      the tree built from the data
     * @param userAgent the useragent key for which the data needs to be matched against
     * @param cookies   the cookies passed for client side property detections
     * @param property  the name of the property for the matching useragent
     * @return the value of the property as a string
     * @throws IncorrectPropertyTypeException if the specified property is not of string type
     * @throws InvalidPropertyException       if the property is valid but has no value for this user agent
     * @throws UnknownPropertyException       if the property name is not known
     * @throws ClientPropertiesException      if there is a clientside properties error
     */
    public static String getPropertyAsString(final HashMap tree, final String userAgent,
                                             final String cookies, final String property)
            throws IncorrectPropertyTypeException, InvalidPropertyException,
            UnknownPropertyException, ClientPropertiesException {
        // api is the datastructure that we store the tree in
        final DeviceApi deviceApi = (DeviceApi) tree.get("api");

        final Properties props = cookies == null ? deviceApi.getProperties(userAgent)
                : deviceApi.getProperties(userAgent, getClientSideProperties(cookies));

        final Property propertyObj = props.get(property);
        if (propertyObj == null) {
            // check that the property has been loaded
            final Set names = listProperties(tree).keySet();
            if (names.contains(property)) {
                throw new InvalidPropertyException("The property \"" + property +
                        "\" does not exist for the User-Agent:\"" + userAgent + "\"");
            } else {
                throw new UnknownPropertyException("The property \"" + property +
                        "\" is not known in this tree.");
            }
        } else if (propertyObj.getDataTypeId() != DataType.STRING) {
            // Id 7 is the string type, matching getPropertyTypeAsString. Date properties also pass
            // through this check, so they must carry id 7.
            throw new IncorrectPropertyTypeException(property + " is not of type String");
        }

        return propertyObj.asString();
    }

    /**
     * Returns a boolean value associated with the property.
     *
     * @param tree      the tree built from the data
     * @param userAgent the useragent key for which the data needs to be matched against
     * @param property  the name of the property for the matching useragent
     * @return the value of the property as a boolean
     * @throws IncorrectPropertyTypeException if the specified property is not of boolean type
     * @throws InvalidPropertyException       if the property is valid but has no value for this user agent
     * @throws UnknownPropertyException       if the property name is not known
     */
    public static boolean getPropertyAsBoolean(final HashMap tree, final String userAgent,
                                               final String property) throws IncorrectPropertyTypeException,
            InvalidPropertyException, UnknownPropertyException {
        try {
            return getPropertyAsBoolean(tree, userAgent, null, property);
        } catch (ClientPropertiesException x) {
            // A ClientPropertiesException surfaces as false, indistinguishable from a property
            // whose value is false.
            return false;
        }
    }

    /**
     * Returns a boolean value associated with the property.
     *
     * @param tree      the tree built from the data
     * @param userAgent the useragent key for which the data needs to be matched against
     * @param cookies   the cookies passed for client side property detections
     * @param property  the name of the property for the matching useragent
     * @return the value of the property as a boolean
     * @throws IncorrectPropertyTypeException if the specified property is not of boolean type
     * @throws InvalidPropertyException       if the property is valid but has no value for this user agent
     * @throws UnknownPropertyException       if the property name is not known
     * @throws ClientPropertiesException      if there is a clientside properties error
     */
    public static boolean getPropertyAsBoolean(final HashMap tree, final String userAgent,
                                               final String cookies, final String property)
            throws IncorrectPropertyTypeException, InvalidPropertyException,
            UnknownPropertyException, ClientPropertiesException {
        // api is the datastructure that we store the tree in
        final DeviceApi deviceApi = (DeviceApi) tree.get("api");

        final Properties props = cookies == null ? deviceApi.getProperties(userAgent)
                : deviceApi.getProperties(userAgent, getClientSideProperties(cookies));

        final Property propertyObj = props.get(property);
        if (propertyObj == null) {
            // check that the property has been loaded
            final Set names = listProperties(tree).keySet();
            if (names.contains(property)) {
                throw new InvalidPropertyException("The property \"" + property +
                        "\" does not exist for the User-Agent:\"" + userAgent + "\"");
            } else {
                throw new UnknownPropertyException("The property \"" + property +
                        "\" is not known in this tree.");
            }
        } else if (propertyObj.getDataTypeId() != DataType.BOOLEAN) {
            throw new IncorrectPropertyTypeException(property + " is not of type Boolean");
        }

        final String valStr = propertyObj.asString();
        // This uses the same rule as getPropertiesAsTyped: "1" or a leading t or T is true. An
        // empty value throws StringIndexOutOfBoundsException, which is unchecked and escapes the
        // declared exceptions.
        return (valStr.equals("1") || Character.toLowerCase(valStr.charAt(0)) == 't');
    }

    /**
     * Returns an integer value associated with a property.
     *
     * @param tree      the tree built from the data
     * @param userAgent the useragent key for which the data needs to be matched against
     * @param property  the name of the property for the matching useragent
     * @return the value of the property as a integer
     * @throws IncorrectPropertyTypeException if the specified property is not of integer type
     * @throws InvalidPropertyException       if the property is valid but has no value for this user agent
     * @throws UnknownPropertyException       if the property name is not known
     */
    public static int getPropertyAsInteger(final HashMap tree, final String userAgent,
                                           final String property) throws IncorrectPropertyTypeException,
            InvalidPropertyException, UnknownPropertyException {
        try {
            return getPropertyAsInteger(tree, userAgent, null, property);
        } catch (ClientPropertiesException x) {
            // A ClientPropertiesException surfaces as 0, indistinguishable from a property whose
            // value is 0.
            return 0;
        }
    }

    /**
     * Returns an integer value associated with a property.
     *
     * @param tree      the tree built from the data
     * @param userAgent the useragent key for which the data needs to be matched against
     * @param cookies   the cookies passed for client side property detections
     * @param property  the name of the property for the matching useragent
     * @return the value of the property as a integer
     * @throws IncorrectPropertyTypeException if the specified property is not of integer type
     * @throws InvalidPropertyException       if the property is valid but has no value for this user agent
     * @throws UnknownPropertyException       if the property name is not known
     * @throws ClientPropertiesException      if there is a clientside properties error
     */
    public static int getPropertyAsInteger(final HashMap tree, final String userAgent,
                                           final String cookies, final String property)
            throws IncorrectPropertyTypeException, InvalidPropertyException,
            UnknownPropertyException, ClientPropertiesException {
        // api is the datastructure that we store the tree in
        final DeviceApi deviceApi = (DeviceApi) tree.get("api");

        final Properties props = cookies == null ? deviceApi.getProperties(userAgent)
                : deviceApi.getProperties(userAgent, getClientSideProperties(cookies));

        final Property propertyObj = props.get(property);
        if (propertyObj == null) {
            // check that the property has been loaded
            final Set names = listProperties(tree).keySet();
            if (names.contains(property)) {
                throw new InvalidPropertyException("The property \"" + property +
                        "\" does not exist for the User-Agent:\"" + userAgent + "\"");
            } else {
                throw new UnknownPropertyException("The property \"" + property +
                        "\" is not known in this tree.");
            }
        } else if (propertyObj.getDataTypeId() != DataType.INTEGER) {
            throw new IncorrectPropertyTypeException(property + " is not of type Integer");
        }

        // Type id 3 has been checked, but parseInt still throws NumberFormatException, which is
        // unchecked, if the text is not a decimal int or exceeds the int range.
        return Integer.parseInt(propertyObj.asString());
    }

    /**
     * Returns a date value associated with a property, as a string.
     *
     * @param tree      the tree built from the data
     * @param userAgent the useragent key for which the data needs to be matched against
     * @param property  the name of the property for the matching useragent
     * @return the value of the property as a string.
     * @throws IncorrectPropertyTypeException if the specified property is not of string type
     * @throws InvalidPropertyException       if the property is valid but has no value for this user agent
     * @throws UnknownPropertyException       if the property name is not known
     */
    public static String getPropertyAsDate(final HashMap tree, final String userAgent,
                                           final String property) throws IncorrectPropertyTypeException,
            InvalidPropertyException, UnknownPropertyException {
        // Delegates to the string getter, so a date property must have type id 7 and is returned
        // as unparsed text.
        return getPropertyAsString(tree, userAgent, property);
    }

    /**
     * Returns a date value associated with a property, as a string.
     *
     * @param tree      the tree built from the data
     * @param userAgent the useragent key for which the data needs to be matched against
     * @param cookies   the cookies passed for client side property detections
     * @param property  the name of the property for the matching useragent
     * @return the value of the property as a string.
     * @throws IncorrectPropertyTypeException if the specified property is not of string type
     * @throws InvalidPropertyException       if the property is valid but has no value for this user agent
     * @throws UnknownPropertyException       if the property name is not known
     * @throws ClientPropertiesException      if there is a clientside properties error
     */
    public static String getPropertyAsDate(final HashMap tree, final String userAgent,
                                           final String cookies, final String property)
            throws IncorrectPropertyTypeException, InvalidPropertyException,
            UnknownPropertyException, ClientPropertiesException {
        return getPropertyAsString(tree, userAgent, cookies, property);
    }

    /**
     * Key of the API supplied regexes in a rule tree's "reg" branch.
     */
    static final String _APIRuleId = DetectionData.API_ID;

    /**
     * Returns the properties for the user agent, typed or as text.
     *
     * @param tree        the tree loaded with the data
     * @param userAgent   the user agent to use in property selection
     * @param cookies     the cookies to check for client side data, or null
     * @param returnTyped true for typed values, false for text
     * @param clientSide  false to leave client side properties out
     * @return property set for the user agent, or null on a client side properties error
     */
    static HashMap getProperties(final HashMap tree, final String userAgent, final String cookies,
                                 final boolean returnTyped, final boolean clientSide) {
        final String clientCookies = clientSide ? cookies : null;
        try {
            return returnTyped ? getPropertiesAsTyped(tree, userAgent, clientCookies)
                    : getProperties(tree, userAgent, clientCookies);
        } catch (ClientPropertiesException x) {
            return null;
        }
    }

    /**
     * Puts every entry of the second map, when there is one, into the first.
     */
    static void mergeProperties(final HashMap properties, final HashMap newProperties) {
        if (newProperties != null) {
            properties.putAll(newProperties);
        }
    }

    /**
     * Returns the name of a property from its id, looked up in the tree's "pn" name to id map.
     */
    static String propertyFromId(final HashMap tree, final String propertyId) {
        for (Object entry : ((HashMap) tree.get("pn")).entrySet()) {
            if (String.valueOf(((Map.Entry) entry).getValue()).equals(propertyId)) {
                return (String) ((Map.Entry) entry).getKey();
            }
        }
        return null;
    }

    /**
     * Returns a value from the tree's "v" value table.
     */
    static Object valueFromId(final HashMap tree, final Integer valueId) {
        return ((List) tree.get("v")).get(valueId);
    }

    /**
     * Returns a value from the value table, typed by the property's type, or as text.
     */
    static Object getValue(final HashMap tree, final String propertyId, final Integer valueId,
                           final boolean returnTyped) {
        return returnTyped ? valueAsTypedFromId(tree, valueId, propertyId)
                : String.valueOf(valueFromId(tree, valueId));
    }

    /**
     * Returns a value from the value table, typed by the property's type.
     */
    static Object valueAsTypedFromId(final HashMap tree, final Integer valueId, final String propertyId) {
        return convertToTyped(tree, valueFromId(tree, valueId), propertyId);
    }

    /**
     * Converts a value to the type of the property, read from the tree's "p" id to type map.
     */
    static Object convertToTyped(final HashMap tree, final Object value, final String propertyId) {
        return convertToTyped(value, ((String) ((HashMap) tree.get("p")).get(propertyId)).charAt(0));
    }

    /**
     * Converts a value by its type char: b to Boolean, i to Integer, anything else to String.
     */
    static Object convertToTyped(final Object value, final char type) {
        switch (type) {
            case 'b':
                return toBoolean(value);
            case 'i':
                return Integer.valueOf(value.toString());
            default:
                return value.toString();
        }
    }

    /**
     * Reads a value as a boolean by the data's boolean rule.
     */
    static boolean toBoolean(final Object value) {
        return PropertyPool.getAsBoolean(value);
    }

    /**
     * Returns the client side properties held in a cookie header: the value of the cookie named by
     * the Config's cookie name (the trees built here use the default Config), or null without it.
     *
     * @param cookies the cookies, separated by semicolons
     * @return the client side properties string, or null
     */
    private static String getClientSideProperties(final String cookies) {
        for (String cookie : cookies.split(";")) {
            final String[] nameValue = cookie.split("=", 2);
            if (nameValue.length == 2 && nameValue[0].trim().equals(Config.DEFAULT_COOKIE_NAME)) {
                return nameValue[1].trim();
            }
        }
        return null;
    }

    /**
     * Returns the type of property as a string, given its data type id.
     *
     * @param type the data type id of the property
     * @return the string containing the type name that's passed as a parameter
     */
    private static String getPropertyTypeAsString(final byte type) {
        // Only ids 0, 3 and 7 have names here. Every other id, including 6, which
        // getPropertiesAsTyped parses as a double, is listed as "unknown".
        switch (type) {
            case DataType.BOOLEAN:
                return "boolean";
            case DataType.INTEGER:
                return "integer";
            case DataType.STRING:
                return "string";
            default:
                return "unknown";
        }
    }

    private static HashMap getPropsAsHashMap(Properties propsIn) {
        // Convert the Properties into a generic HashMap of String - String
        HashMap propsOut = new HashMap();

        // Every value is flattened to its asString() form, so booleans, integers and doubles come
        // back as text. Keys are copied as they appear in the Properties set.
        for (Iterator it = propsIn.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry pairs = (Map.Entry) it.next();

            final Property prop = (Property) pairs.getValue();
            propsOut.put(pairs.getKey(), prop.asString());

        }

        return propsOut;
    }
}
